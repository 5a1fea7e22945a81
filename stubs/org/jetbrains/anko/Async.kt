// Stand-in for the Anko library's doAsync and uiThread, which no package registry serves.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs the doAsync blocks in turn on a daemon thread. */
val asyncExecutor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

class AnkoAsyncContext<T>(val receiver: T)

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    asyncExecutor.execute { AnkoAsyncContext(this).task() }
}

/** Runs [block] on the main thread, handing it the caller of doAsync. */
fun <T> AnkoAsyncContext<T>.uiThread(block: (T) -> Unit) {
    // Keeps the receiver strongly; Anko keeps it weakly and skips the block once it is collected.
    Handler(Looper.getMainLooper()).post { block(receiver) }
}
