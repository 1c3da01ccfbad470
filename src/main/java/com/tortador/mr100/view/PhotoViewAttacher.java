/*
 * Keeps two matrices for the ImageView: baseMatrix fits the drawable, userMatrix holds the zoom
 * and pan, and their product is what the view draws. Gesture callbacks change only userMatrix.
 * checkAndApplyMatrix then pulls the picture back on screen and pushes base times user to the
 * view, and getDisplayRect computes the picture's bounds from the same product. update() rebuilds
 * the fit and clears userMatrix. A fling runs as a per-frame Runnable that the next touch cancels.
 */
package com.tortador.mr100.view;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.OverScroller;

import com.tortador.mr100.gestures.GestureDetectorCallbacks;
import com.tortador.mr100.gestures.GestureDetectorFactory;
import com.tortador.mr100.gestures.OnGestureListener;

/**
 * Makes an ImageView zoomable: the picture is fitted to the view, pinch zooms it (1x to 3x), a
 * drag pans it, a fling keeps it moving, a double tap zooms in and back, and a single tap on the
 * picture is reported. The pan and zoom gestures come from the detectors in gestures/.
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener {

    /**
     * Zoom levels relative to the fit. MIN is the fitted size, MID is the double-tap target and
     * MAX is the pinch limit.
     */
    public static final float MIN_SCALE = 1.0f;
    public static final float MID_SCALE = 2.0f;
    public static final float MAX_SCALE = 3.0f;

    private final ImageView imageView;
    /** Fits the drawable into the view (centred, aspect kept). */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and pan on top of the fit. */
    private final Matrix userMatrix = new Matrix();
    /**
     * A scratch matrix shared by getDisplayRect and applyMatrix. Each of them rebuilds it from
     * base and user.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * The rectangle that getDisplayRect returns is reused. Read it before the next call overwrites
     * it.
     */
    private final RectF displayRect = new RectF();
    private final GestureDetectorCallbacks scaleDragDetector;
    private final GestureDetector tapDetector;
    private OnPhotoTapListener photoTapListener;
    private FlingRunnable flingRunnable;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // This replaces any touch listener already set on the view. The MATRIX scale type is what
        // makes setImageMatrix take effect.
        imageView.setOnTouchListener(this);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        scaleDragDetector = GestureDetectorFactory.create(imageView.getContext(), this);
        tapDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                // Only taps inside the drawn picture count. For example, with a rect at left 100
                // and width 400, a tap at x 300 gives an x fraction of 0.5.
                if (photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView,
                            (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Below 2x it zooms to 2x about the tap. At 2x or more it goes back to the fit.
                setScale(getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE, e.getX(), e.getY());
                return true;
            }
        });
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change in size refits the picture. A layout pass at the same size keeps
                // the user's zoom.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    update();
                }
            }
        });
        // Before layout the view has no size, so the fit stays identity until the layout listener
        // calls update again.
        update();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    /**
     * Fits the current drawable again and drops any zoom; call after the drawable changes.
     */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        // Padding is subtracted, so the fit uses the content size only.
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        baseMatrix.reset();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, viewWidth, viewHeight);
            // CENTER scales uniformly and centres the picture. For example, a 2000x1000 drawable
            // in a 1000x1000 area is halved and placed 250 from the top.
            baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        }
        userMatrix.reset();
        applyMatrix();
    }

    /**
     * The zoom on top of the fitted picture: 1 is fitted.
     */
    public float getScale() {
        float[] values = new float[9];
        userMatrix.getValues(values);
        // This is the length of the matrix's first column. It equals MSCALE_X while userMatrix
        // holds only scales and translations, as it does here.
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    public void setScale(float scale, float focusX, float focusY) {
        // The factor is relative: going from 1.5 to 2 posts about 1.33, applied about the focus
        // point.
        float factor = scale / getScale();
        userMatrix.postScale(factor, factor, focusX, focusY);
        checkAndApplyMatrix();
    }

    /**
     * Where the picture is drawn in the view, or null without a drawable.
     */
    public RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        // postConcat applies the user transform after the fit, so user pans are measured in view
        // pixels.
        drawMatrix.postConcat(userMatrix);
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelFling();
                // The pager must not take the gesture while the picture is being moved.
                ViewParent parent = v.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a pinch can leave the scale below 1, down to 0.5. On release the picture
                // snaps back about its own centre.
                if (getScale() < MIN_SCALE) {
                    RectF rect = getDisplayRect();
                    setScale(MIN_SCALE, rect.centerX(), rect.centerY());
                }
                break;
        }
        // Both detectors see every event. Returning true keeps the rest of the gesture coming to
        // this listener.
        scaleDragDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onDrag(float dx, float dy) {
        // No panning happens while a pinch is in progress.
        if (scaleDragDetector.isInProgress()) {
            return;
        }
        userMatrix.postTranslate(dx, dy);
        checkAndApplyMatrix();
        // At the picture's edge (or unzoomed) a sideways drag goes back to the pager, so it can turn
        // the page.
        RectF rect = getDisplayRect();
        ViewParent parent = imageView.getParent();
        // When the finger moves right (dx > 0), the pager gets the gesture only if the picture's
        // left edge is at or inside 0. When it moves left, the right edge must be at or inside the
        // view width.
        if (parent != null && rect != null && Math.abs(dx) > Math.abs(dy)
                && ((dx > 0 && rect.left >= 0) || (dx < 0 && rect.right <= imageView.getWidth()))) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        cancelFling();
        flingRunnable = new FlingRunnable((int) velocityX, (int) velocityY);
        imageView.post(flingRunnable);
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        // Growing is allowed only below 3x and shrinking only above 0.5x. The test uses the scale
        // from before this step.
        if ((scale < MAX_SCALE || scaleFactor < 1f) && (scale > MIN_SCALE / 2 || scaleFactor > 1f)) {
            userMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            checkAndApplyMatrix();
        }
    }

    private void cancelFling() {
        if (flingRunnable != null) {
            // Stopping the scroller and removing the queued callback both keep any further frame
            // from moving the picture.
            flingRunnable.scroller.forceFinished(true);
            imageView.removeCallbacks(flingRunnable);
            flingRunnable = null;
        }
    }

    /**
     * Keeps the picture on screen: centred where it is smaller than the view, edge to edge where
     * it is larger.
     */
    private void checkAndApplyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            float dx = correction(rect.left, rect.right, imageView.getWidth());
            float dy = correction(rect.top, rect.bottom, imageView.getHeight());
            userMatrix.postTranslate(dx, dy);
        }
        applyMatrix();
    }

    /**
     * Returns the shift for one axis. A picture smaller than the view is centred: with size 1000,
     * a picture at 100..700 gives 200 - 100 = 100. A larger picture has any gap closed: -600..900
     * gives 100. A picture that overhangs both edges gives 0.
     */
    private static float correction(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    /**
     * Moves the picture on after a fling until the scroller stops. The detectors report the
     * velocity negated, so the picture moves against it.
     */
    private class FlingRunnable implements Runnable {
        final OverScroller scroller = new OverScroller(imageView.getContext());
        private int lastX;
        private int lastY;

        FlingRunnable(int velocityX, int velocityY) {
            RectF rect = getDisplayRect();
            // Scroll coordinates are how far the picture reaches past the view's left and top
            // edges, limited to 0..(picture size - view size). A picture no larger than the view
            // gets a range of 0.
            int startX = Math.round(-rect.left);
            int startY = Math.round(-rect.top);
            int maxX = Math.max(0, Math.round(rect.width() - imageView.getWidth()));
            int maxY = Math.max(0, Math.round(rect.height() - imageView.getHeight()));
            lastX = startX;
            lastY = startY;
            scroller.fling(startX, startY, velocityX, velocityY, 0, maxX, 0, maxY);
        }

        @Override
        public void run() {
            if (scroller.isFinished() || !scroller.computeScrollOffset()) {
                return;
            }
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            // The scroll offset grows as the picture moves left or up, so the shift is the last
            // offset minus the current one.
            userMatrix.postTranslate(lastX - x, lastY - y);
            checkAndApplyMatrix();
            lastX = x;
            lastY = y;
            // This repeats on the next animation frame until the scroller finishes or cancelFling
            // stops it.
            imageView.postOnAnimation(this);
        }
    }

    public interface OnPhotoTapListener {
        /**
         * x and y are where the tap fell on the picture, as fractions of its width and height.
         */
        void onPhotoTap(View view, float x, float y);
    }
}
