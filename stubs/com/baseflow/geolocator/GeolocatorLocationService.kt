// Stand-in for the geolocator plugin's foreground location service.
package com.baseflow.geolocator

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.IBinder

import app.connection.LocationServiceBinder

class GeolocatorLocationService : Service() {
    @JvmField var g: Activity? = null

    override fun onBind(intent: Intent?): IBinder = LocationServiceBinder(this)
}
