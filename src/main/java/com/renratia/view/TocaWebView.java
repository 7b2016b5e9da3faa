/*
 * Shows a web page in a native WebView laid over the game's root view and pauses Unity for as long
 * as the page stays open. show stores the properties, can check connectivity first, registers for
 * lifecycle events and the back button, posts a Unity pause event and then builds and loads the
 * WebView on the UI thread. TocaWebViewClient and the JavaScript bridge decide which navigations,
 * page-load errors and close requests end the session. Each exit path (close button, back button,
 * JavaScript close, custom link, load error, activity destroy) goes through destroy, which
 * unregisters, removes the views, destroys the WebView and posts a resume event.
 */
package com.renratia.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 *
 * <code>TocaWebView</code> Can be used to open a URL in a native webview,
 * briefly halting execution of Unity. The WebView will be
 * closed automatically by user action (back button click)
 * 
 */

public class TocaWebView implements RenraTiaGameActivity.BackButtonListener {
    private static final String TAG = TocaWebView.class.getSimpleName();

    /**
     * Listener for events of a WebView
     *
     */
    public interface TocaWebViewListener {
        /**
         * Called when a WebView is closed.
         */
        void onWebViewClose();
    }

    /**
     * Implemented inline in show and handed to WebViewJavascriptInterface; its only implementation
     * calls destroy, so a page-side close request ends the session like the close button does.
     */
    public interface OnJavascriptEventListener {
        /**
         * The webview should close
         */
        void onJavascriptCloseEvent();
    }

    /**
     * Set by show and cleared on the UI thread inside destroy; the null checks in destroy and
     * onWebViewError treat null as "already torn down".
     */
    private Activity mContext;
    /**
     * Assigned on the UI thread in show and removed from the activity root container in destroy.
     */
    private ViewGroup mWebViewRootContainer;
    private View mSurfaceCurtain;
    private ImageButton mCloseButton;
    private WebView mWebView;
    private TocaWebViewListener listener;

    /**
     * Set at the start of show and read later by the client callbacks and toastFailAndAbort, so
     * none of them may run before show has been called.
     */
    private TocaWebViewProperties mProps;

    /**
     * Decides which navigations leave the WebView and which load failures close it.
     */
    private class TocaWebViewClient extends WebViewClient {
        /**
         * The URL after appendParams; only failures on exactly this string close the view, so
         * errors on images, scripts or frames are just logged.
         */
        private String originalUrl;

        public TocaWebViewClient (String origUrl) {
            originalUrl = origUrl;
        }

        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request ) {
            Logging.log(TAG, "shouldOverrideUrlLoading for "+request.getUrl().toString()+". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
            // Any URL whose lowercase form does not start with "http" (for example a custom app
            // scheme) is sent to Unity and the WebView is closed; http and https links fall
            // through to the default handling.
            if ((mProps.forwardNonHttpLinks == true) && (!request.getUrl().toString().toLowerCase().startsWith("http"))) {
                UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", request.getUrl().toString());
                destroy();
                return true;
            }
            // The default WebViewClient returns false, which lets the WebView load the link
            // itself.
            Boolean override = super.shouldOverrideUrlLoading(view,request);
            Logging.log(TAG, "Should Override Url Loading => " + override.toString());
            return override;
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logging.log(TAG, "shouldOverrideUrlLoading for "+url+". tags.shouldForwardInternalHrfs() -> " + mProps.forwardNonHttpLinks);
            if ((mProps.forwardNonHttpLinks == true) && (url != null) && (!url.toLowerCase().startsWith("http"))) {
                UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", url);
                destroy();
                return true;
            }
            Boolean override = super.shouldOverrideUrlLoading(view, url);
            Logging.log(TAG, "Should Override Url Loading => " + override.toString());
            return override;
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
            Logging.log(TAG, "onReceivedError: " + error.toString());

            // Only these network and URL errors can end the session, and only when they hit the
            // main page; any other code goes to the default handler.
            switch (error.getErrorCode()) {
                case ERROR_HOST_LOOKUP:
                case ERROR_CONNECT:
                case ERROR_TIMEOUT:
                case ERROR_FAILED_SSL_HANDSHAKE:
                case ERROR_FILE_NOT_FOUND:
                case ERROR_IO:
                case ERROR_UNKNOWN:
                case ERROR_BAD_URL:
                    // If the base/original content fails to render, then its a failure.
                    if (request.getUrl().toString().equals(originalUrl)) {
                        onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", request.getUrl().toString(), error.getDescription(), error.getErrorCode()));
                    } else {
                        Logging.log(TAG, "onReceivedError for "+request.getUrl().toString()+" will be ignored (original: "+originalUrl+")");
                    }
                    break;

                default:
                    super.onReceivedError(view, request, error);
                    break;
            }
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            Logging.log(TAG, "onReceivedError(view, "+errorCode+", '"+description+"', "+failingUrl+")");
            switch (errorCode) {
                case ERROR_HOST_LOOKUP:
                case ERROR_CONNECT:
                case ERROR_TIMEOUT:
                case ERROR_FAILED_SSL_HANDSHAKE:

                case ERROR_UNKNOWN:
                case ERROR_BAD_URL:
                case ERROR_IO:
                case ERROR_FILE_NOT_FOUND:

                    // If the base/original content fails to render, then its a failure.
                    if (failingUrl.equals(originalUrl)) {
                        onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", failingUrl, description, errorCode));
                    } else {
                        Logging.log(TAG, "onReceivedError for "+failingUrl+" will be ignored (original: "+originalUrl+")");
                    }
                    break;

                default:
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    break;
            }
        }

        @Override
        public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Logging.log(TAG, String.format("onReceivedHttpError for url: %s, error: %s", request.getUrl().toString(), errorResponse.getStatusCode()));
            
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
            Logging.log(TAG, "onReceivedSslError(view, handler, " + error.getPrimaryError() + ")");

            String primaryErrorDescription;
            // The label is used only in the log line below; it does not affect whether loading
            // continues.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    primaryErrorDescription = "SSL Not Yet Valid";
                    break;
                case SslError.SSL_EXPIRED:
                    primaryErrorDescription = "SSL Expired";
                    break;
                case SslError.SSL_IDMISMATCH:
                    primaryErrorDescription = "SSL ID Mismatch";
                    break;
                case SslError.SSL_UNTRUSTED:
                    primaryErrorDescription = "SSL Untrusted";
                    break;
                case SslError.SSL_DATE_INVALID:
                    primaryErrorDescription = "SSL Date Invalid";
                    break;
                case SslError.SSL_INVALID:
                    primaryErrorDescription = "SSL Invalid";
                    break;
                case SslError.SSL_MAX_ERROR:
                    primaryErrorDescription = "SSL Max Error";
                    break;
                default:
                    primaryErrorDescription = "Unknown SSL Error";
                    break;
            }

