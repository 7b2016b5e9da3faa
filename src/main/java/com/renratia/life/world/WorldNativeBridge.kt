/*
 * Connects the Unity player to other installed apps that expose a content provider whose authority
 * contains LifeContentProvider. It queries their /redeem, /register and /token paths, and can
 * launch an activity whose name ends in StandaloneRedeemActivity. Each entry point takes
 * UnityPlayer.currentActivity or a given Context and rescans the installed packages' provider
 * lists, so results depend on what is installed at the moment of the call. getTokenWithContext
 * prefers the stored preference and otherwise asks providers from signature-matching packages;
 * setTokenWithContext writes the preference first and then pushes the token and device value to
 * those providers. launchStandaloneApp registers this object on EventBus, and onActivityResult
 * unregisters it.
 */
package com.renratia.life.world

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri

import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.events.Events
import com.unity3d.player.UnityPlayer

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.runBlocking

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

object WorldNativeBridge {
    val TAG: String = WorldNativeBridge::class.java.simpleName

    /**
     * Suffix matched against provider authorities in every lookup below; appStatus also builds
     * URIs from it as "<bundleId>.LifeContentProvider".
     */
    val CONTENT_PROVIDER_NAME = "LifeContentProvider"

    // Returns the register result of the first matching provider that answers, false otherwise
    private fun contentProviderRedeem(bundleId: String): Boolean {
        log(TAG, "contentProviderRedeem($bundleId)")

        val unityPlayer = UnityPlayer.currentActivity
        val packageManager = unityPlayer.packageManager
        val packages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)

        // Packages that declare no providers have a null providers array and are dropped here, so
        // the loop only sees real arrays.
        val providers = packages.mapNotNull { it.providers }

        providers.forEach {
            // Uses substring matching, so bundleId "com.a" matches the authority
            // "com.a.LifeContentProvider" but also any longer authority that contains that text.
            val matchingProviders = it.filterIndexed { _, providerInfo ->
                providerInfo.authority != null && providerInfo.authority.contains("$bundleId.$CONTENT_PROVIDER_NAME")
            }

            matchingProviders.forEach {
                try {
                    log(TAG, "Found a content provider (${it.authority}. Will launch silent redeem flow.")

                    val ret = unityPlayer.contentResolver.query(Uri.parse("content://${it.authority}/register"), null, null, null, null)

                    // Returns from the whole function on the first provider whose query does not
                    // throw, even when that provider answers false. A provider that throws is
                    // skipped and the next candidate is tried.
                    return getBooleanValue(ret, false)
                }
                catch (e: Exception) {

                }
            }
        }

