/*
 * loadBitmap is the entry point. It looks for a pending task on the ImageView's current drawable,
 * then skips or cancels it, installs a placeholder AsyncDrawable pointing at a new task, and
 * starts that task. The task decodes in the background and, in onPostExecute, sets the bitmap only
 * if the view still points at this same task. Both links are weak, so neither the view nor the
 * task keeps the other alive.
 */
package com.lorrivel.iptv.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes a drawable resource off the UI thread, scaled down to about the size it is shown at, and
 * sets it on an ImageView. A view that is bound again (a recycled list row) cancels its earlier
 * task, and shows the placeholder until the new bitmap is ready.
 */
public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {

    private final WeakReference<ImageView> imageViewReference;
    private final Resources res;
    private final int reqWidth;
    private final int reqHeight;
    /**
     * Set by loadBitmap before execute; used only to spot a repeat request for the same resource
     * on the same view.
     */
    int resId = 0;

    BitmapWorkerTask(Resources res, ImageView imageView, int reqWidth, int reqHeight) {
        this.res = res;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        return decodeSampledBitmap(res, params[0], reqWidth, reqHeight);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            return;
        }
        ImageView imageView = imageViewReference.get();
        // The identity check drops the result for a view that has since been given another task,
        // so a recycled row never shows a stale image.
        if (imageView != null && getBitmapWorkerTask(imageView) == this) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Decodes resId with the largest power-of-two sample size that keeps both sides at least
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass only fills outWidth and outHeight; no pixels are decoded.
        BitmapFactory.decodeResource(res, resId, options);

        int inSampleSize = 1;
        // For example, a 1000x800 image with a 200x200 request: sample 2 gives 500x400 and sample
        // 4 gives 250x200, but 8 would give 125x100, so the loop stops at 4.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static void loadBitmap(Resources res, int resId, ImageView imageView, Bitmap placeholder, int reqWidth, int reqHeight) {
        BitmapWorkerTask previous = getBitmapWorkerTask(imageView);
        if (previous != null) {
            // A pending task for the same resource is left running, and no new placeholder is set.
            if (previous.resId == resId) {
                return;
            }
            // Cancelling also trips the isCancelled check in onPostExecute, so the old task cannot
            // write to the view.
            previous.cancel(true);
        }
        BitmapWorkerTask task = new BitmapWorkerTask(res, imageView, reqWidth, reqHeight);
        task.resId = resId;
        imageView.setImageDrawable(new AsyncDrawable(res, placeholder, task));
        task.execute(resId);
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof AsyncDrawable) {
            return ((AsyncDrawable) drawable).taskReference.get();
        }
        return null;
    }

    /**
     * The placeholder shown while a task decodes; it keeps the task that will replace it.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        final WeakReference<BitmapWorkerTask> taskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            taskReference = new WeakReference<BitmapWorkerTask>(task);
        }
    }
}
