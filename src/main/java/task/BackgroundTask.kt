package task

import java.util.concurrent.*

class BackgroundTask<T>(private val future: CompletableFuture<T?>) {

    // Null both for a failed call and for one not yet finished, so read it only inside a
    // continueWith continuation.
    val result: T? get() = future.getNow(null)

    fun continueWith(continuation: (BackgroundTask<T>) -> Unit, executor: Executor) {
        future.thenRunAsync({ continuation(this) }, executor)
    }

    companion object {
        var immediateAllowed = false
        val backgroundExecutor: Executor = Executors.newCachedThreadPool()

        /**
         * Any exception from the callable becomes a null result, so continuations always run.
         */
        fun <T> call(executor: Executor, callable: Callable<T>) =
            BackgroundTask(CompletableFuture.supplyAsync({ callable.call() }, executor).exceptionally { null })
    }
}

object TaskExecutors {
    /**
     * Runs each task on the calling thread.
     */
    val DEFAULT = Executor { it.run() }
}
