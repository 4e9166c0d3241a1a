// Stand-in for the geolocator plugin's fused location client.
package location;

import android.content.Context;

import app.connection.PositionListener;

public class FusedLocationController {
    public final FusedLocationProvider locationProvider = new FusedLocationProvider();
    public final ExtrasEnricher extrasEnricher = new ExtrasEnricher();
    public final LocationOptions requestOptions;
    public final LocationUpdateCallback locationCallback;
    public PositionListener positionCallback;
    public ErrorCallback errorCallback;

    public FusedLocationController(Context context, LocationOptions options) {
        requestOptions = options;
        locationCallback = new LocationUpdateCallback(this, options, context);
    }

    /**
     * Ignores options; the geolocator plugin builds its location request from them.
     */
    public void startUpdates(LocationOptions options) {
        locationProvider.requestUpdates(locationCallback);
    }
}
