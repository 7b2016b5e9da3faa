/*
 * Declares the single callback AnalyticsTool fires when its start-up flow ends.
 */
package com.renratia.activity.tasks

interface AnalyticsResultListener {
    fun onComplete()
}
