package com.renratia.activity.tasks

/** The outcome that a start-up fragment hands to its activity. */
sealed class FragmentResult

class AnalyticsComplete : FragmentResult()

class Error(val msg: String) : FragmentResult()

interface OnFragmentResultListener {
    fun onFragmentComplete(result: FragmentResult)
}
