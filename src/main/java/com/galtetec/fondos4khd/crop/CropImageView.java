package com.galtetec.fondos4khd.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the image to crop fitted and centred in the view, with each highlight drawn over it.
 */
public class CropImageView extends ImageView {

    public ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();
    private Bitmap mBitmap;
    // The fitted, centred placement of the image; the view never zooms, so its scale stays 1
    private final Matrix mBaseMatrix = new Matrix();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX is needed so the matrix set in center places the image; other scale types ignore
        // it.
        setScaleType(ScaleType.MATRIX);
    }

    public void setImageBitmapResetBase(Bitmap bitmap, boolean reset) {
        mBitmap = bitmap;
        setImageBitmap(bitmap);
        if (reset) center(true, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The view size is known only after layout, so the fit is redone on every layout.
        if (mBitmap != null) center(true, true);
    }

    /**
     * Always 1. The fit lives in mBaseMatrix, not in a zoom.
     */
    public float getScale() {
        return 1F;
    }

    /** Fits the image in the view and centres it along the axes asked for. */
    public void center(boolean horizontal, boolean vertical) {
        // With no bitmap, or before the first layout, there is nothing to fit. onLayout calls this
        // again.
        if (mBitmap == null || getWidth() == 0) return;
        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();
        // Example: a 1000x500 image in a 500x800 view scales by 0.5 to 500x250. It then moves down
        // (800-250)/2 = 275.
        float scale = Math.min(getWidth() / w, getHeight() / h);
        mBaseMatrix.setScale(scale, scale);
        mBaseMatrix.postTranslate(horizontal ? (getWidth() - w * scale) / 2F : 0F,
                vertical ? (getHeight() - h * scale) / 2F : 0F);
        setImageMatrix(mBaseMatrix);
    }

    public void add(HighlightView hv) {
        mHighlightViews.add(hv);
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    /** The image is shown whole, so the crop is in view once the image is centred. */
    public void centerBasedOnHighlightView(HighlightView hv) {
        center(true, true);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (HighlightView hv : mHighlightViews) {
            hv.draw(canvas);
        }
    }
}
