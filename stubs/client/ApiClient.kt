// Stand-in for Play services' API client and the service broker it asks.
package client

import accounts.AccountAccessor

open class ApiClient(private val signIn: Boolean, private val scopes: Set<String>) {
    var connected = true
    var requestedAccessor: AccountAccessor? = null
    var requestedScopes: Set<String>? = null

    fun requiresSignIn() = signIn

    fun defaultScopes() = scopes

    /**
     * Only records both arguments; Play services' client asks the service broker.
     */
    open fun requestService(accessor: AccountAccessor?, scopes: Set<String>?) {
        requestedAccessor = accessor
        requestedScopes = scopes
    }

    fun disconnect(reason: String) {
        android.util.Log.d("ApiClient", reason)
        disconnect()
    }

    fun disconnect() {
        connected = false
    }
}
