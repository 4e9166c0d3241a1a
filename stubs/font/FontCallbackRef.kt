// Stand-in for the support library's holder of a font callback.
package font

import widget.FontResultCallback

class FontCallbackRef(val callback: FontResultCallback?)
