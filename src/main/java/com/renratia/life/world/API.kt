/*
 * Keeps one private SharedPreferences file as a cache for the platform, the hashed device id and
 * the account token, and uses it when talking to the life server over HTTP. A token is looked up
 * in the prefs first, then through WorldNativeBridge, and only then created with a POST to
 * /accounts; a new token is stored in both places. registerInCloud gets its token from
 * requestToken, posts the product registration with a Bearer header, and on a 401 forces a new
 * token and may retry once. isLifeServerReachable is a quick probe that opens a socket before any
 * request.
 */
package com.renratia.life.world

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.util.Log
import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.utils.ResourceUtil
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.experimental.runBlocking
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.BasicResponseHandler
import org.apache.http.impl.client.DefaultHttpClient
import org.json.JSONObject

/**
 * Convenience functions for checking for the presence of an account and
 * token storage.
 */

const val TAG = "com.renratia.life.API"
const val LIFE_SERVER_PREFS = "lifeserver"
const val LIFE_SERVER_TOKEN_KEY = "lifeserver_token"
const val LIFE_SERVER_WORLDVERSION_KEY = "com.renratia.world.version"
/**
 * This is a resource name, not a prefs key: getLifeBaseUrl looks it up through ResourceUtil, while
 * the other keys here name entries in the LIFE_SERVER_PREFS file.
 */
const val LIFE_SERVER_URL_KEY = "lifeserver_url"
const val LIFE_SERVER_ACCOUNTID_KEY = "lifeserver_accountid"
const val LIFE_SERVER_HAS_REGISTERED = "lifeserver_hasregistered_on_server"
const val LIFE_SERVER_DEVICEID = "lifeserver_device"

const val PREFS_PLATFORM_KEY = "life_platform"

/**
 * Every cached value in this file goes through this one prefs file, so all the keys above share
 * one namespace.
 */
fun getLifePrefs(context: Context): SharedPreferences {
    return context.getSharedPreferences(LIFE_SERVER_PREFS, Context.MODE_PRIVATE)
}

fun getLifeBaseUrl(context: Context): String {
    return ResourceUtil.getResourceString(context, LIFE_SERVER_URL_KEY)
}

/**
 * Determine current platform, cache it and return it.
 */
fun getCurrentPlatform(context: Context): TocaConfiguration.Platform {
    // The empty default means nothing is cached; a stored name that matches no enum constant makes
    // valueOf throw, is logged, and falls through so the entry is recomputed and overwritten.
    val storedPlatform = getLifePrefs(context).getString(PREFS_PLATFORM_KEY, "")
    if (storedPlatform.isNotEmpty()) {
        try {
            return TocaConfiguration.Platform.valueOf(storedPlatform)
        } catch (e: Exception) {
            log(TAG, "Failed to parse platform")
        }
    }

    // This runs only on a cache miss or a bad entry; commit writes synchronously, so the next call
    // takes the cached branch.
    TocaConfiguration.init(context)
    val p = TocaConfiguration.platform
    getLifePrefs(context).edit().putString(PREFS_PLATFORM_KEY, p.toString()).commit()
    return p
}

/**
 * Returns true if there is an active network connection and a socket to the
 * life server host on port 80 can be opened within 1.5 seconds.
 *
 * Use this method when determining whether to try a network request or not.
 */
fun isLifeServerReachable(context: Context): Boolean {
    try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no active network, which counts as unreachable.
        val net: NetworkInfo? = cm.activeNetworkInfo
        if (net == null) {
            return false
        }
        if (!net.isConnectedOrConnecting) {
            return false
        }
        val url = URL(getLifeBaseUrl(context))
        val sock = Socket()
        val sockAddr = InetSocketAddress(url.host, 80)
        sock.connect(sockAddr, 1500)
        sock.close()
    } catch (e: Exception) {
        Log.i(TAG, "Super die")
        return false
    }
    return true
}

/**
 * Generate an obscured device id (SHA1 of the Android id) from an Android
 * context and cache it in the life prefs.
 */
fun obscureDeviceId(context: Context) : String {
    // A cached value is returned as it is, so the hash is computed only once for each prefs file.
    if (getLifePrefs(context).getString(LIFE_SERVER_DEVICEID, "").isNotEmpty()) {
        return getLifePrefs(context).getString(LIFE_SERVER_DEVICEID, "")
    }

    val rawId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    val digest: MessageDigest = MessageDigest.getInstance("SHA1")
    digest.reset()
    digest.update(rawId.toByteArray())
    val hash = digest.digest()
    var hexString = ""
    for (abyte in hash) {
        // Each byte is masked to 0..255 and offset by 256, so toString always yields three hex
        // digits, and dropping the first leaves a zero-padded pair: byte 0x0A gives 266, then
        // "10a", then "0a". SHA1's 20 bytes give 40 characters.
        hexString += Integer.toString((abyte.toInt() and 255) + 256, 16).substring(1)
    }
    getLifePrefs(context).edit().putString(LIFE_SERVER_DEVICEID, hexString).apply()
    return hexString
}

/**
 * Returns the cached token, or one from another app, or a new account token; forceRefresh skips
 * both caches and always creates an account. A failure returns an empty string, but exceptions
 * from execute reach the caller.
 */
