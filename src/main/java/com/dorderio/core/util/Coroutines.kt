package com.dorderio.core.util

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import com.dorderio.core.base.activity
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * For disk, network and package-manager work off the main thread.
 */
val backgroundDispatcher: CoroutineDispatcher get() = Dispatchers.IO

/**
 * Work that stops when the fragment's view is destroyed.
 */
val Fragment.viewScope: LifecycleCoroutineScope get() = viewLifecycleOwner.lifecycleScope

/**
 * The main thread, for view work after background work.
 */
fun mainDispatcher(): CoroutineDispatcher = Dispatchers.Main

/**
 * For CPU-heavy work (encoding, parsing) off the main thread.
 */
fun defaultDispatcher(): CoroutineDispatcher = Dispatchers.Default

/**
 * Launches the block in the scope on the dispatcher.
 */
fun launchInScope(scope: CoroutineScope, dispatcher: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launch(dispatcher, block = block)

/**
 * Launches the block at once on the main thread when already there, else posted to it.
 */
fun CoroutineScope.launchUiNow(block: suspend CoroutineScope.() -> Unit): Job = launch(Dispatchers.Main.immediate, block = block)

/**
 * Launches the block; an error other than cancellation is logged and handed to onCatch instead of crashing the app.
 */
fun CoroutineScope.launchCatching(block: suspend CoroutineScope.() -> Unit, onCatch: (Throwable) -> Unit = {}): Job = launch {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logException(t)
        onCatch(t)
    }
}

fun launchSafely(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job = scope.launchCatching(block)

/**
 * Runs the block on the main thread and returns its result.
 */
suspend fun <T> onUiThread(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)

/**
 * Launches the block with a weak reference to the receiver, so that the work does not keep a closed screen.
 */
fun <T : Any> T.launchWeak(scope: CoroutineScope, dispatcher: CoroutineContext = EmptyCoroutineContext, block: suspend WeakScope<T>.() -> Unit): Job {
    val weakScope = WeakScope(WeakReference(this))
    return scope.launch(dispatcher) { weakScope.block() }
}

/**
 * The receiver of a [launchWeak] block: ref holds the object it was launched for while that lives.
 */
class WeakScope<T>(val ref: WeakReference<T>)

/**
 * Computes the value in the scope and hands it to the callback.
 */
fun <T> ((T) -> Unit).invokeAsync(scope: CoroutineScope, value: suspend () -> T): Job = scope.launch { this@invokeAsync(value()) }

/**
 * The scope of the lifecycle that holds the view: its fragment's view, else its activity.
 */
fun lifecycleScopeOf(view: View): LifecycleCoroutineScope =
    (view.findViewTreeLifecycleOwner() ?: view.context.activity as LifecycleOwner).lifecycleScope
