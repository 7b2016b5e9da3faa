// Stand-in for Google Play services' Task: the outcome of a Firebase call, told to the listeners
// on the looper of the thread that adds them (at once where that thread has none).
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }
fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(e: Exception) }
fun interface OnCanceledListener { fun onCanceled() }

class Task<T> private constructor(val result: T?, val exception: Exception?, val isCanceled: Boolean) {
    val isSuccessful: Boolean get() = exception == null && !isCanceled

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = tell { listener.onComplete(this) }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> =
        if (isSuccessful) tell { listener.onSuccess(result as T) } else this

    fun addOnFailureListener(listener: OnFailureListener): Task<T> =
        exception?.let { e -> tell { listener.onFailure(e) } } ?: this

    fun addOnCanceledListener(listener: OnCanceledListener): Task<T> =
        if (isCanceled) tell { listener.onCanceled() } else this

    private fun tell(call: () -> Unit): Task<T> {
        val looper = Looper.myLooper()
        if (looper == null) call() else Handler(looper).post(call)
        return this
    }

    companion object {
        fun <T> forResult(result: T): Task<T> = Task(result, null, false)
        fun <T> forException(e: Exception): Task<T> = Task(null, e, false)
    }
}
