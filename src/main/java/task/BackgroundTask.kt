package task

import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class BackgroundTask<T>(private val future: CompletableFuture<T?>) {

    // null until done, or when the work failed
    val result: T? get() = future.getNow(null)

    fun continueWith(continuation: Continuation<T>, executor: Executor) {
        future.thenRunAsync({ continuation.then(this) }, executor)
    }

    companion object {
        var immediateAllowed = false
        val backgroundExecutor: Executor = Executors.newCachedThreadPool()

        fun <T> call(executor: Executor, callable: Callable<T>) =
            BackgroundTask(CompletableFuture.supplyAsync({ callable.call() }, executor).exceptionally { null })
    }
}

fun interface Continuation<T> {
    fun then(task: BackgroundTask<T>)
}
