// Stand-in for the database library's multi-instance invalidation client.
package androidx.room

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException

/** The invalidation service: a(callback, name) registers the callback and returns the client id. */
interface i_2 : IInterface {
    @Throws(RemoteException::class)
    fun a(callback: IBinder, name: String): Int

    companion object {
        const val b = "androidx.room.IMultiInstanceInvalidationService"
    }
}

/** Proxy for an invalidation service in another process. */
class h_2 : i_2 {
    var d: IBinder? = null

    override fun asBinder(): IBinder? = d

    override fun a(callback: IBinder, name: String): Int {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(i_2.b)
            data.writeStrongBinder(callback)
            data.writeString(name)
            d!!.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
            reply.readException()
            return reply.readInt()
        } finally {
            reply.recycle()
            data.recycle()
        }
    }
}

/** A client: a is its name, j its callback binder, g the service, f its client id. */
class w_2(val a: String, val j: IBinder) {
    var g: i_2? = null
    var f = 0
}
