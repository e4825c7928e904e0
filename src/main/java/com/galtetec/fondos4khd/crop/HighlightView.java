package com.galtetec.fondos4khd.crop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop rectangle over the image: kept in image pixels and drawn through the image matrix,
 * with the outside darkened while it has focus, and an outline.
 */
public class HighlightView {

    private final View mView;
    private Matrix mMatrix;
    private RectF mCropRect;
    private boolean mHidden;
    private boolean mIsFocused;
    private final Paint mFocusPaint = new Paint();
    private final Paint mOutlinePaint = new Paint();

    public HighlightView(View view) {
        mView = view;
        // Alpha 125 of 255 dims the outside to about half.
        mFocusPaint.setARGB(125, 50, 50, 50);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(3F);
        mOutlinePaint.setARGB(255, 255, 136, 0);
        mOutlinePaint.setAntiAlias(true);
    }

    /**
     * imageRect, circle, maintainAspectRatio and aspect would bound the crop when it is moved or
     * resized; this view offers neither, so the crop stays as given.
     */
    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle,
            boolean maintainAspectRatio, float aspect) {
        // Copied, so later changes to the caller's matrix don't move the drawn crop.
        mMatrix = new Matrix(m);
        // Kept by reference: changes to the caller's cropRect show on the next draw.
        mCropRect = cropRect;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    public void setFocus(boolean f) {
        mIsFocused = f;
    }

    /** The crop in image pixels. */
    public Rect getCropRect() {
        // Each edge is truncated toward zero, so 10.7 becomes 10.
        return new Rect((int) mCropRect.left, (int) mCropRect.top,
                (int) mCropRect.right, (int) mCropRect.bottom);
    }

    /** The crop on screen, through the image matrix. */
    RectF getDrawRect() {
        RectF r = new RectF();
        mMatrix.mapRect(r, mCropRect);
        return r;
    }

    void draw(Canvas canvas) {
        if (mHidden) return;
        RectF drawRect = getDrawRect();
        if (mIsFocused) {
            Path outside = new Path();
            outside.addRect(0, 0, mView.getWidth(), mView.getHeight(), Path.Direction.CW);
            // The crop traced counter-clockwise cuts a hole under WINDING, so only the outside is
            // darkened.
            outside.addRect(drawRect, Path.Direction.CCW);
            outside.setFillType(Path.FillType.WINDING);
            canvas.drawPath(outside, mFocusPaint);
        }
        canvas.drawRect(drawRect, mOutlinePaint);
    }
}
