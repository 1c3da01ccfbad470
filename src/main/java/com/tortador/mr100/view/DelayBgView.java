/*
 * Draws a half-transparent filled trapezoid whose top edge spans the full view width and whose
 * bottom edge is inset from both sides, with a wide or narrow inset chosen through setShape. The
 * drawing size comes from onSizeChanged or from setShape's arguments, and onDraw rebuilds the path
 * from these values on every draw.
 */
package com.tortador.mr100.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.tortador.mr100.R;
import com.tortador.mr100.util.Logger;

public class DelayBgView extends View {

    public DelayBgView(Context context) {
        super(context);
        init();
    }

    public DelayBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DelayBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private Paint paint;
    private Path path;
    /**
     * Selects the bottom-edge inset in onDraw: true insets by one eighth of the width on each
     * side, false by two eighths.
     */
    private boolean wideShape = true;
    private int width;
    private int height;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.verbose("DelayBgView", "onDetachedFromWindow");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = getWidth();
        height = getHeight();
    }

    /**
     * This member function will initialize the object.
     */
    public void init() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.bg_hold_layout));
        paint.setStyle(Paint.Style.FILL);
        // Applied after setColor, so alpha 125 of 255 replaces the colour's own alpha and leaves
        // the fill about half transparent.
        paint.setAlpha(125);
        paint.setAntiAlias(true);
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        if (wideShape) {
            path.moveTo(0, 0);
            // Integer arithmetic multiplies before dividing, so for width 100 the bottom corners
            // land at x = 12 and 87, and in the narrow shape at 25 and 75.
            path.lineTo(width * 1 / 8, height);
            path.lineTo(width * 7 / 8, height);
            path.lineTo(width, 0);
            path.close();
            Logger.debug("DelayBgView", "paint: width * 1/8:" + width * 1 / 8 + " width * 7/8:" +
                    width * 7 / 8 + " height" + height);
        } else {
            path.moveTo(0, 0);
            path.lineTo(width * 2 / 8, height);
            path.lineTo(width * 6 / 8, height);
            path.lineTo(width, 0);
            path.close();
            Logger.verbose("DelayBgView", "paint: width * 2/8:" + width * 2 / 8 + " width * 6/8:" +
                    width * 6 / 8 + " height" + height);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * Replaces the size taken from onSizeChanged with the given values and redraws with the chosen
     * inset; a later size change overwrites width and height again.
     */
    public void setShape(boolean wide, int width, int height) {
        this.width = width;
        this.height = height;
        this.wideShape = wide;
        setMeasuredDimension(width, height);
        invalidate();
    }
}
