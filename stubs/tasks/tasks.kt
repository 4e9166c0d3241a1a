// Stand-in for Play services' tasks.
package tasks

import app.dispatch.DispatchTask
import java.util.concurrent.Executor
import location.SuccessHandler

class SimpleTask {
    val lock = Any()
    var complete = false
    var canceled = false
    @JvmField var exception: Exception? = null
    val listeners = ListenerQueue()
    private var value: Any? = null

    /**
     * Returns the stored value without checks, unlike Play services' Task.getResult, which throws
     * when the task is incomplete, canceled or failed.
     */
    fun result(): Any? = synchronized(lock) { value }

    fun setResult(value: Any?) = finish(value, null)

    fun setException(e: Exception) = finish(null, e)

    private fun finish(value: Any?, e: Exception?) {
        synchronized(lock) {
            check(!complete) { "Task is already complete" }
            complete = true
            this.value = value
            exception = e
        }
        listeners.flush(this)
    }
}

class ListenerEntry(val executor: Executor, val listener: Any) {
    val lock = Any()
}

class ListenerQueue {
    private val waiting = ArrayDeque<ListenerEntry>()

    /**
     * Only queues the entry, so one added after completion never runs; Play services' Task runs
     * such listeners at once.
     */
    fun add(entry: ListenerEntry) {
        synchronized(this) { waiting.add(entry) }
    }

    fun flush(task: SimpleTask) {
        val succeeded = !task.canceled && task.exception == null
        while (true) {
            val entry = synchronized(this) { waiting.removeFirstOrNull() } ?: return
            val kind = when (entry.listener) {
                is CompleteListener -> 8
                is FailureListener -> if (task.exception != null) 9 else continue
                is SuccessHandler -> if (succeeded) 10 else continue
                else -> continue
            }
            entry.executor.execute(DispatchTask(kind, task, entry))
        }
    }
}

fun interface CompleteListener {
    fun onComplete(task: SimpleTask)
}

fun interface FailureListener {
    fun onFailure(e: Exception?)
}

class TaskContinuation(val target: SimpleTask)

class TaskExecutionException : RuntimeException()
