/*
 * Stand-in for the phone's display under androidx.activity.compose.setContent (Android's view
 * system is not here): a Compose for the JVM scene the size of a phone, recomposed on the Android
 * main looper and drawn with Skia on each Choreographer frame, whose semantics nodes a run reads
 * and touches. Dialogs are layers of the same scene.
 */
package androidx.activity.compose

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.platform.PlatformContext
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
@OptIn(InternalComposeUiApi::class)
class PhoneScreen internal constructor(activity: ComponentActivity) {
    companion object {
        const val WIDTH = 1080
        const val HEIGHT = 2400

        /** The screen that setContent gave [activity]; fails when it has none (or was destroyed). */
        fun of(activity: Activity): PhoneScreen =
            (activity as? ComponentActivity)?.screen ?: error("$activity shows no content: no setContent, or destroyed")
    }

    // Live semantics owners, bottom layer first: the root, then dialogs as they open.
    private val owners = LinkedHashSet<SemanticsOwner>()
    private val surface = Surface.makeRasterN32Premul(WIDTH, HEIGHT)
    private val handler = Handler(Looper.getMainLooper())
    private val choreographer = Choreographer.getInstance()
    private val framePosted = AtomicBoolean(false)
    private val applyPosted = AtomicBoolean(false)
    private val frameCallback = Choreographer.FrameCallback { render(it) }
    private var rendered = false
    private var closed = false

    // State written anywhere is applied on the main looper, which then schedules recomposition.
    private val writeObserver = Snapshot.registerGlobalWriteObserver {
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

    // Asks for one Choreographer frame; thread-safe, since snapshot changes may come from any thread.
    private fun postFrame() {
        if (!closed && framePosted.compareAndSet(false, true)) choreographer.postFrameCallback(frameCallback)
    }

    private fun render(frameTimeNanos: Long) {
        framePosted.set(false)
        if (closed) return
        surface.canvas.clear(Color.WHITE)
        scene.render(surface.canvas.asComposeCanvas(), frameTimeNanos)
        rendered = true
    }

    // Brings the screen up to date with state already written, so reads never see a stale frame.
    private fun settle() {
        check(!closed) { "the activity was destroyed" }
        Snapshot.sendApplyNotifications()
        if (framePosted.get() || scene.hasInvalidations() || !rendered) {
            choreographer.removeFrameCallback(frameCallback)
            render(SystemClock.uptimeMillis() * 1_000_000L)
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

    /** Writes the last frame as a PNG to [file]. */
    fun savePng(file: File) {
        settle()
        val png = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG) ?: error("PNG encoding failed")
        file.writeBytes(png.bytes)
    }

    internal fun dispose() {
        closed = true
        choreographer.removeFrameCallback(frameCallback)
        writeObserver.dispose()
        scene.close()
        owners.clear()
        surface.close()
    }
}
