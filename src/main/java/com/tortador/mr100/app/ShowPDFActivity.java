/*
 * Shows one PDF bundled in the app's assets in a vertically scrolling PDFView from the barteksc
 * library; the intent's "content" extra chooses which one. The constructor builds the listeners so
 * they exist before onCreate loads the document. They only log drawing, loading, page changes and
 * scrolling, and print errors. onCreate maps the extra to an asset name and a title string, loads
 * the file and zooms in; the back row closes the screen.
 */
package com.tortador.mr100.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortador.mr100.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;

public class ShowPDFActivity extends Activity implements View.OnClickListener {

    private LinearLayout backLayout;
    private TextView titleText;
    private PDFView pdfView;
    private String contentType;
    private String pdfFileName;
    /**
     * Log tag shared by every listener.
     */
    private final String tag = "ShowPDFActivity";
    OnDrawListener onDrawListener;
    OnLoadCompleteListener onLoadListener;
    OnPageChangeListener onPageChangeListener;
    OnPageScrollListener onPageScrollListener;
    OnErrorListener onErrorListener;

    /**
     * The listeners are fields built here so loadPdf can pass them to the builder; each one
     * captures tag.
     */
    public ShowPDFActivity(){
        onDrawListener = new OnDrawListener() {
            @Override
            public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight,
                          int displayedPage) {
                com.tortador.mr100.util.Logger.info(tag, "onLayerDrawn canvas:" + canvas
                        + " pageWidth:" + pageWidth + " pageHeight:"
                        + pageHeight + " displayedPage:" + displayedPage);
            }
        };
        onLoadListener = new OnLoadCompleteListener() {
            @Override
            public void loadComplete(int nbPages) {
                com.tortador.mr100.util.Logger.info(tag, "loadComplete nbPages:" + nbPages);
            }
        };
        onPageChangeListener = new OnPageChangeListener() {
            @Override
            public void onPageChanged(int page, int pageCount) {
                com.tortador.mr100.util.Logger.info(tag, "onPageChanged page:" + page
                        + " pageCount:" + pageCount);
            }
        };
        onPageScrollListener = new OnPageScrollListener() {
            @Override
            public void onPageScrolled(int page, float positionOffset) {
                com.tortador.mr100.util.Logger.info(tag, "onPageScrolled page:" + page
                        + " positionOffset:" + positionOffset);
            }
        };
        onErrorListener = new OnErrorListener() {
            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showpdf);
        // The extra must be present since equals is called on it. The values "manual", "start_up",
        // "quick_use" and "prop_replace" each choose an asset file and a title.
        contentType = getIntent().getStringExtra("content");
        initViews();
        if(contentType.equals("manual")){
            pdfFileName = "HCAE10xx_online_instr_PROOF.pdf";
            titleText.setText(getResources().getString(R.string.product_manual));
        }else if(contentType.equals("start_up")){
            pdfFileName = "cme_start_up_slide_show.pdf";
            titleText.setText(getResources().getString(R.string.start_up));
        }else if(contentType.equals("quick_use")){
            pdfFileName = "quick_use.pdf";
            titleText.setText(getResources().getString(R.string.quick_start_guide));
        }else if(contentType.equals("prop_replace")){
            pdfFileName = "C-me-prop-replace.pdf";
            titleText.setText(getResources().getString(R.string.replace_the_blades));
        }
        loadPdf();
        // Zooms to 1.3 times after the load has been started.
        pdfView.zoomTo(1.3f);
    }

    private void initViews(){
        backLayout = (LinearLayout)findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);
        titleText = (TextView)findViewById(R.id.pdf_title);
        pdfView = (PDFView)findViewById(R.id.pdfView);

    }

    private void loadPdf(){
        // Vertical swipe, double-tap zoom, first page 0, no annotation rendering, no password and
        // no scroll handle. Every listener is attached before load() starts reading the asset.
        pdfView.fromAsset(pdfFileName)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .onDraw(onDrawListener)
                .onLoad(onLoadListener)
                .onPageChange(onPageChangeListener)
                .onPageScroll(onPageScrollListener)
                .onError(onErrorListener)
                .enableAnnotationRendering(false)
                .password(null)
                .scrollHandle(null)
                .load();
    }

    @Override
    public void onClick(View v) {
        // Compared by reference, since backLayout is the only view given this listener.
        if(v == backLayout){
            onBackPressed();
        }
    }
}
