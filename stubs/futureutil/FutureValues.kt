// Stand-in for the futures library's helpers.
package futureutil

import java.util.concurrent.Future

object FutureValues {
    /** Returns a done future's value, or throws its ExecutionException. */
    fun <V> getDone(future: Future<V>): V {
        check(future.isDone) { "Future was expected to be done: $future" }
        return future.get()
    }
}
