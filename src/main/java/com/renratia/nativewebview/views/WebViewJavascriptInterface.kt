/*
 * Bridge object that page scripts call through the names AndroidWebView registers. handleAction
 * forwards non-empty strings to Unity as "WebViewAction". When the string is a JSON object with a
 * save_to_preferences object, that object is merged into a JSON dictionary kept Base64-encoded in
 * the app's package-named shared preferences. getPreferences returns that dictionary decoded, and
 * the activity is read from UnityPlayer.currentActivity on each access.
 */
package com.renratia.nativewebview.views

import android.content.Context
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import com.renratia.utils.UnityMessenger
import com.unity3d.player.UnityPlayer
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

class WebViewJavascriptInterface : Serializable {



    private fun eventAction(data: String){
        if (data.isNotEmpty()) {
            UnityMessenger.sendMessage("WebViewController", "WebViewAction", data)
        }
        // Runs even for empty data, which then fails JSON parsing and returns without saving.
        saveWebClientPreferences(data)
    }

    private val activity: Context
        get() = UnityPlayer.currentActivity

    /**
     * Decoded stored dictionary, or an empty string when nothing has been saved.
     */
    private val webClientPreferences: String
        get() {
            val prefs = activity.getSharedPreferences(
                activity.packageName,
                Context.MODE_PRIVATE
            )
            val serverPreferences = prefs.getString(WebClientPreferencesKey, "")
            return if (!serverPreferences.isNullOrEmpty()) {
                String(Base64.decode(serverPreferences, Base64.DEFAULT))
            } else {
                ""
            }
        }

    private fun saveWebClientPreferences(data: String?){
        // Null input or text that is not a JSON object ends the call here.
        val jsonData = try { data?.let { JSONObject(it) } } catch (err: JSONException) { null } ?: return
        // True when the key is absent or holds JSON null.
        if (!jsonData.isNull("save_to_preferences")) {
            try {
                var newServerPreferences = webClientPreferences
                // json objects to combine will be stored in an array
                jsonData.let {
                    val objectsToCombine = ArrayList<JSONObject>()
                    if (newServerPreferences.isNotEmpty()) {
                        objectsToCombine.add(JSONObject(newServerPreferences))
                    }
                    // Throws JSONException, caught below, when the value is not an object, and
                    // nothing is saved then.
                    objectsToCombine.add(it.getJSONObject("save_to_preferences"))
                    // combine the json objects stored in the array together
                    val mergedCombinedObjects = JSONObject()
                    // Stored keys are copied first and new ones second, so new values win.
                    // Example: stored {"a":1,"b":2} plus {"b":3} gives {"a":1,"b":3}; the merge is
                    // shallow, so a nested object is replaced whole.
                    for (combineObject in objectsToCombine) {
                        for (key in combineObject.keys()) {
                            mergedCombinedObjects.put(key, combineObject[key])
                        }
                    }
                    newServerPreferences = mergedCombinedObjects.toString()
                }

                // The getter reverses this encoding.
                val serverPreferences = Base64.encode(
                    newServerPreferences.toByteArray(),
                    Base64.DEFAULT
                ).toString(charset("UTF-8"))
                val savePreferences = activity.getSharedPreferences(
                    activity.packageName, Context.MODE_PRIVATE
                )
                val editor = savePreferences.edit()
                editor.putString(WebClientPreferencesKey, serverPreferences)
                editor.apply()
            }catch (err: JSONException){
                Log.d("save to prefs","Invalid JSON format for server preferences. Expected type: json dictionary", err)
            }
        }
    }


    @JavascriptInterface
    fun getPreferences(): String {
        Log.d("getPreferences", "JavascriptInterface.getPreferences()")
        return this.webClientPreferences
    }


    @JavascriptInterface
    fun handleAction(actionData: String) {
        Log.d("handleAction", "JavascriptInterface.handleAction($actionData)")
        eventAction(actionData)
    }

    @JavascriptInterface
    fun homeButtonIsAvailable(data: String) {
        Log.d("homeButtonIsAvailable", "JavascriptInterface.homeButtonIsAvailable($data)")
    }

    @JavascriptInterface
    fun isNativeAvailable(): String? {
        Log.d("isNativeAvailable", "JavascriptInterface.isNativeAvailable()")
        // Returns the string "true", not a boolean.
        return "true"
    }

    companion object {
        const val INTERFACE_NAME = "WebViewLibrary"
        /**
         * Both are JavaScript global names bound to one shared instance.
         */
        const val GROWTOOL_INTERFACE_NAME = "TocaGrowTool"
        private const val WebClientPreferencesKey = "NativeWebClientPreferences"
    }
}
