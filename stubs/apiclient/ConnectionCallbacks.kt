// Stand-in for Play services' connection callbacks of one API client.
package apiclient

import accounts.AccountAccessor
import apimanager.ApiKey
import apimanager.ApiManager
import client.ApiClient
import common.ConnectionStatus

class ConnectionCallbacks(
    val manager: ApiManager,
    val apiKey: ApiKey,
    val client: ApiClient
) {
    var ready = false
    var accountAccessor: AccountAccessor? = null
    var scopes: Set<String>? = null

    fun onFailure(status: ConnectionStatus) {
        manager.clients[apiKey]?.reportFailure(status, null)
    }
}
