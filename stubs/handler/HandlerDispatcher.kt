// Stand-in for the coroutine library's dispatcher on an Android Handler.
package handler

import android.os.Handler

class HandlerDispatcher(val handler: Handler)
