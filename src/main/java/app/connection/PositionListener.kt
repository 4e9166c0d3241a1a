/*
 * Single-method callback; the Location it is given may be null.
 */
package app.connection

import android.location.Location

/** Receives each position that a location job delivers; handed in by whoever wants them. */
fun interface PositionListener {
    fun onPosition(location: Location?)
}
