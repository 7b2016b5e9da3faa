package com.renratia.utils

import com.unity3d.player.UnityPlayer

/** Sends a message to a game object in the Unity game. */
object UnityMessenger {
    @JvmStatic
    fun sendMessage(gameObject: String, method: String, message: String?) {
        UnityPlayer.UnitySendMessage(gameObject, method, message ?: "")
    }
}
