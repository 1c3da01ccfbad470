/*
 * A drawn stick whose knob position is kept in view pixels (positionX/Y) and turned into range
 * values only when it is reported. onSizeChanged fixes the centre and the radii. Touch events move
 * or reset the knob through setPosition and resetPosition. After every event, onTouchEvent passes
 * mapX and mapY to the listener, so a release reports the midpoint of both ranges.
 */
package com.tortador.mr100.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 摇杆控件: the two-axis stick. The knob follows the finger inside a circle and springs back to
 * the centre on release; every touch reports the position mapped into the X and Y ranges, with up
 * giving the top of the Y range.
 */
public class JoystickControlView extends View {

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    /** Knob travel from the centre. */
    private float radius;
    private float knobRadius;
    private float positionX;
    private float positionY;
    /**
     * The defaults are -100..100 on each axis. A min above max makes that axis run backwards.
     */
    private int minX = -100;
    private int maxX = 100;
    private int minY = -100;
    private int maxY = 100;
    private JoystickMoveListener listener;

    public JoystickControlView(Context context) {
        super(context);
        initPaints();
    }

    public JoystickControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        basePaint.setColor(Color.argb(96, 255, 255, 255));
        basePaint.setStyle(Paint.Style.FILL);
        knobPaint.setColor(Color.WHITE);
        knobPaint.setStyle(Paint.Style.FILL);
    }

    public void setXRange(int min, int max) {
        this.minX = min;
        this.maxX = max;
    }

    public void setYRange(int min, int max) {
        this.minY = min;
        this.maxY = max;
    }

    public void setOnMoveChangeListener(JoystickMoveListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // The knob is a sixth of the shorter side and radius + knobRadius is half of it, so the
        // knob never leaves the view. For example, a 300x300 view gives a knob of 50, a travel of
        // 100 and a base circle of 150.
        knobRadius = Math.min(w, h) / 6f;
        radius = Math.min(w, h) / 2f - knobRadius;
        positionX = centerX;
        positionY = centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius + knobRadius, basePaint);
        canvas.drawCircle(positionX, positionY, knobRadius, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPosition(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setPosition(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetPosition();
                break;
            default:
                break;
        }
        // This runs for every event, up and cancel included, after the knob has moved, so the
        // listener gets the new position.
        if (listener != null) {
            listener.onMove(mapX(), mapY());
        }
        return true;
    }

    /**
     * Moves the knob; a point outside the circle is pulled back onto it.
     */
    public void setPosition(float x, float y) {
        float dx = x - centerX;
        float dy = y - centerY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // The distance > 0 test keeps the division off zero when radius is not positive. For
        // example, with radius 100, a touch 300 right and 400 down is 500 away, so the knob is
        // placed 60 right and 80 down.
        if (distance > radius && distance > 0) {
            dx = (float) (dx * radius / distance);
            dy = (float) (dy * radius / distance);
        }
        positionX = centerX + dx;
        positionY = centerY + dy;
        invalidate();
    }

    /**
     * The knob goes back to the centre.
     */
    public void resetPosition() {
        positionX = centerX;
        positionY = centerY;
        invalidate();
    }

    private float mapX() {
        // Before the first layout radius is 0, so the midpoint of the range is returned.
        if (radius <= 0) {
            return (minX + maxX) / 2f;
        }
        // Maps -radius..radius linearly onto minX..maxX and rounds the result. For example, with
        // the default range and radius 100, a knob 50 right of centre gives (50 + 100) * 200 / 200
        // - 100 = 50.
        return Math.round((positionX - centerX + radius) * (maxX - minX) / (2 * radius) + minX);
    }

    private float mapY() {
        if (radius <= 0) {
            return (minY + maxY) / 2f;
        }
        // Screen y grows downward, so the offset is measured from the bottom. A knob at the top
        // edge gives 2 * radius, which maps to maxY.
        return Math.round((centerY + radius - positionY) * (maxY - minY) / (2 * radius) + minY);
    }

    public interface JoystickMoveListener {
        void onMove(float x, float y);
    }
}
