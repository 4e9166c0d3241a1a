// Stand-in for Play services' API manager.
package apimanager

import apiclient.ConnectionCallbacks
import client.ApiClient
import common.ConnectionStatus
import java.util.concurrent.ConcurrentHashMap

class ApiKey

class ListenerKey

class ApiManager {
    val clients = ConcurrentHashMap<ApiKey, ClientConnection>()
}

class ClientConnection {
    var failure: ConnectionStatus? = null

    fun reportFailure(status: ConnectionStatus, exception: Exception?) {
        failure = status
    }
}

class ListenerHolder(var listener: Any?, val key: ListenerKey?)

class SignInCoordinator(
    val callbacks: ConnectionCallbacks,
    val signInClient: ApiClient,
    val scopes: Set<String>?
)
