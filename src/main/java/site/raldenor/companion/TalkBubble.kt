/*
 * Draws a circular button as an accessibility-overlay window, lets the user drag it, snaps it to
 * the left or right edge and remembers where it sits. show builds the view, reads the stored
 * fractions, converts and clamps them through TalkBubbleDrag, and adds the window. The touch and
 * TalkBack handlers then change that same WindowManager.LayoutParams object and push it back
 * through update. The view field is the shared liveness token: update and the snap end callback do
 * nothing once hide has cleared it or it points at another window. Positions are saved as
 * fractions of the free screen travel, so they survive rotation and size changes.
 */
package site.raldenor.companion

import android.accessibilityservice.AccessibilityService
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.roundToInt

/**
 * Draws the draggable talk bubble directly from the AccessibilityService as a
 * fixed-size ([SIZE_DP]dp) `TYPE_ACCESSIBILITY_OVERLAY` window and manages
 * ONLY its own lifecycle.
 *
 * FEATURES
 * ───────
 *  - **Free drag**: the bubble follows the finger on ACTION_DOWN/MOVE (using
 *    the raw-coordinate delta).
 *  - **Snap edge**: on lift, it snaps to the nearest horizontal screen edge;
 *    the position is persisted in [SharedPreferences] as a ratio of the
 *    screen size.
 *  - **Click/Tap**: ACTION_UP without a drag calls [onTap].
 *  - **Accessibility**: the bubble has `contentDescription` + custom actions;
 *    TalkBack can move it to the other side, up or down; it also supports
 *    `performClick`.
 *  - **Lifecycle**: managed entirely by [show]/[hide].
 *
 * PRIVACY: only the position ratio is saved locally.
 */
