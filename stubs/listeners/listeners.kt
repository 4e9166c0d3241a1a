// Stand-in for Play services' listener registrations.
package listeners

import apimanager.ListenerHolder
import apimanager.ListenerKey

class ListenerTransport(val registration: ListenerRegistration)

class ListenerRegistration(val holder: ListenerHolder, val remover: ListenerRemover) {
    var active = true
}

class ListenerRemover {
    val registrations = HashSet<ListenerKey>()

    fun remove(key: ListenerKey, methodKey: Int) {
        synchronized(registrations) { registrations.remove(key) }
    }
}
