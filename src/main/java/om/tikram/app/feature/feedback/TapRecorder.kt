package om.tikram.app.feature.feedback

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

/**
 * Wraps the window's callback so each finished tap and each Back lands on [FeedbackTrail]: the
 * tap is named by what the innermost view under the finger says (its description or text, else
 * its kind). Everything else goes to [previous] unchanged.
 */
class TapRecorder(
    private val previous: Window.Callback,
    private val decor: () -> View,
) : Window.Callback by previous {

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            labelAt(decor(), event.rawX.toInt(), event.rawY.toInt())?.let(FeedbackTrail::tap)
        }
        return previous.dispatchTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) FeedbackTrail.back()
        return previous.dispatchKeyEvent(event)
    }

    private fun labelAt(view: View, x: Int, y: Int): String? {
        if (view.visibility != View.VISIBLE || !hit(view, x, y)) return null
        if (view is ViewGroup) {
            for (i in view.childCount - 1 downTo 0) labelAt(view.getChildAt(i), x, y)?.let { return it }
        }
        return view.contentDescription?.toString()?.takeIf { it.isNotBlank() }
            ?: (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
            ?: view.javaClass.simpleName.takeIf { view !is ViewGroup }
    }

    private fun hit(view: View, x: Int, y: Int): Boolean {
        val at = IntArray(2)
        view.getLocationOnScreen(at)
        return x >= at[0] && y >= at[1] && x < at[0] + view.width && y < at[1] + view.height
    }
}
