/*
 * Lets the user pick how a loaded picture becomes the device wallpaper, then sets it. The bitmap
 * comes from the App's cached bitmap or, failing that, is loaded from the IMAGE_URL extra into the
 * CropImageView. Only after that are the mode radio listeners attached and the default crop built,
 * through a background job and mRunFaceDetection. In STANDARD mode a HighlightView marks a centred
 * rectangle sized from the screen's short-to-long ratio, and cropImage copies that region. In
 * ENTIRE mode the highlight is hidden and the whole bitmap is used. setWallpaper runs
 * setAsyncWallpapper, which reads the static mMode, hands the result to WallpaperManager, shows a
 * toast and finishes the screen, while asyncGoing and the progress bar mark the run.
 */
package com.galtetec.fondos4khd.crop;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.galtetec.fondos4khd.App;
import com.galtetec.fondos4khd.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class CropImage extends MonitoredActivity {
    private static final String TAG = "CropImage";
    /**
     * True while setAsyncWallpapper runs; setAsyncGoing keeps the progress bar in step with it,
     * and onDestroy won't recycle mBitmap while it is set.
     */
    private boolean asyncGoing;
    final int IMAGE_MAX_SIZE = 1024;
    public static final String ACTION_INLINE_DATA = "inline-data";
    public static final String RETURN_DATA = "return-data";
    public static final String RETURN_DATA_AS_BITMAP = "data";
    public static final String IMAGE_PATH = "image-path";
    public static final String OUTPUT_X = "outputX";
    public static final String OUTPUT_Y = "outputY";
    public static final String CIRCLE_CROP = "circleCrop";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";
    public static final String SCALE = "scale";
    public static final String SCALE_UP_IF_NEEDED = "scaleUpIfNeeded";
    public static final String ORIENTATION_IN_DEGREES = "orientation_in_degrees";
    /**
     * Static, so a screen recreated on rotation keeps the chosen mode. onCreate resets it to
     * STANDARD for a new screen, which shows "Crop" checked.
     */
    private static int mMode = 0;
    /**
     * Crop modes held in mMode; the radio buttons select STANDARD or ENTIRE, and the wallpaper
     * task crops only for STANDARD, using the full bitmap for any other value.
     */
    public static final int STANDARD = 0;
    public static final int FIXED = 1;
    public static final int ENTIRE = 2;
    public static final String IMAGE_URL = "image-url";

    private String mImagePath;
    private String mImageUrl;
    boolean mSaving;
    private CropImageView mImageView;
    private ContentResolver mContentResolver;

    /**
     * The picture being cropped, possibly the same object the App holds; cropImage and the
     * wallpaper task read it on a worker thread.
     */
    private Bitmap mBitmap;
    /**
     * Current crop highlight, set by the default crop or by a mode change.
     */
    HighlightView mCrop;

    private int mAspectX;
    private int mAspectY;
    /**
     * Target size of the cropped output; the default crop and STANDARD mode set it to the crop
     * rectangle's size.
     */
    private int mOutputX;
    private int mOutputY;

    /**
     * From the SCALE extra, true by default when extras exist: cropImage then scales into mOutputX
     * by mOutputY instead of centring at 1:1.
     */
    private boolean mScale;
    private Bitmap.CompressFormat mOutputFormat = Bitmap.CompressFormat.JPEG;
    private Uri mSaveUri = null;
    private boolean mDoFaceDetection = true;
    private boolean mCircleCrop = false;
    private final Handler mHandler = new Handler();
    private boolean mScaleUp = true;
    /**
     * Decoding threads tied to this screen, cancelled through BitmapManager in onPause.
     */
    private final BitmapManager.ThreadSet mDecodingThreads =
            new BitmapManager.ThreadSet();
    boolean mWaitingToPick;

    private ProgressBar mProg;

    private App application;

    private int brightnessValue = 3;
    private int blurValue = 0;

    private ImageLoader imageLoader;

    private RadioButton standartRadioButton;
    private RadioButton entireRadioButton;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mContentResolver = getContentResolver();

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.cropimage);

        application = (App) getApplication();
        imageLoader = application.getImageLoader();

        mImageView = (CropImageView) findViewById(R.id.image);

        // mProg must be looked up before setAsyncGoing below, which changes its visibility.
        mProg = (ProgressBar) findViewById(R.id.progressBar);


        // A recreated screen restores asyncGoing so the progress bar shows again; a new one resets
        // the static mMode to STANDARD.
        if (icicle != null) {
            asyncGoing = icicle.getBoolean("asyncGoing", false);
        } else {
            mMode = STANDARD;
        }

        setAsyncGoing(asyncGoing);

        standartRadioButton = (RadioButton) findViewById(R.id.crop_btn);
        entireRadioButton = (RadioButton) findViewById(R.id.nocrop_btn);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Without extras mImageUrl stays null, mScale keeps its false default and mScaleUp stays
        // true.
        if (extras != null) {
            mImageUrl = extras.getString(IMAGE_URL);
            mScale = extras.getBoolean(SCALE, true);
            mScaleUp = extras.getBoolean(SCALE_UP_IF_NEEDED, true);
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .handler(new Handler())
                .build();

        // Either branch attaches the radio listeners only once mBitmap is set, since they read its
        // width and height; the loader branch does so from its completion callback.
        if (application.getCurrentLoadedBitmap() != null) {
            mBitmap = application.getCurrentLoadedBitmap();
            initCheckBoxes();
            startImageRender();
        } else {
            imageLoader.displayImage(mImageUrl, mImageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    mBitmap = loadedImage;
                    initCheckBoxes();
                    startImageRender();
                }
            });
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Binds each radio button to the mode it selects.
     */
    private void initCheckBoxes() {
        standartRadioButton.setOnCheckedChangeListener(new CropTypeCheckListener(CropImage.STANDARD));
        entireRadioButton.setOnCheckedChangeListener(new CropTypeCheckListener(CropImage.ENTIRE));
    }

    /**
     * Shows mBitmap, then runs a background job whose steps hop to the main thread; skipped if the
     * screen is already finishing, such as a load that completes after the user left.
     */
    private void startImageRender() {
        if (!isFinishing()) {
            mImageView.setImageBitmapResetBase(mBitmap, true);

            Util.startBackgroundJob(CropImage.this, null, "Please wait…",
                    new Runnable() {
                        public void run() {
                            // The latch holds the worker until the posted step has run on the main
                            // thread, so mRunFaceDetection captures the image matrix after any
                            // centring.
                            final CountDownLatch latch = new CountDownLatch(1);
                            final Bitmap b = mBitmap;
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (b != mBitmap && b != null) {
                                        mImageView.setImageBitmapResetBase(b, true);
                                        mBitmap.recycle();
                                        mBitmap = b;
                                    }
                                    if (mImageView.getScale() == 1F) {
                                        mImageView.center(true, true);
                                    }
                                    latch.countDown();
                                }
                            });
                            try {
                                latch.await();
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                            mRunFaceDetection.run();
                        }
                    }, mHandler);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops decoding started for this screen once it leaves the foreground.
        BitmapManager.instance().cancelThreadDecoding(mDecodingThreads);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaves a bitmap the App holds, or one the wallpaper task still crops, to them.
        if (mBitmap != null && !asyncGoing && mBitmap != application.getCurrentLoadedBitmap()) mBitmap.recycle();
    }

    /**
     * Builds the default crop: run() captures the view's current image matrix on the worker
     * thread, then posts makeDefault to the main thread and focuses the highlight it leaves.
     */
    Runnable mRunFaceDetection = new Runnable() {
        float mScale = 1F;
        Matrix mImageMatrix;

        @SuppressLint("NewApi")
        private void makeDefault() {
            // The last setup argument is cropAspect only where the maker name contains samsung and
            // the model lacks nexus; elsewhere it is 0F.
            boolean isSamsung = Build.MANUFACTURER.toLowerCase().contains("samsung");
            if (Build.MODEL.toLowerCase().contains("nexus")) isSamsung = false;
            HighlightView hv = new HighlightView(mImageView);
            final int width = mBitmap.getWidth();
            final int height = mBitmap.getHeight();
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            float screenwidth = size.x;
            float screenheight = size.y;
            Log.e(TAG, "screenwidth " + screenwidth);
            Log.e(TAG, "screenheight " + screenheight);
            float min = Math.min(screenwidth, screenheight);
            float max = Math.max(screenwidth, screenheight);
            // Short side over long side, so rotation does not change it; for example 1080x1920
            // gives 0.5625.
            float cropAspect = min / max;

            Log.e(TAG, "min " + Math.min(screenwidth, screenheight));
            Log.e(TAG, "max " + Math.max(screenwidth, screenheight));
            Log.e(TAG, "cropAspect " + cropAspect);
            // The crop spans the full image height and twice the width of a screen-shaped
            // rectangle that tall. For a 1000x600 image, (int)(600*0.5625)=337, doubled to 674,
            // which fits, so the crop is 674x600 at x=163, y=0.
            int cropWidth = (int) (height * cropAspect) * 2;
            int cropHeight = height;
            // Too wide: take the full width and half the matching height instead. For a 600x1000
            // image 1124>600, so the crop is 600 by (int)(600/0.5625/2)=533, placed at x=0, y=233.
            if (cropWidth > width) {
                cropWidth = width;
                cropHeight = (int) (width / cropAspect / 2F);
            }
            // The output size follows the default crop, so cropImage later scales or centres to
            // exactly these dimensions.
            mOutputX = cropWidth;
            mOutputY = cropHeight;
            Log.e(TAG, "cropWidth " + cropWidth);
            Log.e(TAG, "cropHeight " + cropHeight);
            Rect imageRect = new Rect(0, 0, width, height);
            int x = (width - cropWidth) / 2;
            int y = (height - cropHeight) / 2;
            Log.e(TAG, "x " + x);
            Log.e(TAG, "y " + y);

            // Rectangle in bitmap pixels, centred inside imageRect.
            RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
            hv.setup(mImageMatrix, imageRect, cropRect, mCircleCrop, true, isSamsung ? cropAspect : 0F);
            // Drop any previous highlight so only the new crop rectangle remains
            mImageView.mHighlightViews.clear();
            mImageView.add(hv);
            mImageView.refresh();
        }

        public void run() {
            mImageMatrix = mImageView.getImageMatrix();
            mScale = 1.0F / mScale;
            mHandler.post(new Runnable() {
                public void run() {
                    makeDefault();

                    mImageView.invalidate();
                    // makeDefault clears the list and adds one highlight, which becomes mCrop with
                    // focus.
                    if (mImageView.mHighlightViews.size() == 1) {
                        mCrop = mImageView.mHighlightViews.get(0);
                        mCrop.setFocus(true);
                    }
                }
            });
        }
    };

    /**
     * Needs mOutputX/mOutputY to be positive. Returns null if no crop is set yet (by the default
     * crop or a mode change) or the bitmap cannot be allocated. RGB_565 keeps no alpha.
     */
    public Bitmap cropImage() {
        Bitmap croppedImage = null;
        if (mCrop == null) return null;
        // Used as the source region in bitmap pixels; its size fixes the first copy.
        Rect r = mCrop.getCropRect();
        int width = r.width();
        int height = r.height();
        try {
            croppedImage = Bitmap.createBitmap(width, height,
                    Bitmap.Config.RGB_565);

            if (croppedImage == null) {
                return null;
            }
        } catch (Exception | OutOfMemoryError e) {
            return croppedImage;
        }

        Canvas canvas = new Canvas(croppedImage);
        Rect dstRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(mBitmap, r, dstRect, null);

        // Util.transform fits the copy to mOutputX by mOutputY, following mScaleUp; the first copy
        // is recycled only when a different bitmap came back.
        if (mScale) {
            Bitmap b = croppedImage;
            croppedImage = Util.transform(new Matrix(), croppedImage,
                    mOutputX, mOutputY, mScaleUp);
            if (b != croppedImage) {
                b.recycle();
            }
        } else {
            // Centre the crop in an mOutputX by mOutputY bitmap at 1:1: a larger source is trimmed
            // equally on each side, and a smaller one is drawn inset, leaving a border. Source 674
            // wide into 500 gives dx=87 and a 500-wide source; 400 into 500 gives dx=-50, drawn
            // from 50 to 450.
            Bitmap b = Bitmap.createBitmap(mOutputX, mOutputY,
                    Bitmap.Config.RGB_565);
            Canvas canvas2 = new Canvas(b);
            Rect srcRect = mCrop.getCropRect();
            Rect dstRect2 = new Rect(0, 0, mOutputX, mOutputY);
            int dx = (srcRect.width() - dstRect2.width()) / 2;
            int dy = (srcRect.height() - dstRect2.height()) / 2;
            srcRect.inset(Math.max(0, dx), Math.max(0, dy));
            dstRect2.inset(Math.max(0, -dx), Math.max(0, -dy));
            canvas2.drawBitmap(mBitmap, srcRect, dstRect2, null);
            croppedImage.recycle();
            croppedImage = b;
        }
        return croppedImage;
    }

    /**
     * Reports cancellation to the caller and closes the screen.
     */
    public void cancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void setWallpaper(View v) {
        // Cropping and setting the wallpaper run on the AsyncTask worker, with the pre and post
        // steps on the main thread.
        new setAsyncWallpapper().execute();
    }

    /**
     * Keeps the flag and the progress bar in step; it changes a view, so it belongs on the main
     * thread, after mProg is found.
     */
    public void setAsyncGoing(boolean asyncGoing) {
        Log.e("i", "setAsyncGoing ; " + asyncGoing);
        this.asyncGoing = asyncGoing;
        if (asyncGoing) {
            mProg.setVisibility(View.VISIBLE);
        } else {
            mProg.setVisibility(View.GONE);
        }
    }

    /**
     * When its button becomes checked, stores its mode in the static mMode and replaces the
     * highlight with one for that mode. Unchecking does nothing, because the newly checked
     * button's listener handles the switch.
     */
    private class CropTypeCheckListener implements CompoundButton.OnCheckedChangeListener {
        int mode = 0;

        public CropTypeCheckListener(int mode) {
            this.mode = mode;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mMode = mode;
                Log.e(TAG, "MODE " + mode);
                Log.e(TAG, "MMODE " + mMode);
                final Matrix mImageMatrix = mImageView.getImageMatrix();
                boolean isSamsung = Build.MANUFACTURER.toLowerCase().contains("samsung");
                if (Build.MODEL.toLowerCase().contains("nexus")) isSamsung = false;
                final int width = mBitmap.getWidth();
                final int height = mBitmap.getHeight();
                HighlightView hv = new HighlightView(mImageView);
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                float screenwidth = size.x;
                float screenheight = size.y;
                Log.e(TAG, "screenwidth " + screenwidth);
                Log.e(TAG, "screenheight " + screenheight);
                Rect imageRect = new Rect(0, 0, width, height);
                RectF cropRect = new RectF(0, 0, width, height);
                float cropAspect = 0F;
                // ENTIRE keeps the whole-image rectangle and a cropAspect of 0F, so setup gets 0F
                // even on Samsung devices, and mOutputX/mOutputY stay as they were.
                if (mode == ENTIRE) hv.setHidden(true);
                else if (mode == STANDARD) {
                    float min = Math.min(screenwidth, screenheight);
                    float max = Math.max(screenwidth, screenheight);
                    cropAspect = min / max;

                    Log.e(TAG, "min " + Math.min(screenwidth, screenheight));
                    Log.e(TAG, "max " + Math.max(screenwidth, screenheight));
                    Log.e(TAG, "cropAspect " + cropAspect);
                    // Same sizing as makeDefault, so returning to STANDARD restores the default
                    // crop and output size.
                    int cropWidth = (int) (height * cropAspect) * 2;
                    int cropHeight = height;
                    if (cropWidth > width) {
                        cropWidth = width;
                        cropHeight = (int) (width / cropAspect / 2F);
                    }
                    mOutputX = cropWidth;
                    mOutputY = cropHeight;
                    Log.e(TAG, "cropWidth " + cropWidth);
                    Log.e(TAG, "cropHeight " + cropHeight);
                    int x = (width - cropWidth) / 2;
                    int y = (height - cropHeight) / 2;
                    Log.e(TAG, "x " + x);
                    Log.e(TAG, "y " + y);

                    cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
                }
                hv.setup(mImageMatrix, imageRect, cropRect, mCircleCrop, true, isSamsung ? cropAspect : 0F);
                // Replaces the crop that cropImage reads, even if the default crop had set one.
                mCrop = hv;
                // Drop any previous highlight so only the new crop rectangle remains
                mImageView.mHighlightViews.clear();
                mImageView.add(hv);
                mCrop.setFocus(true);
                mImageView.centerBasedOnHighlightView(hv);
            }
        }
    }

    private class setAsyncWallpapper extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result;
            Bitmap wallpaper = null;
            WallpaperManager wpm = WallpaperManager.getInstance(getApplicationContext());
            Log.e(TAG, "MODE " + mMode);
            // mMode is read when the task runs. cropImage yields null without a crop, which
            // reports failure.
            if (mMode == STANDARD) {
                Log.e(TAG, "MODE CROP");
                wallpaper = cropImage();
            } else {
                Log.e(TAG, "MODE FULL");
                wallpaper = mBitmap;
            }

            if (wallpaper != null) {
                try {
                    // An IOException from setBitmap reports failure instead of ending the task.
                    wpm.setBitmap(wallpaper);
                    result = true;
                } catch (IOException e) {
                    result = false;
                }
            } else {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            // Raised before the work starts, so the progress bar shows and onDestroy leaves
            // mBitmap alone mid-crop.
            setAsyncGoing(true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            setAsyncGoing(false);
            if (result) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.wallpaper_set), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.error_setting_wallpaper), Toast.LENGTH_SHORT).show();
            }

            // The screen closes after success and failure alike.
            finish();
        }
    }
}
