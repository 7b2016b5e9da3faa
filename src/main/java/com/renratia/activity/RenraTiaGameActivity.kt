/*
 * Hosts the Unity game and links it to the rest of the app through the default EventBus. It posts
 * its pause, resume and destroy steps and every activity result as events. It pauses or resumes
 * the Unity player when another part posts PauseUnityEvent or ResumeUnityEvent. It registers on
 * the bus in onCreate and unregisters in onDestroy, so those subscriptions only fire while it
 * lives.
 */
package com.renratia.activity

import android.content.Intent
import android.os.Bundle
import com.renratia.Logging
import com.renratia.events.Events
import com.renratia.events.Events.OnLifecycleEvent.LifecycleEvent
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The activity that hosts the Unity game. It tells the native parts about its lifecycle and
 * activity results, and lets a native view take the back button while it is shown.
 */
class RenraTiaGameActivity : UnityPlayerActivity() {
    companion object {
        val TAG: String = RenraTiaGameActivity::class.java.simpleName
        /**
         * Intent extra key; in StartupTest a true value under it leaves the preferences unmigrated
         * and still starts this activity.
         */
        const val ARGS_SKIP_INIT = "skip_init"
    }

    interface BackButtonListener {
        fun onBackButtonPressed(): Boolean
    }

    private var backButtonListener: BackButtonListener? = null

    fun setBackButtonListener(listener: BackButtonListener?) {
        backButtonListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logging.log(TAG, "onCreate()")
        UnityPlayer.currentActivity = this
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().post(Events.OnLifecycleEvent(LifecycleEvent.PAUSE))
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().post(Events.OnLifecycleEvent(LifecycleEvent.RESUME))
    }

    override fun onDestroy() {
        // DESTROY is posted before unregistering and before super.onDestroy(), so subscribers hear
        // it while this activity still exists.
        EventBus.getDefault().post(Events.OnLifecycleEvent(LifecycleEvent.DESTROY))
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Only a listener that answers true takes the press; a null listener or a false answer
        // falls through to the default handling.
        if (backButtonListener?.onBackButtonPressed() == true) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // StartupTest shows WorldNativeBridge receives this event and then leaves the bus.
        EventBus.getDefault().post(Events.OnActivityResultEvent(requestCode, resultCode, data))
    }

    @Subscribe
    fun onPauseUnity(event: Events.PauseUnityEvent) {
        mUnityPlayer.pause()
    }

    @Subscribe
    fun onResumeUnity(event: Events.ResumeUnityEvent) {
        mUnityPlayer.resume()
    }
}
