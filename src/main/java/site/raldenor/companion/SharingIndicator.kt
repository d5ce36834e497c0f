/*
 * Builds a small vertical panel with a message and a large Stop button, and adds it as an
 * accessibility overlay window near the top of the screen. show and hide work around the single
 * view field: show adds at most one window and records it, and hide removes it and forgets it. The
 * Stop button only calls the supplied onStop callback; hiding the panel is left to whatever
 * handles that callback.
 */
package site.raldenor.companion

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The on-screen sharing indicator overlay. [show] returns false if the overlay is
 * blocked or unsupported.
 *
 * The overlay has a Stop button so sharing can be ended on-device from it.
 */
class SharingIndicator(
    private val service: AccessibilityService,
    private val onStop: () -> Unit,
) {
    /**
     * Non-null exactly while an added overlay is being tracked; isShown reads only this.
     */
    private var view: View? = null

    fun isShown(): Boolean = view != null

    fun show(): Boolean {
        // Repeated calls while the panel is shown add no second window and report success.
        if (isShown()) return true
        return try {
            val dm = service.resources.displayMetrics
            // Sizes below are dp multiplied by density: at density 2.0 the 16dp corner radius
            // becomes 32 pixels and the 96dp button height becomes 192.
            val dp = dm.density
            val row = LinearLayout(service).apply {
                orientation = LinearLayout.HORIZONTAL
                background = GradientDrawable().apply {
                    setColor(service.getColor(R.color.ink))
                    cornerRadius = 16 * dp
                }
                contentDescription = service.getString(R.string.indicator_text)
                // A polite live region lets accessibility services announce changes to the panel
                // without interrupting current speech.
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                setPaddingRelative((12 * dp).toInt(), (4 * dp).toInt(),
                    (4 * dp).toInt(), (4 * dp).toInt())
            }
            val label = TextView(service).apply {
                setText(R.string.indicator_text)
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                maxLines = 2
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val stopButton = Button(service).apply {
                setText(R.string.indicator_stop)
                contentDescription = service.getString(R.string.indicator_stop_desc)
                setTextColor(service.getColor(R.color.ink))
                background = GradientDrawable().apply {
                    setColor(service.getColor(R.color.saffron))
                    cornerRadius = 12 * dp
                }
                minimumWidth = (48 * dp).toInt(); minimumHeight = (96 * dp).toInt()
                isAllCaps = false
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setTypeface(typeface, Typeface.BOLD)
                // Clicking only calls onStop; the panel stays until hide is called.
                setOnClickListener { onStop() }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (96 * dp).toInt()).apply {
                        topMargin = (8 * dp).toInt()
                    }
            }
            // Stack the label above the tall Stop button.
            row.orientation = LinearLayout.VERTICAL
            row.addView(label)
            row.addView(stopButton)

            // TYPE_ACCESSIBILITY_OVERLAY is the window type an accessibility service may add by
            // itself. FLAG_NOT_FOCUSABLE leaves key input with the app below, and
            // FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach other windows.
            val lp = WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                x = 0; y = (24 * dp).toInt()
                title = "Raldenor sharing indicator"
            }
            (service.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(row, lp)
            // Recorded only after addView returns, so a failed add leaves isShown false and a
            // later show tries again.
            view = row
            true
        } catch (_: Exception) {
            false
        }
    }

    fun hide() {
        try {
            val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            view?.let { wm.removeViewImmediate(it) }
        } catch (_: Exception) {
        } finally {
            // Cleared in finally, so a removal that throws still leaves the indicator ready to be
            // shown again.
            view = null
        }
    }
}
