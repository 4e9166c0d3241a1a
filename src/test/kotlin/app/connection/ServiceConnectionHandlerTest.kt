/*
 * Robolectric tests of ServiceConnectionHandler, whose first argument picks what it connects. Kind
 * 0 sets the plugin's foregroundLocationService and hands the service the plugin's activity,
 * undoes both on disconnect, and ignores binders of other types. Kind 1 gives a w_2 client the i_2
 * service and the id from a, calls a local binder directly and a foreign one through h_2, and
 * keeps the old id when a throws.
 */
package app.connection

import android.app.Activity
import android.content.*
import android.os.*
import androidx.room.*
import com.baseflow.geolocator.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ServiceConnectionHandlerTest {
    private val app = RuntimeEnvironment.getApplication()

    // Binds as Android does and lets the main looper deliver onServiceConnected.
    private fun bind(handler: ServiceConnectionHandler, binder: IBinder) {
        val component = ComponentName(app, GeolocatorLocationService::class.java)
        // Makes bindService deliver this binder for the component.
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        assertTrue(app.bindService(Intent().setComponent(component), handler, Context.BIND_AUTO_CREATE))
        // Without idling, the asserts would run before onServiceConnected.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun unbind(handler: ServiceConnectionHandler) {
        app.unbindService(handler)
        // Idling delivers onServiceDisconnected, after which the tests expect the binding undone.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // An invalidation service of this process, answering with id or failing.
    private class LocalService(val id: Int?) : Binder(), i_2 {
        /**
         * attachInterface lets queryLocalInterface find this object, so the handler can call it
         * without a Parcel.
         */
        init { attachInterface(this, i_2.b) }
        override fun asBinder() = this
        /**
         * With a null id, a throws RemoteException, standing for a failing service.
         */
        override fun a(callback: IBinder, name: String) = id ?: throw RemoteException("gone")
    }

    @Test
    fun geolocatorServiceInitializesPluginUntilDisconnected() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val plugin = GeolocatorPlugin().apply { this.activity = activity }
        val service = Robolectric.setupService(GeolocatorLocationService::class.java)
        val handler = ServiceConnectionHandler(0, plugin)
        bind(handler, service.onBind(null))
        assertSame(service, plugin.foregroundLocationService)
        assertSame(activity, service.g)

        unbind(handler)
        assertNull(service.g)
        assertNull(plugin.foregroundLocationService)
    }

    @Test
    fun geolocatorIgnoresBinderOfAnotherType() {
        val plugin = GeolocatorPlugin()
        // A plain Binder is not a LocationServiceBinder, so the plugin must stay unset.
        bind(ServiceConnectionHandler(0, plugin), Binder())
        assertNull(plugin.foregroundLocationService)
    }

    @Test
    fun localInvalidationServiceRegistersClientDirectly() {
        val service = LocalService(7)
        val client = w_2("db", Binder())
        val handler = ServiceConnectionHandler(1, client)
        bind(handler, service)
        assertSame(service, client.g)
        // The same object lands in g, and a's answer, 7, lands in f.
        assertEquals(7, client.f)

        unbind(handler)
        assertNull(client.g)
    }

    @Test
    fun remoteInvalidationServiceIsAskedThroughParcelTransaction() {
        val client = w_2("db", Binder())
        // This Binder has no local interface, so it reads as another process; it checks the token,
        // callback and name in the order h_2 writes them.
        val remote = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface(i_2.b)
                assertSame(client.j, data.readStrongBinder())
                assertEquals("db", data.readString())
                reply!!.writeNoException()
                reply.writeInt(42)
                return true
            }
        }
        bind(ServiceConnectionHandler(1, client), remote)
        assertTrue(client.g is h_2)
        assertEquals(42, client.f)
    }

    @Test
    fun remoteExceptionIsLoggedAndClientIdStays() {
        // f starts at 5 so that a failed call can be seen to leave it alone.
        val client = w_2("db", Binder()).apply { f = 5 }
        bind(ServiceConnectionHandler(1, client), LocalService(null))
        assertEquals(5, client.f)
        assertTrue(ShadowLog.getLogsForTag("ROOM").any { it.throwable is RemoteException })
    }
}
