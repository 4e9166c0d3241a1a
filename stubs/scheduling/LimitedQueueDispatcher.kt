// Stand-in for the coroutine library's dispatcher of limited parallelism.
package scheduling

import async.ExecutorDispatcher
import java.util.concurrent.ConcurrentLinkedQueue

class LimitedQueueDispatcher(val dispatcher: ExecutorDispatcher) {
    val queue = ConcurrentLinkedQueue<Runnable>()

    fun nextTask(): Runnable? = queue.poll()
}
