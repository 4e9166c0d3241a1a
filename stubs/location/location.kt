// Stand-ins for the geolocator plugin's location helpers and the device's side of them.
package location

import android.content.Context
import android.location.Location
import android.location.LocationManager

class LocationOptions(val useMslAltitude: Boolean)

class LocationUpdateCallback(
    val client: FusedLocationController,
    val options: LocationOptions?,
    val context: Context
)

fun interface ErrorCallback {
    fun onError(code: Int)
}

/** A task success listener: kind 1 restarts the controller's updates, others pass on a position. */
class SuccessHandler(val kind: Int, val target: Any)

/** Stands in for Play services' fused location provider: keeps the callback it serves. */
class FusedLocationProvider {
    var callback: LocationUpdateCallback? = null

    fun requestUpdates(callback: LocationUpdateCallback) {
        this.callback = callback
    }

    fun removeUpdates(callback: LocationUpdateCallback) {
        if (this.callback === callback) this.callback = null
    }
}

/** Stands in for the device's NMEA messages: holds the last MSL altitude they gave. */
class ExtrasEnricher {
    var mslAltitude: Double? = null

    fun enrich(location: Location) {
        val altitude = mslAltitude ?: return
        val extras = location.extras ?: return
        if (extras.getBoolean("geolocator_use_mslAltitude")) extras.putDouble("geolocator_mslAltitude", altitude)
    }
}

object LocationSettings {
    fun isLocationEnabled(context: Context): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled
}
