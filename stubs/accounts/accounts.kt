// Stand-in for Play services' account accessor interface and its checks.
package accounts

import android.os.IBinder
import android.os.IInterface

interface AccountAccessor : IInterface

class AccountAccessorProxy(private val binder: IBinder) : AccountAccessor {
    override fun asBinder() = binder
}

object Checks {
    fun notNull(value: Any?) {
        if (value == null) throw NullPointerException("null reference")
    }
}
