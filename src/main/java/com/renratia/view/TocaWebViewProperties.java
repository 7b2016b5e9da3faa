package com.renratia.view;

/**
 * What the game asks of a {@link TocaWebView}: the page, how links and closing are handled,
 * and the Unity method to call when the view is gone.
 */
public class TocaWebViewProperties {
    public String url;
    public boolean forwardNonHttpLinks;
    public String callbackDidDisappear;
    public boolean precheckServer;
    public boolean nativeCloseButton;
    public boolean appendHomeButtonParam;

    @Override
    public String toString() {
        return "TocaWebViewProperties{url=" + url
                + ", forwardNonHttpLinks=" + forwardNonHttpLinks
                + ", callbackDidDisappear=" + callbackDidDisappear
                + ", precheckServer=" + precheckServer
                + ", nativeCloseButton=" + nativeCloseButton
                + ", appendHomeButtonParam=" + appendHomeButtonParam + "}";
    }
}
