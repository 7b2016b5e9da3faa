package com.renratia.view;

import android.webkit.JavascriptInterface;

/**
 * What the page in a {@link TocaWebView} may call: TocaGrowTool.close() closes the view.
 */
public class WebViewJavascriptInterface {
    private final TocaWebView.OnJavascriptEventListener listener;

    public WebViewJavascriptInterface(TocaWebView.OnJavascriptEventListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void close() {
        listener.onJavascriptCloseEvent();
    }
}
