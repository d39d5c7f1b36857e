/*
 * Makes tinted bitmaps from one color. createGradientBitmap fills a new bitmap whose alpha fades
 * from the top down. applyAlpha recolors every visible pixel of a bitmap into a fresh mutable
 * ARGB_8888 copy. loadAlphaBitmap decodes a drawable resource and passes it through applyAlpha.
 */
package com.thefinestartist.finestwebview.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * <strong>BitmapEffects</strong>
 * <p>
 */
public class BitmapEffects {

    /**
     * Create bitmap from a color base gradient
     *
     * @param width
     * @param height
     * @param color
     * @return
     */
    public static Bitmap createGradientBitmap(int width, int height, int color) {
        Bitmap gradient = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int alpha;

        int a0 = Color.alpha(color);
        int r0 = Color.red(color);
        int g0 = Color.green(color);
        int b0 = Color.blue(color);


        int[] pixels = new int[width * height];
        gradient.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++)
        {
            // Alpha falls off with the square of the distance from the bottom. With a0 255 and
            // height 100, row 0 gets 255, row 50 gets 63 and row 99 gets 0.
            alpha = (int) (a0*(float)(height-y)*(height-y)/(float)height/height);

            for (int x = 0; x < width; x++)
            {
                pixels[y * width + x] = Color.argb(alpha,r0,g0,b0);
            }
        }

        gradient.setPixels(pixels, 0, gradient.getWidth(), 0, 0, gradient.getWidth(), gradient.getHeight());

        return gradient;
    }

    public static Bitmap loadAlphaBitmap(Context context,int resId,int color)
    {
        return applyAlpha(BitmapFactory.decodeResource(context.getResources(), resId),color);
    }

    public static Bitmap applyAlpha(Bitmap bitmap, int color)
    {
        int a0 = Color.alpha(color);
        int r0 = Color.red(color);
        int g0 = Color.green(color);
        int b0 = Color.blue(color);
        int a;

        int[] pixels = new int[bitmap.getWidth()*bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i=0;i<pixels.length;i++)
        {
            a = Color.alpha(pixels[i]);
            // Fully transparent pixels keep their value. Every other pixel takes the color's RGB,
            // with its alpha scaled by a0/256. For example a=255 and a0=255 give 254.
            if (a!=0)
            {
                a = (int) ((float) a*(float) a0/256.0f);
                pixels[i] = Color.argb(a,r0,g0,b0);
            }
        }

        // The pixels are written into a copy, so the input bitmap is only read.
        Bitmap b = bitmap.copy(Bitmap.Config.ARGB_8888,true);
        b.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        return b;
    }

}
