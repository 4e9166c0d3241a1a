// Stand-in for a Play services listener event: its kind and what it carries.
package events

class ListenerEvent(val kind: Int, val payload: Any?)
