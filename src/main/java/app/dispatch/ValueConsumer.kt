/*
 * Single-method callback taking any value, null included, returning nothing.
 */
package app.dispatch

/** Takes the value that a kind 1 DispatchTask hands on; handed in by the caller. */
fun interface ValueConsumer {
    fun accept(value: Any?)
}
