// Stand-in for the Flutter engine's logger: passes to Android's.
package io.flutter

object Log {
    fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }
}
