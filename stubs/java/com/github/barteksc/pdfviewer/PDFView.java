// Stand-in for android-pdf-viewer's com.github.barteksc.pdfviewer.PDFView (a PDF renderer). It
// opens the PDF asset, counts its pages (the "/Type /Page" objects), reports the load and the
// page changes through the listeners, and draws the current page as a plain sheet; a vertical
// (or, when set, horizontal) swipe turns the page. Page content is not rendered.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final Paint pagePaint = new Paint();
    private Configurator configurator;
    private int pageCount;
    private int currentPage;
    private float zoom = 1f;
    private float downX, downY;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        pagePaint.setColor(Color.WHITE);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public void zoomTo(float zoom) {
        this.zoom = zoom;
        invalidate();
    }

    public float getZoom() {
        return zoom;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void jumpTo(int page) {
        if (configurator == null || pageCount == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, pageCount - 1));
        if (page == currentPage) {
            return;
        }
        currentPage = page;
        if (configurator.onPageScrollListener != null) {
            configurator.onPageScrollListener.onPageScrolled(page, (float) page / Math.max(1, pageCount - 1));
        }
        if (configurator.onPageChangeListener != null) {
            configurator.onPageChangeListener.onPageChanged(page, pageCount);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (configurator == null || !configurator.enableSwipe) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float delta = configurator.swipeHorizontal ? downX - event.getX() : downY - event.getY();
                int size = configurator.swipeHorizontal ? getWidth() : getHeight();
                // Turns exactly one page, and only when the swipe covers more than a quarter of
                // the view, e.g. over 200 px on an 800 px tall view; swiping up (or left) goes
                // forward, while the library scrolls and flings continuously.
                if (Math.abs(delta) > size / 4f) {
                    jumpTo(currentPage + (delta > 0 ? 1 : -1));
                }
                return true;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount == 0) {
            return;
        }
        // Zoom above 1 has no visible effect because the sheet is scaled by min(zoom, 1); e.g.
        // zoom 0.5 draws a centred half-size sheet.
        float w = getWidth() * Math.min(zoom, 1f), h = getHeight() * Math.min(zoom, 1f);
        canvas.drawRect((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2, pagePaint);
        if (configurator.onDrawListener != null) {
            configurator.onDrawListener.onLayerDrawn(canvas, w, h, currentPage);
        }
    }

    private void load(Configurator configurator) {
        this.configurator = configurator;
        pageCount = 0;
        try {
            // Loading runs synchronously on the caller's thread, so the listeners fire before
            // load() returns, while the library decodes in a background task.
            InputStream in = getContext().getAssets().open(configurator.assetName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            Matcher m = PAGE_OBJECT.matcher(out.toString("ISO-8859-1"));
            while (m.find()) {
                pageCount++;
            }
            if (pageCount == 0) {
                throw new IOException("No pages in " + configurator.assetName);
            }
        } catch (IOException | RuntimeException e) {
            pageCount = 0;
            if (configurator.onErrorListener != null) {
                configurator.onErrorListener.onError(e);
            }
            return;
        }
        currentPage = Math.max(0, Math.min(configurator.defaultPage, pageCount - 1));
        if (configurator.onLoadCompleteListener != null) {
            configurator.onLoadCompleteListener.loadComplete(pageCount);
        }
        if (configurator.onPageChangeListener != null) {
            configurator.onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
        invalidate();
    }

    public class Configurator {
        private final String assetName;
        private boolean enableSwipe = true;
        private boolean swipeHorizontal = false;
        private boolean enableDoubletap = true;
        private boolean annotationRendering = false;
        private int defaultPage = 0;
        private String password;
        private ScrollHandle scrollHandle;
        private OnDrawListener onDrawListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;
        private OnPageScrollListener onPageScrollListener;
        private OnErrorListener onErrorListener;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        /**
         * Stored but never read, so double-tap zoom never happens, unlike the library.
         */
        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.enableDoubletap = enableDoubletap;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onDraw(OnDrawListener onDrawListener) {
            this.onDrawListener = onDrawListener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener onPageScrollListener) {
            this.onPageScrollListener = onPageScrollListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        /**
         * Stored but never used to open the document, unlike the library, which passes it on to
         * decrypt protected files.
         */
        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        /**
         * Stored but never shown, while the library attaches the handle to the view.
         */
        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
