// Stand-in for the futures library's helpers.
package futureutil

import java.util.concurrent.Future

object FutureValues {
    fun <V> getDone(future: Future<V>): V {
        check(future.isDone) { "Future was expected to be done: $future" }
        return future.get()
    }
}