        // No matching provider answered the register request
        return false
    }

    /**
     * Reads column 0 of the first row as an int: 1 gives true, while 0 or 2 give false. A null or
     * empty cursor yields the given default. The cursor is closed whenever it is non-null.
     */
    private fun getBooleanValue(cursor: Cursor?, default: Boolean): Boolean {
        if (cursor == null) {
            return default
        }

        var isGood = default

        if (cursor.moveToFirst()) {
            isGood = cursor.getInt(0) == 1
        }

        cursor.close()
        return isGood
    }

    // Only apps signed with this app's certificate are trusted with the user's token
    private fun isTrustedApp(context: Context, packageName: String): Boolean =
        context.packageManager.checkSignatures(context.packageName, packageName) == PackageManager.SIGNATURE_MATCH

    /**
     * Same first-row, first-column pattern as getBooleanValue, but for strings. An empty cursor
     * returns the default, and callers here pass "" so that "no answer" and "empty answer" look
     * the same.
     */
    private fun getStringValue(cursor: Cursor?, default: String): String {
        if (cursor == null) {
            return default
        }

        var value = default

        if (cursor.moveToFirst()) {
            value = cursor.getString(0)
        }

        cursor.close()
        return value
    }

    private fun launchStandaloneApp(bundleid: String) {
        log(TAG, "launchStandaloneApp($bundleid)")

        val unityPlayer = UnityPlayer.currentActivity
        // getPackageInfo throws NameNotFoundException when bundleid is not installed, and nothing
        // in this function catches it, so the exception reaches the caller of launchRedeem.
        val info = unityPlayer.packageManager.getPackageInfo(bundleid, PackageManager.GET_ACTIVITIES)

        val activities: Array<ActivityInfo> = info.activities ?: arrayOf()
        // Matches on the class-name suffix only, so the first activity of any package path ending
        // in StandaloneRedeemActivity is chosen. If none matches, nothing is launched and no
        // subscriber is registered.
        val redeemActivity: ActivityInfo? = activities.firstOrNull { ai -> ai.name.endsWith("StandaloneRedeemActivity") }

        redeemActivity?.let {
            // Start Activity for result
            log(TAG, "launchStandaloneApp() -> Found activity, will launch start intent.")

            val name = ComponentName(it.applicationInfo.packageName, it.name)
            // The action, category and explicit component are combined, so the intent targets that
            // one activity rather than the package's default launcher.
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                component = name
            }

            // Registration must happen before the activity starts so the result event can reach
            // onActivityResult. The isRegistered check matters because EventBus throws when the
            // same subscriber is registered twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }

            log(TAG, "launchStandaloneApp -> Will start activity from pid: ${android.os.Process.myPid()}")

            // Request code 100 is the only request code this object uses, but onActivityResult
            // does not filter on it; it unregisters on any OnActivityResultEvent it receives.
            unityPlayer.startActivityForResult(intent, 100)
        }
    }

    @Subscribe
    fun onActivityResult(event: Events.OnActivityResultEvent) {
        log(TAG, "Received result from activity: Requestcode: ${event.requestCode}, Resultcode: ${event.resultCode}")

        // Unregistering here pairs with the registration in launchStandaloneApp, so each
        // launch-and-result cycle leaves the object unsubscribed again.
        EventBus.getDefault().unregister(this)
    }

    fun launchRedeem(bundleId: String) {
        log(TAG, "launchRedeem($bundleId)")

        launchStandaloneApp(bundleId)
    }

    /* Invokes a silent redeem for every installed app whose provider reports a simple redeem */
    fun redeemAllSimpleRedeems() {
        // Runs in two passes: first it collects the authorities whose /redeem answer is exactly
        // "simple", then it queries /register on each of them. For example, with providers
        // answering "simple" and "none", only the first is registered.
        log(TAG, "redeemAllSimpleRedeems()")

        val unityPlayer = UnityPlayer.currentActivity
        val simpleRedeemAuthorities = mutableListOf<String>()

        // Check for currently installed simple redeems here
        unityPlayer.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
                .mapNotNull { it.providers }.forEach {

            // This filter accepts any authority containing ".LifeContentProvider" from any
            // package, with no signature check, unlike the token methods.
            it.filterIndexed { index, providerInfo ->
                providerInfo.authority != null && providerInfo.authority.contains(".${CONTENT_PROVIDER_NAME}")
            }.forEach {

                try {
                    var logMessage = "redeemAllSimpleRedeems() -> Found a content provider (${it.authority}. "
                    logMessage += "Will launch silent redeem flow."

                    log(TAG, logMessage)

                    val ret = unityPlayer.contentResolver.query(Uri.parse("content://${it.authority}/redeem"), null, null, null, null)
                    // A missing row, a null cursor or an empty string all become "", which falls
                    // into the else branch and is only logged.
                    val status = getStringValue(ret, "")

                    when (status) {
                        "simple" -> {
                            // Add to list
                            simpleRedeemAuthorities.add(it.authority)
                        }

                        else -> {
                            logMessage = "redeemAllSimpleRedeems() -> Cannot simple redeem ${it.authority}. "
                            logMessage += "Redeem status: $status"

                            log(TAG, logMessage)
                        }
                    }
                }
                catch (e: Exception) {

                }
            }
        }

        log(TAG, "redeemAllSimpleRedeems() -> Found installed and redeemable apps: $simpleRedeemAuthorities")

        // Invoke redeem silently for the apps found above
        unityPlayer.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
                .mapNotNull { it.providers }.forEach {

            // The package list is fetched again, and providers are selected by exact membership in
            // the authorities collected in the first pass. An authority that appears in several
            // packages is therefore queried once per occurrence.
            it.filterIndexed { index, providerInfo ->
                providerInfo != null && simpleRedeemAuthorities.contains(providerInfo.authority)
            }.forEach {
                try {
                    log(TAG, "redeemAllSimpleRedeems() -> Will silently redeem: ${it.authority}.")

                    val ret = unityPlayer.contentResolver.query(Uri.parse("content://${it.authority}/register"), null, null, null, null)
                    // The result is only logged; this function returns nothing, so callers cannot
                    // tell which registrations succeeded.
                    val isGood = getBooleanValue(ret, false)

                    log(TAG, "redeemAllSimpleRedeems() -> Is good? $isGood")
                }
                catch (e: Exception) {

                }
            }
        }
    }

    fun simpleRedeem(bundleId: String) : Boolean {
        log(TAG, "simpleRedeem($bundleId)")
        return contentProviderRedeem(bundleId)
    }

    // Check list of bundleids for info on app and redeem status
    // We expect input to be an array of bundleids as json string
    // We return a json string with dictionary of bundleids and redeem status
    fun appStatus(bundleIds: String): String {
        log(TAG, "appStatus($bundleIds)")

        // Stays "{}" on empty input, when no listed app is installed, or when any exception
        // reaches the outer catch, such as malformed JSON or a non-string element failing the
        // cast.
        var bundleValues = "{}"

        try {
            if (bundleIds.isEmpty()) {
                return bundleValues
            }

            val array = JSONArray(bundleIds)
            val bundleList: MutableList<String> = mutableListOf()

            // For an empty array the range is 0..-1, which is empty, so bundleList stays empty and
            // the function later returns "{}".
            for (i in 0..(array.length() - 1)) {
                bundleList.add(array.get(i) as String)
            }

            val unityPlayer = UnityPlayer.currentActivity

            val packages = unityPlayer.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                                         .filter { bundleList.contains(it.packageName) }

            val installedPackages = packages.map { it.packageName }

            log(TAG, "appStatus() -> found ${installedPackages.size} installed apps")

            if (installedPackages.isEmpty()) {
                return bundleValues
            }

            val redeemStatusByBundleId = installedPackages.map { bundleid ->
                var redeemStatus = ""

                try {
                    // The authority is assumed to be exactly "<bundleid>.LifeContentProvider",
                    // unlike the contains-matching used elsewhere. A failing query maps that id to
                    // "" instead of dropping it.
                    val ret = unityPlayer.contentResolver.query(Uri.parse("content://$bundleid.${CONTENT_PROVIDER_NAME}/redeem"), null, null, null, null)
                    redeemStatus = getStringValue(ret, "")

                    bundleid to redeemStatus
                }
                catch (e: Exception) {
                    bundleid to ""
                }
            }.toMap()

            // Example: for input ["a.b","c.d"] where only a.b is installed and answers "simple",
            // the result is {"a.b":"simple"}.
            bundleValues = JSONObject(redeemStatusByBundleId).toString()
        }
        catch (e: Exception) {
            Logging.logErrorWithException(TAG, "Exception thrown when getting app status for $bundleIds. Ex: ${e.message}", e)
        }

        return bundleValues
    }

    fun getToken(): String {
        val context = UnityPlayer.currentActivity
        return getTokenWithContext(context)
    }

    fun getTokenWithContext(context: Context = UnityPlayer.currentActivity): String {
        log(TAG, "getToken()")

        // Use the locally stored token if there is one
        val token: String = getLifePrefs(context).getString(LIFE_SERVER_TOKEN_KEY, "")

        // A non-empty stored token short-circuits the lookup, so providers are consulted only
        // while the preference is empty.
        if (token.isNotEmpty()) {
            return token
        }

        // Check for propagated token
        try {
            // PROVIDER: fetch content from token
            val providerPackages = context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
                                          .mapNotNull { it.providers }

            val propagatedTokenList = providerPackages.map { infos ->
                log(TAG, "Will check providerinfos for legit contentprovider..")

                var propagatedToken = ""

                try {
                    // Within each package only the first matching provider from a
                    // signature-matching package is asked. If none matches, first throws and the
                    // inner catch turns that package's result into "".
                    val providerInfo = infos.first { it != null && it.authority?.contains(CONTENT_PROVIDER_NAME) == true && isTrustedApp(context, it.packageName) }

                    log(TAG, "Fetching token from ${providerInfo.authority}")

                    val cursor = context.contentResolver.query(Uri.parse("content://${providerInfo.authority}/token"), null, null, null, null)
                    propagatedToken = getStringValue(cursor, "")
                }
                catch (e: Exception) {
                }

                propagatedToken
            }

            // Picks the first non-empty token in installed-package order. If every entry is empty,
            // first throws NoSuchElementException, the outer catch logs it, and the function
            // returns "".
            val firstValidToken = propagatedTokenList.first { it.isNotEmpty() }

            return firstValidToken
        }
        catch (e: Exception) {
            log(TAG, "getToken() -> Failed to get propagated token.")
        }

        // No token exist..
        return ""
    }

    fun setToken(token: String) {
        log(TAG, "setToken()")

        val context = UnityPlayer.currentActivity

        setTokenWithContext(token, context)
    }

    fun setTokenWithContext(token: String, context: Context) {
        log(TAG, "setToken()")

        // Get device id from apps
        val deviceId = if (token == "") "" else obscureDeviceId(context)

        // Save token to preferences
        getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, token).apply()

        // Update token and deviceid in all the apps
        val providerPackages = context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
                                      .mapNotNull { it.providers }

        providerPackages.forEach {

            // Provider selection mirrors getTokenWithContext: the authority must contain
            // LifeContentProvider and the owning package must pass the checkSignatures match.
            it.filterIndexed { index, providerInfoResult ->
                return@filterIndexed providerInfoResult.authority?.contains(CONTENT_PROVIDER_NAME) == true &&
                        isTrustedApp(context, providerInfoResult.packageName)
            }.forEach {

                try {
                    log(TAG, "Propagating token and deviceid to provider " +
                            "Auth: ${it.authority}, Name: ${it.name}, Package: ${it.packageName}")

                    // 1) Set token via content resolver / provider
                    val values = ContentValues(1)
                    values.put("token", token)

                    // The token update comes before the device update; if the token update throws,
                    // the device update for that provider is skipped, the failure is logged, and
                    // the loop moves on to the next provider.
                    context.contentResolver.update(Uri.parse("content://${it.authority}/token"), values, "", arrayOf())

                    // 2) Set obfuscated device id
                    val deviceidValues = ContentValues(1)
                    deviceidValues.put("device", deviceId)

                    context.contentResolver.update(Uri.parse("content://${it.authority}/device"), deviceidValues, "", arrayOf())
                }
                catch (e: Exception) {
                    Logging.logError(TAG, "Failed to update token or deviceid for provider with authority: ${it.authority}, name: ${it.name}, package: ${it.packageName}: ${e.message}")
                }
            }
        }
    }

    fun getDeviceId(): String {
        val context = UnityPlayer.currentActivity
        return obscureDeviceId(context)
    }

    fun register() {
        val platform = TocaConfiguration.platform

        // Any other platform value returns immediately, without reading preferences or starting
        // work.
        if (platform != TocaConfiguration.Platform.GooglePlay && platform != TocaConfiguration.Platform.Kindle) {
            // Only valid platform to do that on is google play or kindle
            return
        }

        // Skip if this app has already registered on the server
        val context = UnityPlayer.currentActivity
        // Only this flag prevents repeat registration; this function reads it but does not write
        // it.
        val hasRegistered = getLifePrefs(context).getBoolean(LIFE_SERVER_HAS_REGISTERED, false)

        if (hasRegistered) {
            log(TAG, "App has already registered on server, will not register on server again")
            return
        }

        // The work runs on CommonPool rather than the caller's thread. runBlocking suspends inside
        // that worker until requestToken finishes, and the resulting token must be non-empty
        // before registerInCloud is called.
        async(CommonPool) {
            val token = runBlocking { requestToken(context) }

            if (token.isEmpty()) {
                var failedToRegisterMessage = "register() -> Cannot register, failed to get valid token. "
                failedToRegisterMessage += "Token was empty."

                Logging.logWarning(TAG, failedToRegisterMessage)
                return@async
            }

            var messageToRegister = "register() -> Registering Standalone "
            messageToRegister += "${context.packageName} on Life api"

            log(TAG, messageToRegister)
            // Registers under this app's own package name; the result is only logged and is not
            // stored.
            val registeredWithLifeServer = registerInCloud(context, context.packageName, true)

            log(TAG, "register() -> Using science to measure the success rate on API registration -> $registeredWithLifeServer")
        }
    }
}
