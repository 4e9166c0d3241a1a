// Stand-in for the geolocator Flutter plugin: the engine side sets activity.
package com.baseflow.geolocator;

import android.app.Activity;

public class GeolocatorPlugin {
    public Activity activity;
    public GeolocatorLocationService foregroundLocationService;

    public void initialize(GeolocatorLocationService service) {
        foregroundLocationService = service;
        service.g = activity;
    }
}
