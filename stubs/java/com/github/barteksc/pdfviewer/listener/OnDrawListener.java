// Stand-in for android-pdf-viewer's com.github.barteksc.pdfviewer.listener.OnDrawListener.
package com.github.barteksc.pdfviewer.listener;

public interface OnDrawListener {
    void onLayerDrawn(android.graphics.Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
