/*
 * Implements a vertical joystick: the touch point is pulled back inside a circle around the view
 * centre, and an arrow image is drawn over a rounded bar at that vertical position. A task posted
 * after layout probes setPosition at the top and bottom edges to record minY and maxY, which mapX
 * and mapY need to scale the position into the ranges from setOutputRange. Each handled touch
 * reports the mapped values to the UpDownMoveListener; release animates the knob back to the
 * centre, or only horizontally when resetting is off. While H264Activity.locked is set, touches
 * are refused and the knob is recentred.
 */
package com.tortador.mr100.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.tortador.mr100.R;
import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.util.Logger;

/**
 * 上下操作控件
 */
@SuppressLint("DrawAllocation")
public class JoystickUpDownView extends View {
    private Paint innerPaint;
    private float centerX;
    private float centerY;
    private float buttonRadius;
    private float halfWidth;
    private float radius;
    private Paint bitmapPaint;

    /** 背景画笔 */
    private Paint backgroundPaint;

    private Path trackPath;
    private Path trailPath;

    private Paint arrowPaint;

    /** 当前x，y */
    private float positionX;
    private float positionY;

    /** 箭头图 & 方向图 */
    private Bitmap directionsBitmap;
    private Bitmap mainBitmap;

    /** 是否被按下 */
    private boolean pressed;

    private Context context;

    /**
     * 最大，最小坐标范围
     */
    private float minY;
    private float maxY;


    /** True if the joystick can still be used */
    private boolean canTouch = true;
    /**
     * When false, releasing the finger recentres only positionX, so the knob stays at the height
     * where it was let go.
     */
    private boolean canReset = true;

    private DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    private Paint outerPaint;
    /**
     * Density-scaled pixels, e.g. 2 dp is 4 px at density 2; the corner radii round both
     * rectangles in onDraw.
     */
    private float padding = 2 * displayMetrics.density;  // 间距
    private float cornerRadiusX = 5 * displayMetrics.density;  // 圆角宽
    private float cornerRadiusY = 5 * displayMetrics.density;  // 圆角高
    private RectF outerRect;
    private RectF innerRect;
    private UpDownMoveListener listener;

    private ValueAnimator resetXAnimator;
    private ValueAnimator resetYAnimator;

    public JoystickUpDownView(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    public JoystickUpDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    public JoystickUpDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public void setCanReset(boolean canReset) {
        this.canReset = canReset;
    }

    public void setCanTouch(boolean canTouch){
        this.canTouch = canTouch;
        // Recentres the knob whether touch is being enabled or disabled.
        resetPosition();
    }

    public float getButtonRadius() {
        return this.buttonRadius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int min = Math.min(w, h);
        int currentWidth = getWidth();
        int currentHeight = getMeasuredHeight();
        halfWidth = currentWidth/2.0f;
        // min/2 is integer division before scaling, so a minimum side of 101 gives 50 * 0.7 = 35.
        buttonRadius = (int) (min/2*0.7);

        // Travel radius of the knob, halved with integer division: a 101 x 300 view gives 199 / 2
        // = 99.
        radius = (currentHeight - currentWidth) / 2;
        positionX = currentWidth / 2f;
        positionY = currentHeight / 2f;
        centerX = currentWidth / 2f;
        centerY = currentHeight / 2f;
        Logger.info("sizecenterY",centerY+"");
        Logger.info("sizeheight",currentHeight+"");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureSize(widthMeasureSpec),
                measureSize(heightMeasureSpec));
    }

    private int measureSize(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // Without a constraint from the parent the view asks for 200 pixels on that axis;
        // otherwise it takes the offered size.
        if (specMode == MeasureSpec.UNSPECIFIED) {
            result = 200;
        } else {
            result = specSize;
        }

        return result;
    }