class TalkBubble(
    private val service: AccessibilityService,
    private val onTap: () -> Unit,
) {
    // Ids of the custom accessibility actions.
    private val idOtherSide: Int = View.generateViewId()
    /**
     * The generated ids stay fixed for this instance and are matched in
     * performAccessibilityAction.
     */
    private val idUp: Int = View.generateViewId()
    private val idDown: Int = View.generateViewId()

    /**
     * Non-null exactly while the window is attached: show sets it only after addView succeeds, and
     * hide clears it even when removal throws.
     */
    private var view: View? = null

    fun isShown(): Boolean = view != null

    /**
     * These getters re-read resources and services on every access rather than caching, so sizes
     * follow the current density each time show, clamp or save runs.
     */
    private val density: Float
        get() = service.resources.displayMetrics.density

    private val sizePx: Int
        get() = (SIZE_DP * density).roundToInt()

    private val marginPx: Int
        get() = (MARGIN_DP * density).roundToInt()

    private val wm: WindowManager
        get() = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private val prefs: SharedPreferences
        get() = service.getSharedPreferences("companion", Context.MODE_PRIVATE)

    /**
     * Width and height are the full window bounds; top and bottom are the system bar insets, all
     * in pixels.
     */
    private class Screen(
        val w: Int,
        val h: Int,
        val top: Int,
        val bottom: Int,
    )

    /**
     * Current screen size + system bar insets.
     */
    private fun screen(): Screen {
        val metrics = wm.currentWindowMetrics
        // Insets are taken ignoring visibility, so the allowed area does not jump when the system
        // bars hide or reappear.
        val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
            WindowInsets.Type.systemBars()
        )
        return Screen(
            w = metrics.bounds.width(),
            h = metrics.bounds.height(),
            top = insets.top,
            bottom = insets.bottom,
        )
    }

    /**
     * The top bound matches clamp's, which gets a zero top inset; maxY matches clamp's bottom
     * bound except that clamp also floors it at the margin.
     */
    private fun minY() = marginPx
    // Lowest position that keeps the bubble clear of the system bars.
    private fun maxY(s: Screen) = s.h - s.top - s.bottom - sizePx - marginPx
    /**
     * Both system bars are summed into the bottom inset, with zero at the top, so y runs from
     * margin to h - top - bottom - size - margin; for h=2400, bars of 90 and 66, size 168 and
     * margin 24 this is 24..2052.
     */
    private fun clamp(x: Int, y: Int, s: Screen): Pair<Int, Int> =
        TalkBubbleDrag.clamp(x, y, s.w, s.h, sizePx, marginPx, 0, s.top + s.bottom)

    /**
     * Draws the bubble if it was not already drawn. Returns whether it is
     * shown.
     */
    fun show(): Boolean {
        // Repeated calls do nothing and report success, so callers may invoke show whenever the
        // bubble should be visible.
        if (isShown()) return true

        return try {
            val size = sizePx

            // The bubble itself - a fixed-size circular button with a logo.
            val bubble = FrameLayout(service).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(service.getColor(R.color.ink))
                    // The stroke is 2dp rounded but never below 1px, so a low density still draws
                    // a visible ring.
                    setStroke((2 * density).roundToInt().coerceAtLeast(1),
                        service.getColor(R.color.saffron))
                }
                elevation = 6 * density
                contentDescription = service.getString(R.string.talk_bubble_desc)
                isClickable = true
                isFocusable = true
                // The click listener is the single path to onTap: a short touch reaches it through
                // performClick, and TalkBack's click action reaches it too.
                setOnClickListener { onTap() }
            }
            val iconSize = (ICON_DP * density).roundToInt()
            val icon = ImageView(service).apply {
                setImageResource(R.mipmap.ic_launcher_round)
                // The icon is hidden from accessibility so TalkBack reads only the bubble's
                // content description.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            bubble.addView(icon, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER))

            val s = screen()
            // The defaults put a first-time bubble at the right edge, 70% down; with width 1080,
            // height 2400 and size 168, fromFractions gives x=912 and y=1562 before clamping.
            val fx = prefs.getFloat(KEY_FX, 1.0f)
            val fy = prefs.getFloat(KEY_FY, 0.7f)
            val (x0, y0) = TalkBubbleDrag.fromFractions(fx, fy, s.w, s.h, size)
            // Clamping is needed because the fractions span the width minus size with no margins,
            // so fx=1.0 gives 912, which a 24px margin pulls back to 888.
            val (x, y) = clamp(x0, y0, s)

            // TYPE_ACCESSIBILITY_OVERLAY: a window drawn by the
            // AccessibilityService itself.
            val lp = WindowManager.LayoutParams(
                size, size,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT,
            ).apply {
                // Top-start gravity makes lp.x and lp.y plain offsets from the top-left corner,
                // which every TalkBubbleDrag computation assumes.
                gravity = Gravity.TOP or Gravity.START
                // The snapped x is not saved here, so a stored mid-screen position is corrected on
                // screen but persisted only after the next move.
                this.x = TalkBubbleDrag.snapX(x, s.w, size, marginPx) // start at the nearest edge
                this.y = y
                title = "Raldenor talk bubble"
            }

            // The handlers capture this lp instance and later change it in place, so it must stay
            // the same object that is handed to the window manager.
            attachTouch(bubble, lp)
            attachAccessibility(bubble, lp)
            wm.addView(bubble, lp)
            view = bubble
            true
        } catch (_: Exception) {
            // Any failure while building or adding the window leaves the bubble hidden and returns
            // false, so a later show can try again.
            view = null
            false
        }
    }

    // ---- Touch: drag / click / edge snap ----

    private fun attachTouch(bubble: View, lp: WindowManager.LayoutParams) {
        // The platform touch slop decides when movement stops counting as a tap; the locals below
        // persist across all events of one gesture.
        val slop = ViewConfiguration.get(service).scaledTouchSlop
        var downRawX = 0f
        var downRawY = 0f
        var downX = 0
        var downY = 0
        var dragging = false

        bubble.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A new touch cancels any running snap so the animation does not fight the
                    // finger; the cancelled animation still fires onAnimationEnd and saves its
                    // current x.
                    animator?.cancel()
                    // Raw screen coordinates are used because the window itself moves during the
                    // drag, which would shift view-relative event coordinates.
                    downRawX = e.rawX
                    downRawY = e.rawY
                    downX = lp.x
                    downY = lp.y
                    dragging = false
                    v.isPressed = true
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - downRawX
                    val dy = e.rawY - downRawY
                    // Once the slop is crossed, dragging stays true for the rest of the gesture,
                    // and the pressed state is dropped so the button no longer looks tapped.
                    if (!dragging && TalkBubbleDrag.isDrag(dx, dy, slop)) {
                        dragging = true
                        v.isPressed = false
                    }
                    if (dragging) {
                        // The new position is the window position at touch-down plus the finger's
                        // total offset, clamped against a freshly read screen.
                        val (nx, ny) = clamp(
                            downX + dx.roundToInt(),
                            downY + dy.roundToInt(),
                            screen(),
                        )
                        lp.x = nx
                        lp.y = ny
                        update(v, lp)
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    v.isPressed = false
                    if (dragging) {
                        snap(v, lp) // finger lift → edge-snap
                    } else {
                        v.performClick() // fires setOnClickListener → onTap
                    }
                    true
                }
                // A cancelled gesture never counts as a tap; it only snaps if a drag was already
                // under way.
                MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    if (dragging) snap(v, lp)
                    true
                }
                else -> true
            }
        }
    }

    // ---- TalkBack: alternative accessible movement (for users who cannot drag) ----

    // "Up/down" move in steps of 15% of the screen height.
    private fun attachAccessibility(bubble: View, lp: WindowManager.LayoutParams) {
        bubble.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Reporting the Button class makes TalkBack announce the bubble as a button.
                info.className = "android.widget.Button"
                info.addAction(AccessibilityNodeInfo.AccessibilityAction(idOtherSide,
                    service.getString(R.string.bubble_move_other_side)))
                info.addAction(AccessibilityNodeInfo.AccessibilityAction(idUp,
                    service.getString(R.string.bubble_move_up)))
                info.addAction(AccessibilityNodeInfo.AccessibilityAction(idDown,
                    service.getString(R.string.bubble_move_down)))
            }

            override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
                val s = screen()
                // Unknown action ids fall through to the default delegate, which still handles
                // standard actions such as click.
                when (action) {
                    // Jumps to the edge opposite the one the current x snaps to, with no
                    // animation.
                    idOtherSide -> lp.x = TalkBubbleDrag.otherSide(lp.x, s.w, sizePx, marginPx)
                    idUp, idDown -> {
                        // One step is 15% of the screen height, e.g. 360px on a 2400px screen;
                        // moveVertical keeps the result between minY and maxY.
                        val step = (s.h * 0.15f).roundToInt()
                        lp.y = TalkBubbleDrag.moveVertical(lp.y, step,
                            up = action == idUp, minY = minY(), maxY = maxY(s))
                    }
                    else -> return super.performAccessibilityAction(host, action, args)
                }
                update(host, lp)
                // Unlike a drag, these moves are saved at once because no snap animation follows
                // them.
                save(lp)
                return true
            }
        }
    }

    // ---- window operations ----

    private fun update(v: View, lp: WindowManager.LayoutParams) {
        if (view !== v) return // the bubble was closed during an animation/drag
        try { wm.updateViewLayout(v, lp) } catch (_: Exception) { /* we were removed from the window */ }
    }

    /**
     * At most one snap animation is tracked; a new touch, a new snap and hide each cancel it.
     */
    private var animator: ValueAnimator? = null

    /**
     * On let-go, slides horizontally to the nearest screen edge and stores
     * the position in SharedPreferences when done.
     */
    private fun snap(v: View, lp: WindowManager.LayoutParams) {
        // The target comes from the release position; with width 1080, size 168 and margin 24,
        // x=400 (centre 484) goes to 24 and x=500 (centre 584) goes to 888.
        val target = TalkBubbleDrag.snapX(lp.x, screen().w, sizePx, marginPx)
        animator?.cancel()
        animator = ValueAnimator.ofInt(lp.x, target).apply {
            duration = SNAP_MS
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                // Each frame writes the animated x into the shared lp and pushes it through
                // update, which skips frames once the bubble is hidden.
                lp.x = it.animatedValue as Int
                update(v, lp)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Saving is skipped if the bubble was hidden or replaced by the time the
                    // animation ends.
                    if (view === v) save(lp)
                }
            })
            start()
        }
    }

    private fun save(lp: WindowManager.LayoutParams) {
        try {
            val s = screen()
            // The stored values are fractions of the free travel, so a bubble at x=888 on a 1080px
            // screen with size 168 is saved as about 0.974.
            val (fx, fy) = TalkBubbleDrag.toFractions(lp.x, lp.y, s.w, s.h, sizePx)
            prefs.edit().putFloat(KEY_FX, fx).putFloat(KEY_FY, fy).apply()
        } catch (_: Exception) { /* screen/service state changed mid-read */ }
    }

    /** Removes the bubble view; idempotent. */
    fun hide() {
        // The animator is cancelled first so no further frames or saves target the departing
        // window.
        animator?.cancel()
        animator = null
        try {
            view?.let { wm.removeViewImmediate(it) }
        } catch (_: Exception) {
        } finally {
            // Cleared in finally so the bubble counts as hidden even if removal failed, which lets
            // a later show add a fresh window.
            view = null
        }
    }

    /**
     * The two keys are shared by show, which reads them, and save, which writes them.
     */
    private companion object {
        const val KEY_FX = "bubble_fx"
        const val KEY_FY = "bubble_fy"

        const val SIZE_DP = 56
        const val ICON_DP = 44
        const val MARGIN_DP = 8
        const val SNAP_MS = 220L
    }
}
