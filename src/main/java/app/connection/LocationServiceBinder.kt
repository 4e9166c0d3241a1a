package app.connection

import android.os.Binder

import com.baseflow.geolocator.GeolocatorLocationService

/** What the geolocator service returns from onBind; ServiceConnectionHandler reads service. */
class LocationServiceBinder(
    @JvmField val service: GeolocatorLocationService
) : Binder()
