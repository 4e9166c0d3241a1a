// Stand-ins for the support library's widget helpers.
package widget

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.PopupWindow
import android.widget.TextView

fun interface FontResultCallback {
    fun onTypeface(typeface: Typeface?)
}

class TextHelper(val textView: TextView) {
    var fontPending = false
    var typeface: Typeface? = null
}

class PopupHelper(val anchorView: View?) {
    private var window: PopupWindow? = null

    fun isShowing() = window?.isShowing == true

    /**
     * Ignores showTitle and shows an empty TextView, where the support library's helper shows the
     * menu.
     */
    fun showPopup(x: Int, y: Int, useOffsets: Boolean, showTitle: Boolean) {
        val anchor = anchorView!!
        val popup = PopupWindow(TextView(anchor.context), WRAP_CONTENT, WRAP_CONTENT)
        if (useOffsets) popup.showAsDropDown(anchor, x, y) else popup.showAsDropDown(anchor)
        window = popup
    }
}

class OverflowPresenter {
    var menuView: View? = null
    var overflowPopup: PopupHelper? = null
    var pendingOpen: Runnable? = null
}
