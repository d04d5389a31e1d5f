/*
 * onDraw paints a filled rounded rectangle and, when a stroke width is set, its outline, then lets
 * TextView draw the text over them. The setters only store values and invalidate. Only a Context
 * constructor exists, so instances are built in code, not inflated from XML.
 */
package com.core.adnsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.TextView;

/**
 * TextView drawn over a rounded box: a solid fill and a border of the same shape, used for the
 * call-to-action buttons. Radius and stroke width are in pixels.
 */
class RoundedCornerTextView extends TextView {
    private static final String TAG = "RoundedCornerTextView";

    private float mRadius;
    private float mStrokeWidth;
    /**
     * Both paints start TRANSPARENT, so nothing shows behind the text until setSolidColor or
     * setStrokeColor is called.
     */
    private final Paint mSolidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public RoundedCornerTextView(Context context) {
        super(context);
        mSolidPaint.setStyle(Paint.Style.FILL);
        mSolidPaint.setColor(Color.TRANSPARENT);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(Color.TRANSPARENT);
    }

    public void setRadius(float radius) {
        mRadius = radius;
        invalidate();
    }

    public void setSolidColor(int color) {
        mSolidPaint.setColor(color);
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

    /**
     * The box is drawn first, so the text lies on top of it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mStrokeWidth / 2;
        // The fill uses the same inset rect as the border, so the fill ends under the middle of
        // the stroke. Example: 120 by 40 with stroke 2 gives 1,1 to 119,39, and with no stroke the
        // rect covers the full view.
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawRoundRect(mRect, mRadius, mRadius, mSolidPaint);
        if (mStrokeWidth > 0) {
            canvas.drawRoundRect(mRect, mRadius, mRadius, mStrokePaint);
        }
        super.onDraw(canvas);
    }
}
