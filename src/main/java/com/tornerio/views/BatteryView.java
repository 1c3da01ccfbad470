/*
 * Draws a horizontal battery icon sized from its layout parameters. Normally it shows an outlined
 * body with a fill proportional to level and a small terminal on the right. While charging, it
 * shows a filled body and terminal with a bolt shape on top. onMeasure reads the sizes, onDraw
 * turns them into rectangles, and setLevelColor and setCharging change state and request a redraw.
 * The charging shapes are built once, on the first charging draw, and reused after that.
 */
package com.tornerio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.tortador.mr100.R;
import com.tornerio.share2.DensityUtils;

public class BatteryView extends View {
    /**
     * setLevelColor clamps this to at least 0.
     */
    private int level = 0;//电池电量百分比，值为0~100.
    private boolean charging = false; //是否在充电

    private Paint borderPaint;//画外框的画笔（实线）
    private Paint levelPaint;//画电量的画笔（实心矩形）

    private Paint chargingPaint;//画充电时外框的画笔（矩形，实心填充）
    private Paint boltPaint;//画充电时的闪电符号的画笔
    private Paint fillStrokePaint;

    private Context context;

    /**
     * Gap in pixels between the outline and the level fill on each side.
     */
    private int padding = 3;//levelPaint的内边距
    private int originX = 0;//控件的起始坐标
    private int originY = 0;

    /**
     * Includes the terminal: the body itself spans bodyWidth minus terminalWidth.
     */
    private int bodyWidth = 0;//电池主体的宽度，取自布局参数
    private int bodyHeight = 50;//电池主体的高度，取自布局参数

    private int terminalWidth = 10;//电池端头的宽度
    private int terminalHeight = 10;//电池端头的高度

    private Rect batteryRect;//电池框
    private Rect innerRect;//电池显示格子的外框
    private Rect terminalRect;//电池终端
    private Path boltPath;//充电时的闪电符号


    public BatteryView(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 从布局参数获取控件的宽和高
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // The size comes from the layout params rather than the measure specs, so the view expects
        // exact pixel width and height there. MATCH_PARENT and WRAP_CONTENT are negative
        // constants.
        bodyWidth = layoutParams.width;
        bodyHeight = layoutParams.height;

        // The terminal is 2 dp wide and 4 dp tall, converted to pixels on each measure pass.
        terminalWidth = DensityUtils.toPx(context, 2.0f);
        terminalHeight = DensityUtils.toPx(context, 4.0f);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        originX = 0;
        originY = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (charging) {//画充电图标
            // These shapes are built only while boltPath is null, so the charging rectangles and
            // path keep the size from the first charging draw even if the view is resized later.
            if (boltPath == null) {
                //电池框
                batteryRect = new Rect(originX, originY, originX + bodyWidth - terminalWidth, originY + bodyHeight);
                //电池显示格子的外框
                innerRect = new Rect();
                innerRect.left = originX + padding;
                innerRect.top = originY + padding;
                innerRect.bottom = originY + bodyHeight - padding;

                //电池终端
                // The body leaves room for the terminal on the right, inside the view.
                terminalRect = new Rect(originX + bodyWidth - terminalWidth, originY + (bodyHeight - terminalHeight) / 2,
                        originX + bodyWidth,
                        originY + (bodyHeight - terminalHeight) / 2 + terminalHeight);

                boltPath = new Path();
                //画一个倾斜的“Z”
                //起始点
                boltPath.moveTo(
                        originX + bodyWidth * 0.2f,
                        originY + bodyHeight * 0.41f);
                // Points are fractions of the whole width and height. For a 100 by 50 view, the
                // path starts at (20, 20.5) and its highest point is (45, 10.25).
                boltPath.lineTo(
                        originX + bodyWidth * 0.45f,
                        originY + bodyHeight * 0.51f);
                boltPath.lineTo(
                        originX + bodyWidth * 0.45f,
                        originY + bodyHeight * 0.205f);
                boltPath.lineTo(
                        originX + bodyWidth * 0.8f,
                        originY + bodyHeight * 0.64f);
                boltPath.lineTo(
                        originX + bodyWidth * 0.56f,
                        originY + bodyHeight * 0.51f);
                boltPath.lineTo(
                        originX + bodyWidth * 0.56f,
                        originY + bodyHeight * 0.846f);
                boltPath.close();
            }
            //绘制电池框
            canvas.drawRect(batteryRect, chargingPaint);
            //绘制电池终端
            canvas.drawRect(terminalRect, chargingPaint);
            //绘制闪电符号
            canvas.drawPath(boltPath, boltPaint);
        } else {
            //画外框
            int left = originX;
            int top = originY;
            // The minus 1 keeps the stroke inside the view. With origin 0, width 100 and terminal
            // 6, right is 93, and bottom is the height minus 1.
            int right = originX + bodyWidth - 1 - terminalWidth;
            int bottom = originY + bodyHeight - 1;
            Rect outerRect = new Rect(left, top, right, bottom);
            borderPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(outerRect, borderPaint);

            //画内框
            float percent = level / 100f;
            levelPaint.setStyle(Paint.Style.FILL);
            // Nothing is filled at level 0.
            if (percent != 0) {
                // The fill's right edge is a share of the outline width. With left 0, right 93 and
                // level 40, it is (int)(0.4 * 93) + 1 - 3 = 35, while the left edge is 3.
                Rect innerRect = new Rect(left + padding, top + padding,
                        originX + (int) (percent * (right - left)) + 1 - padding,
                        bottom + 1 - padding);
                canvas.drawRect(innerRect, levelPaint);
            }
            //画电池头
            borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The terminal starts where the outline ends and is centred on the outline height.
            Rect terminalRect = new Rect(right,
                    originY + (bottom - top - terminalHeight) / 2,
                    right + terminalWidth,
                    originY + (bottom - top - terminalHeight) / 2 + terminalHeight);
            canvas.drawRect(terminalRect, borderPaint);
        }
    }


    /**
     * Each paint is created only when null, so repeated calls keep the existing paints. levelPaint
     * copies borderPaint, so borderPaint must be created before it.
     */
    public void initPaints() {
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setColor(Color.WHITE);
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
        }
        if (chargingPaint == null) {
            chargingPaint = new Paint();
            chargingPaint.setColor(getResources().getColor(R.color.charging));
            chargingPaint.setAntiAlias(true);
            chargingPaint.setStyle(Paint.Style.FILL);
        }
        if (boltPaint == null) {
            boltPaint = new Paint();
            boltPaint.setColor(getResources().getColor(R.color.bolt));
            boltPaint.setAntiAlias(true);
            boltPaint.setStyle(Paint.Style.FILL);
        }
        if (fillStrokePaint == null) {
            fillStrokePaint = new Paint();
            fillStrokePaint.setColor(Color.WHITE);
            fillStrokePaint.setAntiAlias(true);
            fillStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        if (levelPaint == null) {
            levelPaint = new Paint(borderPaint);
            levelPaint.setColor(Color.WHITE);
            levelPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * 设置电池电量及其颜色
     */
    public void setLevelColor(int level, int color) {
        this.level = level;
        if (this.level < 0) this.level = 0;//参数不能小于0
        // The colour goes to the fill paint only; the outline stays white.
        levelPaint.setColor(color);
        invalidate();//在主线程中调用
    }

    /**
     * 设置是否在充电
     */
    public void setCharging(boolean charging) {
        // Turning charging on draws the shapes from the first charging layout; turning it off
        // returns to the outline drawing.
        this.charging = charging;
        invalidate();
    }
}
