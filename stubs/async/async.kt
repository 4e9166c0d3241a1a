// Stand-ins for the coroutine library's dispatch helpers.
package async

import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

object ExceptionHandling {
    /**
     * Ignores context, unlike the coroutine library, which first tries a CoroutineExceptionHandler
     * from it.
     */
    fun handle(context: CoroutineContext, e: Throwable) {
        val thread = Thread.currentThread()
        thread.uncaughtExceptionHandler.uncaughtException(thread, e)
    }
}

class ExecutorDispatcher(val executor: Executor) {
    fun shouldDispatch(context: Any) = true

    fun dispatch(context: Any, block: Runnable) = executor.execute(block)
}

class PendingContinuation<T>(private val delegate: Continuation<T>) : Continuation<T> {
    override val context get() = delegate.context

    override fun resumeWith(result: Result<T>) = delegate.resumeWith(result)

    fun cancel(cause: Throwable?) =
        delegate.resumeWith(Result.failure(CancellationException().apply { initCause(cause) }))

    /** Resumes with Unit on the thread that runs the task, which the dispatcher chose. */
    fun resumeOn(dispatcher: Any) {
        @Suppress("UNCHECKED_CAST")
        (delegate as Continuation<Unit>).resume(Unit)
    }
}
