/*
 * Shows a web page layer over a host activity and reports its lifecycle, navigation and errors to
 * Unity through UnityMessenger. show inflates the layout, caches its child views, attaches it to
 * the container from getRootContainer, configures the WebView and loads the URL. destroy tears all
 * of it down on the UI thread. The nested WebViewClient lets pages load until the first one
 * finishes, then hands every later navigation to Unity; on load errors it swaps the WebView for an
 * error panel and reveals the close button.
 */
package com.renratia.nativewebview.views

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.renratia.utils.UnityMessenger
import com.renratia.nativewebview.R

class AndroidWebView {
    private class TocaWebChromeClient(private val logConsoleOutput: Boolean) : WebChromeClient() {
        private val CHROMETAG = TocaWebChromeClient::class.java.simpleName
        override fun onCloseWindow(window: WebView) {
            Log.d("WebChromeClient", "onCloseWindow()")
            super.onCloseWindow(window)
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            if (logConsoleOutput) {
                Log.d(CHROMETAG, "onConsoleMessage: L" + consoleMessage.lineNumber() + " " +
                        consoleMessage.messageLevel()
                            .name + ": " + consoleMessage.message() + " (" + consoleMessage.sourceId() + ")")
            }
            // Returning true marks the message as handled, so it is consumed here whether or not
            // logging is on.
            return true
        }
    }

    private class TocaWebViewClient(private val webView: AndroidWebView) : WebViewClient() {
        private val LOGTAG = TocaWebViewClient::class.java.simpleName
        /**
         * Set by the first onPageFinished and never reset, so it splits navigation into the
         * initial load and everything after it.
         */
        private var mDidFinishLoading = false
        fun getWebView(): AndroidWebView {
            return webView
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            Log.d(LOGTAG, "finished loading url: $url")
            mDidFinishLoading = true
        }

        @Suppress("DEPRECATION")
        @Deprecated( "Use onReceivedError(WebView, WebResourceRequest, WebResourceError) instead")
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)

            // Always add the close button in case of an error
            webView.addCloseButton()
            Log.d("Error", description.toString())

            // Handle various errors (domain does not exist, no internet, etc.)
            if (errorCode == ERROR_HOST_LOOKUP) {
                if (description != null) {
                    if (description.contains("net::ERR_NAME_NOT_RESOLVED")) {
                        val errorMessage = webView.mContext.resources.getString(R.string.host_not_found)
                        webView.showErrorView(errorMessage)
                    } else if (description.contains("net::ERR_INTERNET_DISCONNECTED")) {
                        val errorMessage = webView
                            .mContext
                            .resources
                            .getString(R.string.no_internet_connection)
                        webView.showErrorView(errorMessage)
                    }
                }
            } else {
                // Catch-all case for errors we don't handle explicitly
                val errorMessage = webView
                    .mContext
                    .resources
                    .getString(R.string.unknown_error) + description
                webView.showErrorView(errorMessage)
            }

