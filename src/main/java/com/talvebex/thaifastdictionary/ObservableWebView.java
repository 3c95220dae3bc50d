/*
 * Keeps one callback, which each set call replaces and a null clears, and calls it after WebView's
 * own scroll handling with the new and old scroll offsets.
 */
package com.talvebex.thaifastdictionary;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells a callback when its content scrolls.
 */
public class ObservableWebView extends WebView {
    private OnScrollChangedCallback onScrollChangedCallback;

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no callback set, scrolling only does what WebView does.
        if (onScrollChangedCallback != null)
            onScrollChangedCallback.onScroll(l, t, oldl, oldt);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }

    public interface OnScrollChangedCallback {
        void onScroll(int x, int y, int oldX, int oldY);
    }
}
