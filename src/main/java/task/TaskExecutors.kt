package task

import java.util.concurrent.Executor

object TaskExecutors {
    // runs at once on the calling thread
    val DEFAULT = Executor { it.run() }
}
