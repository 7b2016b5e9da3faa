/*
 * Reads scene and feature string sets from the "lifeserver" preferences of Unity's current
 * activity. Each set is returned as a JSON string through encodeToJson.
 */
package com.renratia.scene.migrator

import android.content.Context
import com.unity3d.player.UnityPlayer

object LegacySceneDataMigrator {
    fun getUnlockedFeatures(): String {
        val context = UnityPlayer.currentActivity
        val sharedPreferences = context.getSharedPreferences("lifeserver", Context.MODE_PRIVATE)
        // A missing key gives an empty list, so encodeToJson gets an empty list rather than null.
        val unlockedFeatures = sharedPreferences.getStringSet("com.renratia.ScenesResponse.content", setOf())?.toList() ?: emptyList()
        return encodeToJson(unlockedFeatures)
    }

    fun getUnlockedScenes(): String {
        val context = UnityPlayer.currentActivity
        val sharedPreferences = context.getSharedPreferences("lifeserver", Context.MODE_PRIVATE)
        val unlockedScenes = sharedPreferences.getStringSet("com.renratia.ScenesResponse.scenes", setOf())?.toList() ?: emptyList()
        return encodeToJson(unlockedScenes)
    }
}