            // Note any errors to the parent Unity view controller
            UnityMessenger.sendMessage("WebViewController", "WebViewHadError", description)
        }

        @Deprecated("Use shouldOverrideUrlLoading(WebView, WebResourceRequest) instead")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Example: the initial URL and any redirects before it finishes load normally, because
            // false lets the WebView proceed; once onPageFinished has fired, a link tap returns
            // true, which cancels the load, and Unity receives the URL as "UrlNavigation".
            if (!mDidFinishLoading) {
                // Until the first page has finished loading, let all pages load in the web view.
                Log.d(LOGTAG, "allowing URL loading because we haven't finished loading the initial page")
                return false
            }
            Log.d(LOGTAG, "preventing $url from loading in webview and sending it back to Unity")
            UnityMessenger.sendMessage("WebViewController", "UrlNavigation", url)
            return true
        }
    }
    /**
     * View references cached by show from the inflated layout; destroy nulls the WebView,
     * container and close button.
     */
    private var mWebView: WebView? = null
    private var mWebViewRootContainer: ViewGroup? = null
    private var mCloseButton: ImageButton? = null
    private var mErrorView: LinearLayout? = null
    private var mErrorMessage: TextView? = null
    /**
     * Set in show; destroy and the error handler read it, so neither may run before show.
     */
    private lateinit var mContext: Activity
    private lateinit var mProperties: WebViewProperties
    private fun configureWebView() {
        val client = TocaWebViewClient(this)
        val javascriptInterface = WebViewJavascriptInterface()
        if (mWebView == null) {
            return
        }
        mWebView!!.settings.databaseEnabled = true
        mWebView!!.settings.domStorageEnabled = true
        mWebView!!.settings.javaScriptEnabled = true
        mWebView!!.settings.setSupportMultipleWindows(false)
        mWebView!!.settings.loadWithOverviewMode = true
        mWebView!!.settings.useWideViewPort = true
        mWebView!!.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true)
        CookieManager.getInstance().setAcceptCookie(true)
        // The same interface instance is registered under both names, so scripts using either name
        // reach one shared object.
        mWebView!!.addJavascriptInterface(javascriptInterface, WebViewJavascriptInterface.INTERFACE_NAME)
        mWebView!!.addJavascriptInterface(javascriptInterface, WebViewJavascriptInterface.GROWTOOL_INTERFACE_NAME)
        mWebView!!.webViewClient = client
        // Passing true turns console logging on for every page.
        mWebView!!.webChromeClient = TocaWebChromeClient(true)
    }

    /**
     * Nothing here switches back to the WebView, so the panel stays until destroy.
     */
    private fun showErrorView(msg: String) {
        mErrorMessage?.text = msg
        mWebView?.visibility = View.GONE
        mErrorView?.visibility = View.VISIBLE
    }

    /**
     * Acts only while the button is hidden, so repeated calls (one per load error) keep the first
     * listener; after destroy the button is null and this does nothing.
     */
    fun addCloseButton() {
        if (mCloseButton?.visibility == View.GONE) {
            mCloseButton?.setOnClickListener { destroy() }
            mCloseButton?.visibility = View.VISIBLE
        }
    }

    fun destroy() {
        // When the activity is already going away, nothing is torn down and Unity is not told the
        // view disappeared.
        if (mContext.isFinishing || mContext.isDestroyed) {
            return
        }

        // runOnUiThread runs the block at once on the UI thread and otherwise posts it, so from
        // another thread the message below can be sent before the teardown runs.
        mContext.runOnUiThread {
            mWebView?.let {
                // Detach from parent before destroying
                (it.parent as? ViewGroup)?.removeView(it)

                it.stopLoading()
                it.settings.javaScriptEnabled = false
                it.clearHistory()
                it.clearCache(true)
                it.loadUrl("about:blank")
                it.removeAllViews()
                it.destroy()
            }
            mWebView = null

            // Removes the inflated layout from the activity's container, undoing the addView in
            // show.
            mWebViewRootContainer?.removeAllViews()
            (mWebViewRootContainer?.parent as? ViewGroup)?.removeView(mWebViewRootContainer)
            mWebViewRootContainer = null

            mCloseButton = null
        }
        UnityMessenger.sendMessage("WebViewController", "WebViewDidDisappear", "ok")
    }

    fun show(context: Activity, properties: WebViewProperties) {
        mProperties = properties
        mContext = context
        val webViewLayout = LayoutInflater.from(context).inflate(R.layout.android_web_view, null) as ViewGroup
        mWebViewRootContainer = webViewLayout
        mCloseButton = webViewLayout.findViewById(R.id.web_view_close)
        mWebView = webViewLayout.findViewById(R.id.web_view)
        mErrorView = webViewLayout.findViewById(R.id.error_view)
        mErrorMessage = webViewLayout.findViewById(R.id.error_message)
        // Both start hidden; the close button appears only through addCloseButton, here when
        // nativeHomeButton is set or later on an error.
        mCloseButton?.visibility = View.GONE
        mErrorView?.visibility = View.GONE
        if (mProperties.nativeHomeButton) {
            addCloseButton()
        }
        getRootContainer(mContext).addView(webViewLayout)
        // Runs after attaching but before loadUrl, so the client, settings and JavaScript
        // interfaces are in place for the first page.
        configureWebView()
        mWebView?.loadUrl(mProperties.url)
        // Sent right after loading starts, not when the page finishes.
        UnityMessenger.sendMessage("WebViewController", "WebViewDidAppear", "ok")
    }
}
