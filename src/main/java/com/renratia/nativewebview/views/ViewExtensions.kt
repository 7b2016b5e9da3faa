/*
 * Finds the view group that holds the first leaf view under the activity's content view, where
 * AndroidWebView attaches its layout.
 */
package com.renratia.nativewebview.views

import android.app.Activity
import android.view.View
import android.view.ViewGroup

fun getLeafView(view: View) : View? {
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            val potentialMatch = getLeafView(view.getChildAt(i))
            if (potentialMatch != null) {
                return potentialMatch
            }
        }
        return null
    }

    return view
}

fun getRootContainer(activity: Activity) : ViewGroup {
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    // Throws if the content view has no non-group descendant.
    return getLeafView(content)!!.parent as ViewGroup
}
