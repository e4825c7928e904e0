package com.galtetec.fondos4khd.crop;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

/**
 * Helpers of the crop screen.
 */
public class Util {

    private Util() {
    }

    /**
     * Scales source to cover targetWidth x targetHeight and crops its centre to that size. With
     * scaleUp false a smaller source is never enlarged, and only the part beyond the target is
     * cropped. A source of the target size is returned as it is.
     */
    public static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth,
            int targetHeight, boolean scaleUp) {
        // The result can be the source itself, so it must not be recycled as if it were new.
        if (source.getWidth() == targetWidth && source.getHeight() == targetHeight) {
            return source;
        }
        // The larger ratio covers both sides. Example: 400x300 to 200x200 scales by 0.667 to
        // 267x200, then (267-200)/2 = 33 pixels are cut from each side.
        float scale = Math.max((float) targetWidth / source.getWidth(),
                (float) targetHeight / source.getHeight());
        if (!scaleUp) scale = Math.min(scale, 1F);
        scaler.setScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                scaler, true);
        int width = Math.min(targetWidth, scaled.getWidth());
        int height = Math.min(targetHeight, scaled.getHeight());
        Bitmap cropped = Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2,
                (scaled.getHeight() - height) / 2, width, height);
        // The intermediate is freed only when it is neither the source nor the result.
        if (scaled != source && scaled != cropped) scaled.recycle();
        return cropped;
    }

    /**
     * Runs job on its own thread behind a progress dialog with message, and dismisses the dialog
     * when the job ends or the activity is destroyed.
     */
    public static void startBackgroundJob(MonitoredActivity activity, String title,
            String message, Runnable job, Handler handler) {
        // The dialog is indeterminate and can't be cancelled, so only the cleanup closes it.
        ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
        new Thread(new BackgroundJob(activity, job, dialog, handler)).start();
    }

    private static class BackgroundJob implements Runnable, MonitoredActivity.LifeCycleListener {
        private final MonitoredActivity mActivity;
        private final ProgressDialog mDialog;
        private final Runnable mJob;
        private final Handler mHandler;
        private final Runnable mCleanupRunner = new Runnable() {
            public void run() {
                mActivity.removeLifeCycleListener(BackgroundJob.this);
                mDialog.dismiss();
            }
        };

        BackgroundJob(MonitoredActivity activity, Runnable job, ProgressDialog dialog,
                Handler handler) {
            mActivity = activity;
            mDialog = dialog;
            mJob = job;
            mHandler = handler;
            mActivity.addLifeCycleListener(this);
        }

        public void run() {
            try {
                mJob.run();
            } finally {
                // Posted to the handler, whose thread dismisses the dialog. This runs even when
                // the job throws.
                mHandler.post(mCleanupRunner);
            }
        }

        public void onActivityDestroyed(MonitoredActivity activity) {
            // The job goes on; only its dialog ends with the activity.
            mCleanupRunner.run();
            // Drops a cleanup already posted, so the dialog isn't dismissed again after the
            // destroy.
            mHandler.removeCallbacks(mCleanupRunner);
        }
    }
}
