package com.renratia.events

import android.content.Intent

/** Events posted on EventBus between the activities, the web views and the Unity player. */
object Events {
    class OnActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?)

    class OnLifecycleEvent(val event: LifecycleEvent) {
        enum class LifecycleEvent { PAUSE, RESUME, DESTROY }
    }

    class PauseUnityEvent

    class ResumeUnityEvent
}
