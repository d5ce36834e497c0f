/*
 * Stand-in for the phone's display under androidx.activity.compose.setContent (Android's view
 * system is not here): a Compose for the JVM scene the size of a phone, recomposed and drawn with
 * Skia in frames on the Android main looper, whose semantics nodes a run reads and touches.
 * Dialogs are layers of the same scene.
 */
package androidx.activity.compose

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Color
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface

/**
 * One activity's screen: 1080×2400 pixels at the display's density. Read and touch it through
 * [of]; after each touch, let the main looper run (Robolectric: `shadowOf(getMainLooper()).idle()`)
 * so that recomposition and the next frame happen.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class PhoneScreen internal constructor(activity: ComponentActivity) {
    companion object {
        const val WIDTH = 1080
        const val HEIGHT = 2400
        private const val FRAME_MS = 16L
        private const val FOLLOW_UPS = 3

        /** The screen that setContent gave [activity]; fails when it has none (or was destroyed). */
        fun of(activity: Activity): PhoneScreen =
            (activity as? ComponentActivity)?.screen ?: error("$activity shows no content: no setContent, or destroyed")
    }

    // Live semantics owners, bottom layer first: the root, then dialogs as they open.
    private val owners = LinkedHashSet<SemanticsOwner>()
    private val surface = Surface.makeRasterN32Premul(WIDTH, HEIGHT)
    private val handler = Handler(Looper.getMainLooper())
    private val applyPosted = AtomicBoolean(false)
    private val frame = Runnable { render() }
    private val frameLock = Any()
    // Uptime (ms) at which the next frame is posted, or -1 when none is.
    private var frameAt = -1L
    private var lastFrameAt = 0L
    // State was written outside a frame (by the app, a touch, a result) since the last frame.
    private var dirty = false
    // Frames that may follow a change at once (layout passes, effects); more wait for the next tick.
    private var followUps = 0
    private var rendering = false
    private var rendered = false
    private var closed = false

    // State written anywhere is applied on the main looper, which then schedules recomposition.
    private val writeObserver = Snapshot.registerGlobalWriteObserver {
        if (!inFrame()) synchronized(frameLock) { dirty = true }
        if (applyPosted.compareAndSet(false, true)) {
            handler.post {
                applyPosted.set(false)
                Snapshot.sendApplyNotifications()
            }
        }
    }

    private val scene = CanvasLayersComposeScene(
        density = Density(activity.resources.displayMetrics.density, activity.resources.configuration.fontScale),
        layoutDirection =
            if (activity.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) LayoutDirection.Rtl
            else LayoutDirection.Ltr,
        size = IntSize(WIDTH, HEIGHT),
        coroutineContext = Dispatchers.Main,
        composeSceneContext = object : ComposeSceneContext {
            override val platformContext: PlatformContext = object : PlatformContext by PlatformContext.Empty {
                // Dialogs are placed in the window: it is the whole screen, and it has focus.
                override val windowInfo = object : WindowInfo {
                    override val isWindowFocused = true
                    override val containerSize = IntSize(WIDTH, HEIGHT)
                }

                override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
                    override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) {
                        owners += semanticsOwner
                    }

                    override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) {
                        owners -= semanticsOwner
                    }

                    override fun onSemanticsChange(semanticsOwner: SemanticsOwner) {}

                    override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) {}
                }
            }
        },
        invalidate = ::postFrame,
    )

    internal fun setContent(content: @Composable () -> Unit) {
        scene.setContent(content)
    }

    private fun inFrame() = rendering && Looper.myLooper() == Looper.getMainLooper()

    /*
     * Asks for a frame on the main looper. After state was written outside a frame (a touch, a
     * result, the app), the frame and a few follow-ups are drawn at once; other requests (a
     * running animation asking for its next frame) wait for the next 16 ms tick of the clock. So
     * letting the looper run draws every change, while animations advance only as the clock does.
     */
    private fun postFrame() {
        synchronized(frameLock) {
            if (closed) return
            val now = SystemClock.uptimeMillis()
            val at = when {
                dirty || !rendered -> now.also { followUps = FOLLOW_UPS }
                followUps > 0 -> now.also { followUps-- }
                else -> maxOf(now, lastFrameAt + FRAME_MS)
            }
            if (frameAt in 0..at) return
            handler.removeCallbacks(frame)
            handler.postAtTime(frame, at)
            frameAt = at
        }
    }

    private fun render() {
        val now = SystemClock.uptimeMillis()
        synchronized(frameLock) {
            handler.removeCallbacks(frame)
            frameAt = -1
            lastFrameAt = now
            dirty = false
        }
        if (closed) return
        rendered = true
        rendering = true
        try {
            surface.canvas.clear(Color.WHITE)
            scene.render(surface.canvas.asComposeCanvas(), now * 1_000_000L)
        } finally {
            rendering = false
        }
    }

    // Brings the screen up to date with state already written, so reads never see a stale frame.
    private fun settle() {
        check(!closed) { "the activity was destroyed" }
        Snapshot.sendApplyNotifications()
        repeat(FOLLOW_UPS + 1) {
            if (rendered && !dirty && frameAt !in 0..SystemClock.uptimeMillis() && !scene.hasInvalidations()) return
            render()
        }
    }

    private fun unmerged(): List<SemanticsNode> = owners.flatMap { walk(it.unmergedRootSemanticsNode) }

    private fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }

    private fun labels(config: SemanticsConfiguration): List<String> =
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    // The node a tap on [label] reaches: searched in the top layer only (a dialog covers the screen).
    private fun clickable(label: String): SemanticsNode {
        settle()
        val top = owners.lastOrNull() ?: error("nothing on screen")
        return walk(top.rootSemanticsNode).firstOrNull {
            SemanticsActions.OnClick in it.config && label in labels(it.config)
        } ?: error("no clickable \"$label\" on screen; it shows ${texts()}")
    }

    /** Texts, content descriptions and text-field values of all nodes (unmerged), layer by layer, in order. */
    fun texts(): List<String> {
        settle()
        return unmerged().flatMap { labels(it.config) }
    }

    /** Taps the node of the top layer whose text or content description is [label]; fails when none or disabled. */
    fun click(label: String) {
        val node = clickable(label)
        check(SemanticsProperties.Disabled !in node.config) { "\"$label\" is disabled" }
        val action = node.config[SemanticsActions.OnClick].action ?: error("\"$label\" has no click action")
        action()
        Snapshot.sendApplyNotifications()
    }

    /** Types [value] into the [index]-th text field of the top layer (replacing its text). */
    fun setText(value: String, index: Int = 0) {
        settle()
        val top = owners.lastOrNull() ?: error("nothing on screen")
        val fields = walk(top.unmergedRootSemanticsNode).filter { SemanticsActions.SetText in it.config }
        val field = fields.getOrNull(index) ?: error("no text field $index on screen (${fields.size} fields)")
        val action = field.config[SemanticsActions.SetText].action ?: error("text field $index takes no text")
        check(action(AnnotatedString(value))) { "text field $index refused \"$value\" (disabled or read-only)" }
        Snapshot.sendApplyNotifications()
    }

    /** Whether the clickable node labelled [label] (as for [click]) is enabled. */
    fun isEnabled(label: String): Boolean = SemanticsProperties.Disabled !in clickable(label).config

    /** Writes the last frame as a PNG to [file]. Animations move with the looper's clock: run it on to see them end. */
    fun savePng(file: File) {
        settle()
        val png = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG) ?: error("PNG encoding failed")
        file.writeBytes(png.bytes)
    }

    internal fun dispose() {
        closed = true
        handler.removeCallbacks(frame)
        writeObserver.dispose()
        scene.close()
        owners.clear()
        surface.close()
    }
}
