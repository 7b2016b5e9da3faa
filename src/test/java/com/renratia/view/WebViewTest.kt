/*
 * Robolectric tests open two in-app web views inside a live game activity and judge each by what
 * it leaves behind: views found by id, EventBus registration, toasts and messages logged under the
 * Unity tag. The first two tests open a TocaWebView on a temporary local page. After each way of
 * closing it, they check that the view is gone, unregistered and has resumed Unity. The third test
 * opens the plugin's web view, sends actions through its JavaScript bridge and forces load errors
 * to check the text shown. The helpers idle the main looper after each step, so queued work
 * finishes before the asserts run.
 */
package com.renratia.view

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import com.renratia.R
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.nativewebview.views.WebViewPlugin
import com.renratia.nativewebview.views.WebViewProperties
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale
import com.renratia.nativewebview.R as NativeR
import com.renratia.nativewebview.views.WebViewJavascriptInterface as NativeInterface

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    /**
     * setup() drives the activity through create, start and resume, so views can attach to a live
     * window; the first test later pauses, stops and destroys it through this same controller.
     */
    private val controller = Robolectric.buildActivity(RenraTiaGameActivity::class.java).setup()
    private val activity = controller.get().also {
        // Granted before any view opens, because opening can read the network state, as the
        // offline test relies on.
        shadowOf(it.application).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE)
    }
    /**
     * A real file URL, so the web view loads a local page whose button calls TocaGrowTool.close,
     * the same bridge method one closing path calls directly.
     */
    private val page = File.createTempFile("page", ".html").apply {
        writeText("<html><body><button onclick=\"TocaGrowTool.close()\">Close</button></body></html>")
        deleteOnExit()
    }.toURI().toString()

    /**
     * Runs every task queued on the main looper, so posted work such as detaching the view is done
     * before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Messages logged under the Unity tag, in the order they were logged; tests read last() as the
     * newest thing Unity was told.
     */
    private fun unity() = ShadowLog.getLogsForTag("Unity").map { it.msg }

    /**
     * precheckServer stays false unless a caller passes true, so only those calls ask for the
     * connection check.
     */
    private fun show(precheckServer: Boolean = false): TocaWebView {
        val view = TocaWebView()
        view.show(activity, TocaWebViewProperties().apply {
            url = page; callbackDidDisappear = "OnWebViewGone"; nativeCloseButton = true
            appendHomeButtonParam = true; this.precheckServer = precheckServer
        }, FrameLayout(activity))
        idle()
        return view
    }

    /**
     * A close counts as finished only when the web view is out of the hierarchy, the view has left
     * EventBus and Unity's newest log is resume.
     */
    private fun assertClosed(view: TocaWebView) {
        idle()
        assertNull(activity.findViewById(R.id.tocawebview_webview))
        assertFalse(EventBus.getDefault().isRegistered(view))
        assertEquals("resume", unity().last())
    }

    @Test
    fun tocaWebViewOpensAndClosesEachWay() {
        val locale = Locale.getDefault()
        val byButton = show(precheckServer = true)
        val webView = activity.findViewById<WebView>(R.id.tocawebview_webview)
        // The home-button flag and the default locale are appended as query parameters: for en_US
        // the URL ends in ?showHomeButton=true&lang=en-US, and a locale with no country would end
        // in "lang=en-".
        assertEquals("$page?showHomeButton=true&lang=${locale.language}-${locale.country}", shadowOf(webView).lastLoadedUrl)
        assertEquals("pause", unity().last())

        activity.findViewById<View>(R.id.tocawebview_close).performClick()
        assertClosed(byButton)

        val byBack = show()
        // Back closes the web view instead of finishing the activity, which the isFinishing check
        // confirms.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertClosed(byBack)
        assertFalse(activity.isFinishing)

        val byPage = show()
        (shadowOf(activity.findViewById<WebView>(R.id.tocawebview_webview)).getJavascriptInterface("TocaGrowTool") as WebViewJavascriptInterface).close()
        assertClosed(byPage)

        val byError = show()
        val failing = activity.findViewById<WebView>(R.id.tocawebview_webview)
        @Suppress("DEPRECATION")
        shadowOf(failing).webViewClient.onReceivedError(failing, WebViewClient.ERROR_HOST_LOOKUP, "offline", shadowOf(failing).lastLoadedUrl)
        assertEquals(activity.getString(R.string.web_cant_load_url), ShadowToast.getTextOfLatestToast())
        assertClosed(byError)

        val byDestroy = show()
        // Must come last, since the destroyed activity can host no further view.
        controller.pause().stop().destroy()
        assertClosed(byDestroy)
    }

    @Test
    fun tocaWebViewWithoutConnectionToastsAndCallsBack() {
        // With no active network the device looks offline, so opening with the precheck gives up
        // before any web view is attached.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val view = show(precheckServer = true)
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
        assertEquals("UnitySendMessage TocaGrowTool.OnWebViewGone(ok)", unity().last())
        assertNull(activity.findViewById(R.id.tocawebview_webview))
        assertFalse(EventBus.getDefault().isRegistered(view))
    }

    @Test
    fun nativeWebViewOpensSavesPreferencesShowsErrorsAndCloses() {
        val plugin = WebViewPlugin()
        plugin.openWebView(activity, WebViewProperties.Builder(page).build())
        idle()
        val webView = activity.findViewById<WebView>(NativeR.id.web_view)
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.findViewById<View>(NativeR.id.web_view_close).visibility)

        val bridge = shadowOf(webView).getJavascriptInterface("WebViewLibrary") as NativeInterface
        // Saved preferences merge by key: the second action replaces level and keeps music,
        // leaving {"music":false,"level":3}.
        bridge.handleAction("""{"save_to_preferences":{"music":false,"level":2}}""")
        bridge.handleAction("""{"save_to_preferences":{"level":3}}""")
        assertEquals("""{"music":false,"level":3}""", JSONObject(bridge.getPreferences()).toString())
        assertEquals("UnitySendMessage WebViewController.WebViewAction({\"save_to_preferences\":{\"level\":3}})", unity().last())
        // Neither an empty action nor plain "close" changes the stored preferences, though close
        // is still passed on to Unity.
        bridge.handleAction("")
        bridge.handleAction("close")
        assertEquals("UnitySendMessage WebViewController.WebViewAction(close)", unity().last())
        assertEquals("""{"music":false,"level":3}""", JSONObject(bridge.getPreferences()).toString())

        val client = shadowOf(webView).webViewClient
        val message = activity.findViewById<TextView>(NativeR.id.error_message)
        // Feeds one error to the client and returns the text the error view then shows.
        @Suppress("DEPRECATION") fun error(code: Int, description: String): String {
            client.onReceivedError(webView, code, description, page)
            return message.text.toString()
        }
        // One host-lookup code gives two messages, chosen by the description:
        // ERR_INTERNET_DISCONNECTED reads as no connection, other descriptions read as host not
        // found. Any other code shows the unknown-error text with the description appended.
        assertEquals(activity.getString(NativeR.string.host_not_found), error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"))
        assertEquals(activity.getString(NativeR.string.no_internet_connection), error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED"))
        assertEquals(activity.getString(NativeR.string.unknown_error) + "timeout", error(WebViewClient.ERROR_TIMEOUT, "timeout"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(NativeR.id.error_view).visibility)
        assertEquals(View.GONE, webView.visibility)

        plugin.closeWebView()
        idle()
        assertNull(activity.findViewById(NativeR.id.web_view))
        assertEquals("UnitySendMessage WebViewController.WebViewDidDisappear(ok)", unity().last())
    }
}