    private void initPaints() {

        // ---建立画笔---
        // 边线
        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setColor(Color.WHITE);
        outerPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the rectangle edge and innerPaint fills the same rectangle
        // afterwards, so only the outer half of this 15-pixel stroke stays visible as a border.
        outerPaint.setStrokeWidth(15f);
        // 背景色
        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setColor(getResources().getColor(R.color.bg_hold_layout));
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.WHITE);
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);


        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(getResources().getColor(R.color.bg_hold_layout));
        backgroundPaint.setStyle(Paint.Style.FILL);

        trackPath = new Path();
        trailPath = new Path();

        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setColor(Color.WHITE);
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setAntiAlias(true);

        directionsBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_control_up_down_directions);

        mainBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_control_up_down_four_directions);

        // 布局完成后，计算滑块可达的最小、最大y坐标
        post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout, when centerY and radius are set. Probing straight up and down
                // the centre column lets setPosition clamp the knob, so a 100 x 300 view gives
                // minY = 150 - 100 = 50 and maxY = 250; the prior position is saved and restored
                // around the probes.
                float tempX = positionX;
                float tempY = positionY;
                setPosition(getWidth()/2, 0);
                minY = positionY;
                setPosition(getWidth() / 2, getHeight());
                maxY = positionY;
                System.err.println("maxY=" + maxY + ",minY=" + minY);
                setPosition(tempX, tempY);
            }
        });
    }

    /**
     * 更改操作杆主背景
     *
     * @param id 资源id
     */
    public void setMainBackground(int id) {
        // postInvalidate lets this be called from a thread other than the UI thread.
        mainBitmap = BitmapFactory.decodeResource(getResources(), id);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both rectangles are built on the first draw only, from the centre at that time: 0.9 to
        // 1.1 of centerX across, stopping 10 pixels short of the top and bottom.
        if (outerRect == null) {
            outerRect = new RectF(centerX * 0.9f, 10, centerX * 1.1f, centerY * 2 - 10);
            innerRect = new RectF(centerX * 0.9f, 10, centerX * 1.1f, centerY * 2 - 10);
        }

        canvas.drawRoundRect(outerRect, cornerRadiusX, cornerRadiusY, outerPaint);
        canvas.drawRoundRect(innerRect, cornerRadiusX, cornerRadiusY, innerPaint);

        // The arrow image is scaled into a square as wide as the view, centred on the fixed
        // centerX and the current positionY, so only vertical movement shows.
        canvas.drawBitmap(directionsBitmap,
                new Rect(0, 0, directionsBitmap.getWidth(), directionsBitmap.getHeight()),
                new RectF(centerX - halfWidth, positionY - halfWidth, centerX + halfWidth,
                        positionY + halfWidth),
                bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (!H264Activity.locked) {
            if (canTouch) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (canReset) {
                        resetPosition();
                    } else {
                        animateResetX();
                    }
                } else {
                    // Detaching the update listeners stops a still-running reset animation from
                    // overwriting the finger's position.
                    if(resetXAnimator!=null&&resetYAnimator!=null){
                        resetXAnimator.removeAllUpdateListeners();
                        resetYAnimator.removeAllUpdateListeners();
                    }
                    setPosition(event.getX(), event.getY());
                }

                // onMove is called only from here, so the animated return produces no further
                // callbacks; on ACTION_UP the values reflect the release point, because the reset
                // animators have only just started.
                if (listener != null) {
                    listener.onMove(mapX(outMinX, outMaxX), mapY(outMinY, outMaxY));
                }

                result = true;
            }
        } else {
            // Returning false while locked means an ACTION_DOWN is refused, so the rest of that
            // gesture is not delivered here.
            resetPosition();
        }
        return result;
    }

    private void animateResetX() {
        // Each call builds a new 200 ms animator from the current positionX to centerX; every
        // frame writes positionX and redraws.
        resetXAnimator = new ValueAnimator();
        resetXAnimator.setFloatValues(positionX, centerX);
        resetXAnimator.setDuration(200);
        resetXAnimator.start();
        resetXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                positionX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    private void animateResetY() {
        resetYAnimator = new ValueAnimator();
        resetYAnimator.setFloatValues(positionY, centerY);
        resetYAnimator.setDuration(200);
        resetYAnimator.start();
        resetYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                positionY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void setPosition(float x, float y) {
        pressed = true;
        positionX = x;
        positionY = y;

        // 超出半径时按比例拉回到圆周上
        double displacement = Math.sqrt((positionX - centerX) * (positionX - centerX)
                + (positionY - centerY) * (positionY - centerY));
        // Points beyond radius are scaled back along the line from the centre: centre (50, 150),
        // radius 100 and touch (50, 0) give displacement 150 and y = -150 * 100 / 150 + 150 = 50.
        if (displacement > radius) {
            positionX = (float) ((positionX - centerX) * radius / displacement + centerX);
            positionY = (float) ((positionY - centerY) * radius / displacement + centerY);
        }

        invalidate();

        // Removing before reposting keeps pressed true until 200 ms after the most recent call.
        removeCallbacks(clearPressedRunnable);
        postDelayed(clearPressedRunnable, 200);
    }

    /**
     * 延时清除按下状态
     */
    private Runnable clearPressedRunnable = new Runnable() {
        @Override
        public void run() {
            pressed = false;
        }
    };

    public void resetPosition() {
        animateResetX();
        animateResetY();
    }

    public void setDefaultPosition(int position) {
        switch (position) {
            case 2:
                setCanReset(false);

                post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted so it runs after layout; twice centerY is the bottom edge, which
                        // setPosition clamps to maxY, and with resetting off a release leaves the
                        // knob there.
                        setPosition(getPositionX(), 2*getCenterY());
                    }
                });
                break;
            default:
                setCanReset(true);
                break;
        }
    }


    /**
     * Adding centerY - minY, half the vertical span, makes the centre map to the middle of the
     * range: with minY 50, maxY 250, centerY 150 and range 0..100, positionX = centerX gives 100 *
     * 100 / 200 = 50. Both mappers divide by maxY - minY, which is zero until the posted probe in
     * initPaints has run.
     */
    public int mapX(int rangeMin, int rangeMax) {
        // The knob's horizontal travel is as wide as its vertical one and centred on centerX.
        return Math.round((positionX - centerX + centerY - minY) * (rangeMax - rangeMin) / (maxY - minY) + rangeMin);
    }

    /**
     * Inverted so that up gives larger values: this reduces to rangeMax - (positionY - minY) *
     * span / (maxY - minY); with minY 50, maxY 250 and range 0..100, positionY 100 gives 100 - 25
     * = 75.
     */
    public int mapY(int rangeMin, int rangeMax) {
        return Math.round(rangeMax - rangeMin - (positionY - minY) * (rangeMax - rangeMin) / (maxY - minY) + rangeMin);
    }

    /**
     * Ranges passed to mapX and mapY in onTouchEvent; setOutputRange fills only the vertical pair.
     */
    int outMinX;
    int outMaxX;
    int outMinY;
    int outMaxY;

    public void setOutputRange(int min, int max) {
        this.outMinY = min;
        this.outMaxY = max;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }


    public void setOnUpDownMoveChangeListener(UpDownMoveListener listener) {
        this.listener = listener;
    }

    public interface UpDownMoveListener {
        void onMove(float x, float y);
    }

    /**
     * Both bounds are zero until the task posted in initPaints has run after layout.
     */
    public float getMin() {
        return minY;
    }

    public float getMax() {
        return maxY;
    }
}
