// Stand-in for android-pdf-viewer's com.github.barteksc.pdfviewer.listener.OnPageScrollListener.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageScrollListener {
    void onPageScrolled(int page, float positionOffset);
}
