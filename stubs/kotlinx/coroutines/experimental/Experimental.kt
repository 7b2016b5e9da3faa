// Stand-in for the experimental kotlinx.coroutines API (0.x, which needs a Kotlin compiler too old
// for SDK 35): CommonPool, async and runBlocking, handed on to the current kotlinx-coroutines-core.
package kotlinx.coroutines.experimental

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async as asyncIn
import kotlinx.coroutines.runBlocking as runBlockingHere

val CommonPool: CoroutineContext = Dispatchers.Default

@OptIn(DelicateCoroutinesApi::class)
fun <T> async(context: CoroutineContext = CommonPool, block: suspend CoroutineScope.() -> T): Deferred<T> =
    GlobalScope.asyncIn(context, block = block)

fun <T> runBlocking(block: suspend CoroutineScope.() -> T): T = runBlockingHere(block = block)
