/*
 * Hands a bound service's binder to one of two unrelated clients, chosen by kind. Kind 0 passes a
 * geolocator service binder to a GeolocatorPlugin and clears the plugin's foreground service on
 * disconnect. Any other kind resolves the binder into an i_2, stores it on a w_2 target and
 * registers a callback through it.
 */
package app.connection

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException

import androidx.room.h_2
import androidx.room.i_2
import androidx.room.w_2

import com.baseflow.geolocator.GeolocatorPlugin

import io.flutter.Log

/**
 * The target is cast according to kind, so it must be a GeolocatorPlugin for kind 0 and a w_2 for
 * any other kind, or the casts throw ClassCastException.
 */
class ServiceConnectionHandler(
    @JvmField val kind: Int,
    @JvmField val target: Any?
) : ServiceConnection{
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        when(kind){
            0 -> {
                Log.d("FlutterGeolocator", "Geolocator foreground service connected")
                // A binder that is not a LocationServiceBinder is ignored, and the plugin is then
                // not initialized.
                val binder = service as? LocationServiceBinder
                binder?.let {
                    target as GeolocatorPlugin
                    target.initialize(it.service)
                }
            }

            else -> {
                // queryLocalInterface returns a non-null interface only for a same-process binder;
                // otherwise a new h_2 is created and given the binder in its d field.
                val local: IInterface? = service!!.queryLocalInterface(i_2.b)
                val invalidationService: i_2
                if (local != null && local is i_2) {
                    invalidationService = local
                } else {
                    val proxy = h_2()
                    invalidationService = proxy
                    proxy.d = service
                }
                val client = target as w_2
                client.g = invalidationService
                // A RemoteException is only logged, and client.f then keeps whatever value it had
                // before.
                try {
                    client.f = invalidationService.a(client.j, client.a)
                } catch (e: RemoteException) {
                    android.util.Log.w("ROOM", "Cannot register multi-instance invalidation callback", e)
                }
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        when(kind){
            0 -> {
                Log.d("FlutterGeolocator", "Geolocator foreground service disconnected")
                target as GeolocatorPlugin
                // The service's g field is cleared as well as the plugin's reference to the
                // service.
                if (target.foregroundLocationService != null) {
                    target.foregroundLocationService.g = null
                    target.foregroundLocationService = null
                }
            }

            else -> {
                val client = target as w_2
                // Only g is cleared; f, set when the service connected, is left as it is.
                client.g = null
            }
        }
    }

}
