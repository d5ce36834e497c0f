/*
 * Computes every bubble position with plain integer pixel arithmetic and no Android types. It
 * clamps positions into the usable area, chooses and flips the snap edge, converts positions to
 * and from stored fractions, steps vertically and tells a drag from a tap. TalkBubble passes the
 * same size and margin values to every function, so their edge positions agree.
 */
package site.raldenor.companion

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Pure, Android-free geometry/decision logic for [TalkBubble] (dragging).
 *
 * Kept here so that the position decisions can be unit-tested on the JVM.
 * [TalkBubble] only contains the lifecycle/View/TYPE_ACCESSIBILITY_OVERLAY
 * calls and delegates all numerical decisions here.
 *
 * All length parameters are in the same unit (pixels); the caller converts
 * from dp first.
 */
internal object TalkBubbleDrag {

    /** Clamps (x,y) to the screen: at least [margin] from the edges, within the safe area. */
    fun clamp(
        x: Int, y: Int, screenW: Int, screenH: Int,
        size: Int, margin: Int, topInset: Int, bottomInset: Int,
    ): Pair<Int, Int> {
        // Each upper bound is floored at its lower bound so coerceIn never gets an empty range,
        // which would throw when the screen is smaller than the size plus margins.
        val maxX = max(margin, screenW - size - margin)
        val minY = margin
        val maxY = max(topInset + minY, screenH - size - margin - bottomInset)
        // The y lower bound adds topInset; TalkBubble passes 0 there.
        return x.coerceIn(margin, maxX) to y.coerceIn(minY + topInset, maxY)
    }

    /** Edge snap: if on the right half → right edge, otherwise → left edge. */
    fun snapX(x: Int, screenW: Int, size: Int, margin: Int): Int =
        if (x + size / 2 >= screenW / 2) max(margin, screenW - size - margin) else margin

    /** Position (px) → relative ratio in the frame, persisted independently of screen size/rotation. */
    fun toFractions(x: Int, y: Int, screenW: Int, screenH: Int, size: Int): Pair<Float, Float> {
        // The ratios use the width minus the size, ignoring margins; a travel of zero or less
        // yields 0 instead of dividing by zero.
        val rx = (screenW - size)
        val ry = (screenH - size)
        val fx = if (rx <= 0) 0f else (x.toFloat() / rx).coerceIn(0f, 1f)
        val fy = if (ry <= 0) 0f else (y.toFloat() / ry).coerceIn(0f, 1f)
        return fx to fy
    }

    /** Reverse of [toFractions], with the ratios limited to 0..1. */
    fun fromFractions(fx: Float, fy: Float, screenW: Int, screenH: Int, size: Int): Pair<Int, Int> {
        // A negative travel becomes 0, so on a screen smaller than the bubble every stored
        // fraction maps to 0.
        val rx = max(0, screenW - size)
        val ry = max(0, screenH - size)
        return (fx.coerceIn(0f, 1f) * rx).roundToInt() to (fy.coerceIn(0f, 1f) * ry).roundToInt()
    }

    /** Moves [y] one [step] up or down, kept within [minY]..[maxY]. */
    fun moveVertical(y: Int, step: Int, up: Boolean, minY: Int, maxY: Int): Int =
        (if (up) y - step else y + step).coerceIn(minY, max(minY, maxY))

    /** The x of the opposite edge to the one [x] would snap to. */
    fun otherSide(x: Int, screenW: Int, size: Int, margin: Int): Int {
        val maxX = max(margin, screenW - size - margin)
        // With width 1080, size 168 and margin 24, x=24 snaps left, so the result is 888; x=888
        // gives 24.
        return if (snapX(x, screenW, size, margin) == margin) maxX else margin
    }

    /** A drag rather than a tap: the move distance exceeds the touch slop. */
    fun isDrag(dx: Float, dy: Float, slop: Int): Boolean {
        val s = slop.toFloat()
        // Squared distances are compared to avoid a square root; slop 24 with dx=15 and dy=20
        // gives 625 > 576, which is a drag.
        return dx * dx + dy * dy > s * s
    }
}
