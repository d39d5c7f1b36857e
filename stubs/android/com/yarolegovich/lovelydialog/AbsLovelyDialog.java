// Stand-in for LovelyDialog (com.yarolegovich.lovelydialog): the shared part of its dialogs, an
// android.app.AlertDialog with a coloured top band holding the icon and title, then the message.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class AbsLovelyDialog<T extends AbsLovelyDialog> {

    protected final AlertDialog.Builder builder;
    private final LinearLayout top;
    private final ImageView icon;
    private final TextView title;

    public AbsLovelyDialog(Context context) {
        builder = new AlertDialog.Builder(context);
        top = new LinearLayout(context);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        top.setPadding(pad, pad, pad, pad);
        icon = new ImageView(context);
        title = new TextView(context);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        top.addView(icon);
        top.addView(title);
        builder.setCustomTitle(top);
    }

    public T setTopColorRes(int colorRes) {
        top.setBackgroundColor(top.getContext().getResources().getColor(colorRes));
        return (T) this;
    }

    public T setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
        return (T) this;
    }

    public T setTitle(int titleRes) {
        title.setText(titleRes);
        return (T) this;
    }

    public T setMessage(int messageRes) {
        builder.setMessage(messageRes);
        return (T) this;
    }

    public Dialog show() {
        return builder.show();
    }
}
