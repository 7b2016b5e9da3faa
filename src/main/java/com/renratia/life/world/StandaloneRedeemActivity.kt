/*
 * Shows a looping loader and a custom-font label while the app is checked for the current
 * platform, then closes. onCreate picks a path from TocaConfiguration.platform on a CommonPool
 * coroutine: GooglePlay runs a license check and registers only when allowed, Kindle registers
 * straight away, and any other platform finishes at once. Registration first requests a token,
 * then registers the package in the cloud, and records a successful registration as a flag in the
 * life preferences. A denied license, an unknown platform, either registration outcome and any
 * exception in registration all end in setResultAndFinish.
 */
package com.renratia.life.world

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.plugins.jarfilereader.R
import com.renratia.utils.ViewUtil
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.runBlocking
import kotterknife.bindView

// Validates the standalone Life World (license check and server registration)
// and reports the outcome to the caller through setResult.
class StandaloneRedeemActivity : Activity() {

    companion object {
        val TAG = "StandaloneRedeemActivity"
        val IS_VALIDATED_ON_SERVER = "is_validated_on_server"
    }

    /**
     * bindView looks the view up by id on first access, so these fields work only after
     * setContentView has run in onCreate.
     */
    val textView : TextView by bindView(R.id.redeem_text)
    val loader : ImageView by bindView(R.id.redeem_loading_indicator)

    private fun loadFont() {
        log(TAG, "loadFont()")
        try {
            // A missing or unreadable font file throws a RuntimeException that is caught below,
            // leaving the label in its default typeface.
            val font: Typeface = Typeface.createFromAsset(assets, "fonts/vag_rounded_bold.ttf")
            textView.setTypeface(font)
            // The flags are OR-ed onto the paint's current flags, so flags already set stay on.
            textView.getPaint().setFlags(textView.getPaint().getFlags() or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG)
            textView.getPaint().setAntiAlias(true)
        } catch (e: RuntimeException) {
            Logging.logErrorWithException(TAG, "Failed to load custom font", e)
        }

    }

    private fun registerAsync() {
        async(CommonPool) {
            try {
                log(TAG, "Calling requestToken")
                // runBlocking holds the pool thread until the call returns, so the token request
                // always completes before registration starts.
                val requestTokenResult: String = runBlocking {
                    requestToken(this@StandaloneRedeemActivity)
                }
                // An empty token string counts as a failed request.
                if (requestTokenResult.length > 0) {
                    log(TAG, "Calling registerInCloud with " + packageName)
                    val success: Boolean = runBlocking {
                        registerInCloud(this@StandaloneRedeemActivity, packageName, true)
                    }
                    if (success) {
                        // store the registration in shared preferences
                        val prefs = getLifePrefs(this@StandaloneRedeemActivity)

                        // apply writes the flag to disk in the background, so it does not delay
                        // the finish below.
                        prefs.edit().putBoolean(LIFE_SERVER_HAS_REGISTERED, true).apply()
                    }

                    setResultAndFinish(success)
                } else {
                    log(TAG, "Failed to request token....")
                    setResultAndFinish(false)
                }
            } catch (e: Exception) {
                log(TAG, "Ouch, something just died: ${e.message}")
                setResultAndFinish(false)
            }
            // Logged after success, failure and caught exceptions alike, since the catch does not
            // rethrow.
            log(TAG, "Done executing async http requests.")
        }
    }


    internal fun setResultAndFinish(status : Boolean) {
        log(TAG, "setResultAndFinish($status)")
        val returnedIntent: Intent = Intent()
        returnedIntent.putExtra("status", "ok")
        setResult(200, returnedIntent)
        finish()
    }

    private fun validateGooglePlay() {
        log(TAG, "validateGooglePlay()")

        WorldLicenseListener(this).checkLicense { allowed: Boolean ->
            log(TAG, "licensecheck returns with: $allowed")
            // Only an allowed license goes on to registration; a denial finishes without any
            // network registration.
            if (allowed) {
                registerAsync()
            } else {
                setResultAndFinish(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        log(TAG, "onCreate()")
        super.onCreate(savedInstanceState)
        TocaConfiguration.init(this)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setContentView(R.layout.activity_standalone_redeem)

        loadFont()

        // The cast below needs this drawable to be a frame animation, otherwise onCreate throws a
        // ClassCastException.
        loader.setBackgroundResource(R.drawable.redeem_loader_animation)
        val frameAnimation : AnimationDrawable = loader.background as AnimationDrawable
        frameAnimation.start()

        // The platform check runs on a background thread, so the network work it starts never runs
        // on the UI thread.
        async(CommonPool) {
            val platform = TocaConfiguration.platform
            when (platform) {
                TocaConfiguration.Platform.GooglePlay -> {
                    log(TAG, "Will validate google play")
                    validateGooglePlay()
                }
                TocaConfiguration.Platform.Kindle -> {
                    log(TAG, "Will register async")
                    registerAsync()
                }
                else -> {
                    log(TAG, "Unknown platform, will just abort")
                    setResultAndFinish(false)
                }
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        log(TAG, "onDestroy()")
    }

    override fun onPause() {
        super.onPause()
        log(TAG, "onPause()")
    }

    override fun onResume() {
        super.onResume()
        log(TAG, "onResume()")
        // Immersive mode is set again on every resume, not only once at creation.
        ViewUtil.enableImmersive(this)
    }


}
