// Stand-in for the futures library's listenable future: a Future that runs a Callable.
package futures

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

/**
 * No addListener here, unlike a real listenable future; only FutureTask behaviour.
 */
class ObservableFuture<V>(callable: Callable<V>) : FutureTask<V>(callable)
