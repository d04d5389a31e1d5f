/*
 * onDraw rebuilds a rounded-rectangle path from the current size on every pass and clips the
 * canvas to it while ImageView draws the image. It then restores the canvas and strokes the border
 * over the clipped image. The setters only store values and invalidate, so each change appears on
 * the next draw.
 */
package com.core.adnsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image is clipped to rounded corners and framed by a border of the same shape.
 * Radius and stroke width are in pixels; without a stroke width no border is drawn.
 */
public class RoundedCornerImageView extends ImageView {
    private static final String TAG = "RoundedCornerImageView";

    private float mRadius;
    private float mStrokeWidth;
    /**
     * The paint starts TRANSPARENT from init, so a stroke width alone draws an invisible border
     * until setStrokeColor is called.
     */
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public RoundedCornerImageView(Context context) {
        super(context);
        init();
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(Color.TRANSPARENT);
    }

    public void setRadius(float radius) {
        mRadius = radius;
        invalidate();
    }

    public void setStrokeColor(int color) {
        mStrokePaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
        mStrokePaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // mRect is reset on every pass because the border step below insets it in place.
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);

        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);

        if (mStrokeWidth > 0) {
            // The stroke is centred on its path, so the path is moved in by half its width.
            float inset = mStrokeWidth / 2;
            // Example: a 200 by 100 view with a 4 px stroke strokes the rect from 2,2 to 198,98,
            // so the stroke's outer edge lands on the view's edge.
            mRect.inset(inset, inset);
            canvas.drawRoundRect(mRect, mRadius, mRadius, mStrokePaint);
        }
    }
}