            Logging.log(TAG, String.format("onReceivedSslError for url: %s. Primary error: %s (%s). Cert issued by: %s, issued to: %s",
                    error.getUrl(), primaryErrorDescription, error.getPrimaryError(), error.getCertificate().getIssuedBy().toString(), error.getCertificate().getIssuedTo().toString()));

            // Substring match anywhere in the URL: a matching URL continues loading through
            // proceed, and every other SSL error goes to the default handler, which cancels the
            // load.
            if (error.getUrl().indexOf("cloudfront.net/") > -1) {
                Logging.log(TAG, "Ignoring SSL error for cloudfront resource.");
                handler.proceed();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }
    }

    /**
     * Forwards console errors and warnings to the app log when verbose is on; every other callback
     * keeps its default behaviour.
     */
    private class TocaWebChromeClient extends WebChromeClient {
        private final String CHROMETAG = TocaWebChromeClient.class.getSimpleName();
        /**
         * Taken from Logging.isDebuggingEnabled in show, so console output is silent unless app
         * debugging is on.
         */
        private boolean chatty = false;

        public TocaWebChromeClient(boolean verbose) {
            chatty = verbose;
        }

        @Override
        public void onCloseWindow(WebView window) {
            Logging.log(CHROMETAG, "onCloseWindow()");
            super.onCloseWindow(window);
        }
        
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Messages at log, debug and tip level are dropped even when chatty is true.
            if ((chatty)
                && (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                    || consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING)) {
                Logging.log(TAG, "onConsoleMessage: "
                                + "L"+consoleMessage.lineNumber()+" "
                                + consoleMessage.messageLevel().name()+": "+consoleMessage.message()
                                + "("+consoleMessage.sourceId()+")");
            }
            return super.onConsoleMessage(consoleMessage);
        }
    }
    
    /**
     * Used only when show aborts before anything is registered or shown, so it tells Unity that
     * the view has disappeared without tearing anything down.
     */
    private void toastFailAndAbort(Activity c, String reason) {
        TocaToast.getInstance().toastMessage(
                                            c,
                                            reason,
                                            TocaToast.ToastIcon.FAIL,
                                            Toast.LENGTH_SHORT
                                          );
        // Sends "ok" as the argument even on failure; the callback method name comes from the
        // properties.
        UnityMessenger.sendMessage("TocaGrowTool", mProps.callbackDidDisappear, "ok"); 
    }

    /**
     * Must be given a non-null props object because it is dereferenced at once. The UI work is
     * posted with runOnUiThread, so this method can return before the WebView exists.
     */
    public void show(final Activity c, TocaWebViewProperties props, final ViewGroup root) {
        Logging.log(TAG, "TocaWebView.show with properties: " + props.toString());
        mContext = c;
        mProps = props;

        // Aggressively deal with the case when the internet is not connected (immediate return)
        if (mProps.precheckServer) {
            if (!hasConnection(c)) {
                toastFailAndAbort(c, c.getString(R.string.no_internet_connection));
                return;
            }
            
            if (!pingServer(mProps.url)) {
                toastFailAndAbort(c, c.getString(R.string.web_cant_load_url));
                return;
            }
        }

        // Register to be notified of lifecycle events
        EventBus.getDefault().register(this);

        // Register to be notified on backbutton
        if (c instanceof RenraTiaGameActivity) {
            ((RenraTiaGameActivity)c).setBackButtonListener(this);
        }

        // Pause Unity while the WebView is shown
        pauseUnity();

        // Builds and configures the views on the UI thread; runOnUiThread runs it at once if show
        // is already on that thread, otherwise it is queued.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With a non-null root, LayoutInflater attaches the inflated layout to root and
                // returns root, not the layout's own top view.
                mWebViewRootContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.tocawebview_layout, root);
                mSurfaceCurtain = mWebViewRootContainer.findViewById(R.id.tocawebview_surface_curtain);
                mCloseButton = mWebViewRootContainer.findViewById(R.id.tocawebview_close);

                // When nativeCloseButton is false the button is hidden and closing depends on the
                // back button, the page's JavaScript bridge or a load error.
                if (mProps.nativeCloseButton) {
                    mCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            destroy();
                        }
                    });
                } else {
                    mCloseButton.setVisibility(View.GONE);
                }
                
                // Remote debugging of web content is switched on only for debuggable builds
                // running API 19 or higher.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Logging.log(TAG, "Setting Webview Debugging Enabled: true");
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                mWebView = mWebViewRootContainer.findViewById(R.id.tocawebview_webview);
                // Passing true also clears disk files, so every show starts without cached
                // resources.
                mWebView.clearCache(true);
                mWebView.getSettings().setDatabaseEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setSupportMultipleWindows(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logging.log(TAG, "Allowing mixed content for WebView");
                    // Lets an https page load http subresources without them being blocked;
                    // available from API 21.
                    mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); // allow http nested in https content
                    mWebView.getSettings().setAllowContentAccess(true);
                }
                // Exposes the bridge object to page scripts under the name "TocaGrowTool"; its
                // close event runs destroy.
                mWebView.addJavascriptInterface(new WebViewJavascriptInterface(new OnJavascriptEventListener() {
                    @Override
                    public void onJavascriptCloseEvent() {
                        Logging.log(TAG, "onjavascriptCloseEvent()");
                        destroy();
                    }
                }), "TocaGrowTool");
                // Built from the same arguments as the loaded URL below, so originalUrl matches
                // the main page's URL string.
                mWebView.setWebViewClient(new TocaWebViewClient(appendParams(mProps.url, true, mProps.appendHomeButtonParam)));
                mWebView.setWebChromeClient(new TocaWebChromeClient(Logging.isDebuggingEnabled()));

                ViewGroup viewContainer = ViewUtil.getRootContainer(mContext);
                viewContainer.addView(mWebViewRootContainer);

                // Any further views added to the root container while the WebView is shown are removed again.
                viewContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    // Setting this listener replaces any listener the root container had; destroy
                    // sets it to null and does not restore a previous one.
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        ViewUtil.getRootContainer(mContext).removeView(child);
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });

                // Example: with the default locale set to English and the US, a URL whose query is
                // "x=1" becomes "x=1&showHomeButton=true&lang=en-US"; existing showHomeButton or
                // lang parameters are kept as they are.
                String webViewUrl = appendParams(mProps.url, true, mProps.appendHomeButtonParam);
                Logging.log(TAG, "WebView loading url: "+webViewUrl);
                mWebView.loadUrl(webViewUrl);

                // Third-party cookies are a per-WebView setting from API 21, while setAcceptCookie
                // below applies to the whole app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
                }
                CookieManager.getInstance().setAcceptCookie(true);
            }
        });

        Logging.log(TAG, "WebView root container added.");
        
    }
    
    /**
     * Returns whether this device is online or not
     */
    private Boolean hasConnection(Context context) {
        // Without ACCESS_NETWORK_STATE the device is reported offline, so a precheck then always
        // aborts with the no-connection toast.
        if(context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            NetworkInfo networkinfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return (networkinfo != null) && (networkinfo.isConnectedOrConnecting());
        } else {
            return false;
        }
    }

    private boolean pingServer(String url) {
        return true; // Optimistic
    }
    
    /**
     * Adds showHomeButton first and lang second; a parameter already present in the query is never
     * overwritten or duplicated.
     */
    private String appendParams(String uri, boolean appendLang, boolean addShowHomeButton) {
        Logging.log(TAG, "appendParams("+uri+", "+appendLang+", "+addShowHomeButton+")");
        
        String uriWithParams = uri;
        try {
            if (appendLang || addShowHomeButton) {
                Uri u = Uri.parse(uri);

                if (addShowHomeButton && u.getQueryParameter("showHomeButton") == null) {
                    Logging.log(TAG, "appendParams => adding showHomeButton parameter");
                    u = u.buildUpon().appendQueryParameter("showHomeButton", "true").build();
                }
                
                if (appendLang && u.getQueryParameter("lang") == null) {
                    Logging.log(TAG, "appendParams => adding lang parameter");
                    u = u.buildUpon()
                         .appendQueryParameter("lang", String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()))
                         .build();
                }
                
                uriWithParams = u.toString();
                Logging.log(TAG, "appendParams => returning: '"+uriWithParams+"'");
            }
        } catch (Exception e) {
            Logging.log(TAG, "appendParams => Exception while adding params to webview URI: " + e.getMessage());
        }
        return uriWithParams;
    }

    /**
     * Only one listener is held; a later call replaces the earlier one, and it is notified from
     * destroy.
     */
    public void setWebViewListener(TocaWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * Reached from many paths, including twice in a row, so each step checks its own state:
     * unregistering is guarded by isRegistered and the UI removal by mContext.
     */
    private void destroy() {
        Logging.log(TAG, "destroy() -> Resuming unity and killing webview");

        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(null);
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (mContext != null) {
            // Unregister from backbutton clicks
            if (mContext instanceof RenraTiaGameActivity) {
                ((RenraTiaGameActivity)mContext).setBackButtonListener(null);
            }

            // Captured in a local because mWebView is set to null below, usually before the posted
            // runnable gets to run.
            final WebView webView = mWebView;
            mContext.runOnUiThread(() -> {
                if (mContext != null) {
                    Logging.log(TAG, "destroy() -> Removing view!");
                    ViewGroup viewContainer = ViewUtil.getRootContainer(mContext);
                    if (viewContainer != null) {
                        viewContainer.setOnHierarchyChangeListener(null);
                        viewContainer.removeView(mWebViewRootContainer);
                        viewContainer.requestLayout();
                    } else {
                        Logging.log(TAG, "Failed to get root container, can't remove root container.");
                    }
                    if (webView != null) {
                        webView.stopLoading();
                        webView.destroy();
                    }
                    mWebViewRootContainer = null;
                    // Clearing mContext makes a later destroy skip the unregister and view-removal
                    // steps entirely.
                    mContext = null;
                }
                // Posted from inside the runnable so the resume event follows the view removal on
                // the UI thread.
                resumeUnity();
            });
        }

        mWebView = null;
        mSurfaceCurtain = null;
        mCloseButton = null;

        // Called on the caller's thread, possibly before the views have actually left the screen.
        if (listener != null) {
            listener.onWebViewClose();
        }

        resumeUnity();
    }

    private void pauseUnity() {
        EventBus.getDefault().post(new Events.PauseUnityEvent());
    }

    private void resumeUnity() {
        EventBus.getDefault().post(new Events.ResumeUnityEvent());
    }

    /**
     * The toast text is always the generic can't-load string; the detailed reason only goes to the
     * log.
     */
    private void onWebViewError(String reason) {
        Logging.log(TAG, String.format("WebView received error: %s. Dismissing webview dialog.", reason));
        if (mContext != null) {
            TocaToast.getInstance().toastMessage(
                                                mContext,
                                                mContext.getString(R.string.web_cant_load_url),
                                                TocaToast.ToastIcon.NONE,
                                                Toast.LENGTH_LONG
                                                );
        }
        destroy();
    }

    @Override
    public boolean onBackButtonPressed() {
        Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from Activity. ENABLE IMMERSIVE GO!!!!"); 

        destroy();

        return true;
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onLifecycleEvent(Events.OnLifecycleEvent lifeCycleEvent) {
        Logging.log(TAG, String.format("onLifecycleEvent(%s)", lifeCycleEvent.getEvent()));
        switch (lifeCycleEvent.getEvent()) {
            case PAUSE:
                Logging.log(TAG, "onLifecycleEvent(PAUSE)");
                break;

            case RESUME:
                Logging.log(TAG, "onLifecycleEvent(RESUME)");
                break;

            case DESTROY:
                Logging.log(TAG, "onLifecycleEvent(DESTROY)");
                destroy();
                break;
        }
    }
}
