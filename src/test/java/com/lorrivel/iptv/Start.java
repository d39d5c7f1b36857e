/*
 * Runs the real app startup and saves a picture of the screen with its visible texts. The billing
 * intent is bound first, then MainDrawer starts with an optional url extra and the main looper
 * runs for one second. The decor view is drawn onto a 1080x1920 bitmap. When a dialog is showing,
 * the bitmap is dimmed and the dialog is drawn centred over it. draw and collect share one
 * StringBuilder, so the printed texts keep the order in which the views were drawn.
 */
package com.lorrivel.iptv;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the real IPTVApp and MainDrawer (with the "URL" extra from -Durl=...), prints the
 * texts the screen shows and saves target/screen.png. Not a *Test, so only `-Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = IPTVApp.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to the billing intent connects to the given in-process service object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                PlayBillingStandIn.bindIntent(), PlayBillingStandIn.componentName(), new PlayBillingStandIn());
        Intent intent = new Intent(app, MainDrawer.class);
        String url = System.getProperty("url");
        // A missing or empty url property starts the activity with no extras.
        if (url != null && !url.isEmpty())
            intent.putExtras(MainDrawer.createArguments(url));
        MainDrawer activity = Robolectric.buildActivity(MainDrawer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // 1080x1920 px is the w360dp-h640dp screen at xxhdpi's 3x density.
        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        StringBuilder texts = new StringBuilder("Screen:\n");
        draw(activity.getWindow().getDecorView(), canvas, 1080, 1920, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append("Dialog:\n");
            // Black at alpha 150 of 255 dims the screen that is already drawn under the dialog.
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            View decor = dialog.getWindow().getDecorView();
            // The dialog is measured 960 px wide, leaving a 60 px margin on each side of 1080, and
            // at most the screen's height tall.
            decor.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            // Centres the dialog vertically. A 600 px tall dialog, for example, is drawn from y
            // 660, since (1920 - 600) / 2 = 660.
            canvas.translate(60, (1920 - decor.getMeasuredHeight()) / 2f);
            draw(decor, canvas, 960, decor.getMeasuredHeight(), texts);
        }
        System.out.print(texts);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Measures the view exactly at the given size, lays it out at the canvas origin and draws it.
     * Texts are collected only after layout, because collect relies on the laid-out visible area.
     */
    private static void draw(View view, Canvas canvas, int width, int height, StringBuilder texts) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(canvas);
        collect(view, texts);
    }

    /**
     * Walks the views depth first and skips any view with no visible area, along with all its
     * children. A TextView with text adds its text. An empty EditText adds its hint in brackets.
     * Other empty TextViews add nothing.
     */
    private static void collect(View view, StringBuilder texts) {
        if (!view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().length() > 0)
                texts.append("  ").append(tv.getText()).append('\n');
            else if (view instanceof EditText && tv.getHint() != null)
                texts.append("  [").append(tv.getHint()).append("]\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
