// Stand-in for Play services' connection result; code 0 is success.
package common

data class ConnectionStatus(val code: Int)