fun requestToken(context: Context, forceRefresh: Boolean = false) : String {
    log(TAG, "requestToken(context, ${forceRefresh})")
    if (!forceRefresh) {
        log(TAG, "requestToken() -> Looking for token in private storage")
        if (getLifePrefs(context).getString(LIFE_SERVER_TOKEN_KEY, "").isNotEmpty()) {
            return getLifePrefs(context).getString(LIFE_SERVER_TOKEN_KEY, "")
        }

        log(TAG, "requestToken() -> Looking for token in other life apps")
        val ctxToken = WorldNativeBridge.getTokenWithContext(context)
        if (ctxToken.isNotEmpty()) {
            // The token is copied into this app's prefs so that the next call returns from the
            // first check.
            getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, ctxToken).commit()
            return ctxToken
        }
    }

    val url = getLifeBaseUrl(context) + "/accounts"

    log(TAG, "requestToken() -> No token found, creating new account at $url.")

    // The body has a fixed name, an empty password and email, and the hashed device id;
    // obscureDeviceId also caches that id.
    val requestData = """{ "name": "Default", "password": "", "email": "",
                """.trimMargin() + " \"deviceId\": \"${obscureDeviceId(context)}\" }"

    val post = HttpPost(url)
    val params = StringEntity(requestData, "UTF-8")
    params.setContentType("application/json")
    post.entity = params

    val client = DefaultHttpClient()
    val response = client.execute(post)

    var token = ""

    when {
        response == null -> {
            log(TAG, "Null response when requesting token from server.")
        }
        response.statusLine.statusCode == 200 -> {
            log(TAG, "Ok response from server. Will handle token.")
            try {
                val json = JSONObject(BasicResponseHandler().handleResponse(response))
                // If "token" is missing or not a string, the get or the cast throws, is caught,
                // and token stays empty.
                token = json.get("token") as String
            } catch (e: Exception) {
                log(TAG, "An exception was thrown when token was fetched: ${e.message}")
            }
        }
        else -> {
            log(TAG, "Unexpected response code when fetching token. " +
                    "Status code: ${response.statusLine.statusCode} " +
                    "(${response.statusLine.reasonPhrase})")
        }
    }

    // Only a non-empty token is stored, so a failed refresh leaves the earlier cached token in
    // place.
    if (token.isNotEmpty()) {
        log(TAG, "Storing token in private prefs.")
        getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, token).apply()
        WorldNativeBridge.setTokenWithContext(token, context)
    }

    return token
}

/**
 * Register the product with the life server using the account token.
 * On a 401 the token is refreshed and, if retryOnUnauthorized is set,
 * the registration is tried once more.
 */
fun registerInCloud(context: Context, bundleId: String =  context.packageName, retryOnUnauthorized: Boolean = false): Boolean {
    log(TAG, "registerInCloud(context, $bundleId, $retryOnUnauthorized)")
    val url = getLifeBaseUrl(context) + "/products/standalone"
    val requestData = """{ "applicationId": "com.renratia.tocalifeworld",
                """.trimMargin() + " \"productId\": \"$bundleId\", \"store\": \"toca\"}"

    // An exception thrown inside requestToken here is outside the try below, so it reaches the
    // caller instead of returning false.
    val authToken = runBlocking { requestToken(context) }
    val hasToken = authToken.isNotEmpty()
    if (!hasToken) {
        Logging.log(TAG, "Failed to login to service. Have no token, aborting request.")
        return false
    }
    val post = HttpPost(url)
    post.addHeader("Authorization", "Bearer $authToken")
    log(TAG, "Using Authorization header: Bearer <token>")

    val entity = StringEntity(requestData, "UTF-8")
    entity.setContentType("application/json")
    post.entity = entity

    try {
        Logging.log(TAG, "Executing request.")
        val response = DefaultHttpClient().execute(post)
        Logging.log(TAG, "Request executed. Response: ${response?.statusLine}")
        if (response == null) {
            log(TAG, "Null HTTP response!?")
            return false
        }

        when (response.statusLine.statusCode) {
            200 -> {
                log(TAG, "200 from server, all is good")
                // The registration flag is only written in this file, never read.
                getLifePrefs(context)
                        .edit()
                        .putBoolean(LIFE_SERVER_HAS_REGISTERED, true)
                        .apply()
                return true
            }
            401 -> {
                // A new token is forced before the retry decision, so later calls use it even when
                // no retry happens. The retry passes false, which limits a call to two attempts.
                runBlocking {
                    requestToken(context, true)
                }
                log(TAG, "Unauthorized at ${getLifeBaseUrl(context)}. " +
                        "Will update token...")
                return if (retryOnUnauthorized) {
                    registerInCloud(context, bundleId, false)
                } else {
                    false
                }
            }
            else -> {
                // BasicResponseHandler throws for status codes of 300 and above, so for those the
                // catch below returns false; a code such as 201 has its body logged.
                log(TAG, "Server returned ${response.statusLine.statusCode}: " +
                        BasicResponseHandler().handleResponse(response))
                return false
            }
        }
    } catch (ex: Exception) {
        // Every exception raised during the request ends as a false result.
        Logging.log(TAG, "ex: " + ex.message)
        Logging.logErrorWithException(TAG, "Exception thrown while registering with IAP server", ex)
        return false
    }

}
