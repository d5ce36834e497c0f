/*
 * The helper: the accessibility service that keeps the relay link, draws the talk bubble and the
 * sharing indicator, and runs the relay's remote operations. Each cmd arrives on OkHttp's thread
 * and is posted to the main thread, where it passes its gate (SharingGate for the screen ops,
 * GestureOps, FormOps or MessageOps for the rest) and its parse function, does its work on the
 * accessibility nodes, gestures or activities, and is answered with exactly one result. Consent
 * and confirmation open MainActivity with the matching intent action.
 */
package site.raldenor.companion

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.Display
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/**
 * The accessibility service behind the app. While the system has it connected it is
 * [instance]; the activity reaches the link, the sharing consent and the two confirmations
 * through it.
 */
class CompanionAccessibilityService : AccessibilityService() {

    /** The relay link, or null while no token is stored or after [stopSharing]. */
    var link: CompanionLink? = null
        private set

    /** The confirm_form / type_field ops and the CONFIRM_FORM answers. */
    val formOps = FormCommands()

    /** The message ops and the CONFIRM_SEND answers. */
    val messageOps = MessageOps(this)

    /** Every node, gesture and activity step runs here, as do the confirmation timeouts. */
    internal val main = Handler(Looper.getMainLooper())

    private var connected = false
    private var appInFront = false
    private val bubble = TalkBubble(this) { openMain(MainActivity.ACTION_TALK) }
    private val indicator = SharingIndicator(this) {
        stopSharing()
        openMain(MainActivity.ACTION_STOPPED)
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        connected = true
        applyBubble()
        refreshLink()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        tearDown()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        tearDown()
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    // Without the service there is no indicator, so sharing ends with it.
    private fun tearDown() {
        if (instance === this) instance = null
        connected = false
        main.removeCallbacksAndMessages(null)
        bubble.hide()
        indicator.hide()
        SharingGate.shared.end()
        link?.drop()
        link = null
    }

    /** Tells the service whether the app is in front; the talk bubble shows only when it is not. */
    fun setAppInFront(inFront: Boolean) {
        appInFront = inFront
        applyBubble()
    }

    private fun applyBubble() {
        if (TalkBubbleRules.shouldShow(connected, appInFront)) bubble.show() else bubble.hide()
    }

    /**
     * Replaces any link with a fresh one for the token in the "companion" preferences and
     * connects it; without a token there is no link.
     */
    fun refreshLink() {
        link?.drop()
        val token = getSharedPreferences("companion", MODE_PRIVATE).getString("token", null)
        link = token?.let { CompanionLink(it, BuildConfig.DEFAULT_WS, ::onCommand).apply { connect() } }
    }

    /** On-device stop: sharing off and paused, the indicator hidden and the link dropped. */
    fun stopSharing() {
        SharingGate.shared.stop()
        indicator.hide()
        link?.drop()
        link = null
    }

    /** Start again after [stopSharing]: the pause is lifted and a fresh link connects. */
    fun resumeLink() {
        SharingGate.shared.resume()
        refreshLink()
    }

    /** The user allowed sharing: it starts only if the indicator shows. Returns whether it did. */
    fun grantSharing(): Boolean =
        SharingGate.shared.allow(indicator.show()).also { if (!it) indicator.hide() }

    /** The user declined sharing: the decline cooldown starts. */
    fun declineSharing() {
        SharingGate.shared.decline()
        indicator.hide()
    }

    /** Opens MainActivity with [action], from any screen. */
    internal fun openMain(action: String) {
        startActivity(
            Intent(this, MainActivity::class.java).setAction(action).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ),
        )
    }

    /** Answers command [id] on the current link. */
    internal fun reply(id: String, ok: Boolean, data: Any?, error: String?) {
        link?.sendResult(id, ok, data, error)
    }

    /** Refuses command [id] with [error]. */
    internal fun fail(id: String, error: String) = reply(id, false, null, error)

    // ---- remote operations ----

    private fun onCommand(id: String, op: String, args: JSONObject) {
        main.post {
            when (op) {
                in SharingGate.SCREEN_OPS -> screenOp(id, op, args)
                in FormOps.OPS -> formOps.run(id, op, args)
                in MessageOps.OPS -> messageOps.run(id, op, args)
                // newCommandRefusal also refuses unknown ops.
                else -> gestureOp(id, op, args)
            }
        }
    }

    // read_screen (arg limit) and screenshot; consent is asked for at most once per prompt interval.
    private fun screenOp(id: String, op: String, args: JSONObject) {
        when (SharingGate.shared.decide(op)) {
            GateDecision.PAUSED -> fail(id, GestureOps.ERR_PAUSED)
            GateDecision.CONSENT_REQUIRED -> {
                if (SharingGate.shared.shouldPrompt()) openMain("site.raldenor.companion.REQUEST_SHARING")
                fail(id, GestureOps.ERR_CONSENT)
            }
            GateDecision.ALLOW ->
                if (op == "read_screen") {
                    val limit = args.optInt("limit", 200).coerceIn(1, GestureOps.MAX_NODE_INDEX)
                    reply(id, true, ScreenTree.dump(rootInActiveWindow, limit), null)
                } else {
                    screenshot(id)
                }
        }
    }

    // The frame goes out through the link's own sharing check; the result says whether it went.
    private fun screenshot(id: String) {
        takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : TakeScreenshotCallback {
            override fun onSuccess(result: ScreenshotResult) {
                val jpeg = result.hardwareBuffer.use { buffer ->
                    Bitmap.wrapHardwareBuffer(buffer, result.colorSpace)?.let { bitmap ->
                        val out = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                        bitmap.recycle()
                        out.toByteArray()
                    }
                }
                val sent = jpeg != null && link?.sendFrame(Base64.encodeToString(jpeg, Base64.NO_WRAP)) == true
                reply(id, sent, null, null)
            }

            override fun onFailure(errorCode: Int) = reply(id, false, null, null)
        })
    }

    private fun gestureOp(id: String, op: String, args: JSONObject) {
        val gate = SharingGate.shared
        GestureOps.newCommandRefusal(op, args.argString("cite"), args.argString("citation"),
            gate.isSharing(), gate.isPaused())?.let { return fail(id, it) }
        when (op) {
            "scroll" -> scroll(id, args)
            "swipe" -> swipe(id, args)
            "long_press" -> longPress(id, args)
            "open_app" -> openApp(id, args)
            else -> waitForScreen(id, args)
        }
    }

    // Args direction and optional index: the named node (or its nearest scrollable ancestor)
    // scrolls by action, else a swipe across the middle of the screen.
    private fun scroll(id: String, args: JSONObject) {
        val s = GestureOps.parseScroll(args.argString("direction"), args.has("index"), args.optInt("index", -1))
            ?: return fail(id, GestureOps.ERR_BAD_ARGS)
        if (s.nodeIndex != null) {
            val node = ScreenTree.find(rootInActiveWindow, s.nodeIndex) ?: return fail(id, GestureOps.ERR_NODE)
            val target = generateSequence(node) { it.parent }.firstOrNull { it.isScrollable }
                ?: return fail(id, GestureOps.ERR_SCROLL)
            val action = if (GestureOps.scrollForward(s.direction) == true) {
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
            } else {
                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
            }
            return reply(id, target.performAction(action), null, null)
        }
        val b = screenBounds()
        val v = GestureOps.scrollVector(s.direction, b.width().toFloat(), b.height().toFloat())
            ?: return fail(id, GestureOps.ERR_BAD_ARGS)
        gesture(id, v[0], v[1], v[2], v[3], GestureOps.SCROLL_MS)
    }

    // Args x1, y1, x2, y2 and optional duration_ms; both ends must lie on the screen.
    private fun swipe(id: String, args: JSONObject) {
        val s = GestureOps.parseSwipe(args.argNumber("x1"), args.argNumber("y1"), args.argNumber("x2"),
            args.argNumber("y2"), args.optInt("duration_ms", 0)) ?: return fail(id, GestureOps.ERR_BAD_ARGS)
        if (!onScreen(s.x1, s.y1) || !onScreen(s.x2, s.y2)) return fail(id, GestureOps.ERR_BAD_ARGS)
        gesture(id, s.x1, s.y1, s.x2, s.y2, s.durationMs)
    }

    // Args index (the node's long-click action), or x and y (a held touch).
    private fun longPress(id: String, args: JSONObject) {
        val p = GestureOps.parseLongPress(args.has("index"), args.optInt("index", -1),
            args.has("x"), args.argNumber("x"), args.has("y"), args.argNumber("y"))
            ?: return fail(id, GestureOps.ERR_BAD_ARGS)
        if (p.index != null) {
            val node = ScreenTree.find(rootInActiveWindow, p.index) ?: return fail(id, GestureOps.ERR_NODE)
            val target = if (node.isLongClickable) node else ScreenTree.clickable(node) ?: node
            return reply(id, target.performAction(AccessibilityNodeInfo.ACTION_LONG_CLICK), null, null)
        }
        val x = p.x ?: return fail(id, GestureOps.ERR_BAD_ARGS)
        val y = p.y ?: return fail(id, GestureOps.ERR_BAD_ARGS)
        if (!onScreen(x, y)) return fail(id, GestureOps.ERR_BAD_ARGS)
        gesture(id, x, y, x, y, GestureOps.LONG_PRESS_MS)
    }

    // Arg name: starts the one launchable activity with that label; data {"package": …}.
    private fun openApp(id: String, args: JSONObject) {
        val name = args.argString("name")
        if (name == null || !GestureOps.validAppName(name)) return fail(id, GestureOps.ERR_BAD_ARGS)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val candidates = packageManager.queryIntentActivities(launcher, 0).map {
            GestureOps.AppCandidate(it.loadLabel(packageManager).toString(),
                it.activityInfo.packageName, it.activityInfo.name)
        }
        val app = GestureOps.matchApp(name, candidates) ?: return fail(id, GestureOps.ERR_APP)
        startActivity(Intent(launcher).setClassName(app.packageName, app.activityName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        reply(id, true, JSONObject().put("package", app.packageName), null)
    }

    // Args package and/or view_id, timeout_ms: polls the active window until it matches.
    private fun waitForScreen(id: String, args: JSONObject) {
        val w = GestureOps.parseWait(args.argString("package"), args.argString("view_id"),
            args.optInt("timeout_ms", GestureOps.DEFAULT_WAIT_MS)) ?: return fail(id, GestureOps.ERR_BAD_ARGS)
        val end = SystemClock.uptimeMillis() + w.timeoutMs
        fun poll() {
            val root = rootInActiveWindow
            val view = w.viewId != null && hasViewId(root, w.viewId)
            when {
                GestureOps.screenMatches(root?.packageName?.toString(), w.pkg, view, w.viewId != null) ->
                    reply(id, true, null, null)
                SystemClock.uptimeMillis() >= end -> fail(id, GestureOps.ERR_TIMEOUT)
                else -> main.postDelayed({ poll() }, GestureOps.WAIT_POLL_MS.toLong())
            }
        }
        poll()
    }

    private fun hasViewId(node: AccessibilityNodeInfo?, viewId: String): Boolean =
        node != null && (node.viewIdResourceName == viewId ||
            (0 until node.childCount).any { hasViewId(node.getChild(it), viewId) })

    private fun screenBounds(): Rect = (getSystemService(WINDOW_SERVICE) as WindowManager).currentWindowMetrics.bounds

    private fun onScreen(x: Float, y: Float): Boolean =
        screenBounds().let { GestureOps.withinScreen(x, y, it.width(), it.height()) }

    // One stroke from (x1, y1) to (x2, y2); the result says whether the system took it.
    private fun gesture(id: String, x1: Float, y1: Float, x2: Float, y2: Float, durationMs: Long) {
        val path = Path().apply { moveTo(x1, y1); lineTo(x2, y2) }
        val g = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, durationMs))
            .build()
        reply(id, dispatchGesture(g, null, null), null, null)
    }

    /**
     * The fill-a-form ops: confirm_form parks the form in [FormSession] and opens the
     * CONFIRM_FORM read-back, its result following [answered] (or the form's expiry);
     * type_field sets the text of a node.
     */
    inner class FormCommands {
        /** Runs confirm_form (title, fields [{label, value}], ttl_s) or type_field (index, value). */
        fun run(id: String, op: String, args: JSONObject) {
            val gate = SharingGate.shared
            FormOps.refusal(op, args.argString("cite"), args.argString("citation"),
                gate.isSharing(), gate.isPaused())?.let { return fail(id, it) }
            if (op == "confirm_form") confirm(id, args) else type(id, args)
        }

        /**
         * The user's answer on the CONFIRM_FORM read-back: Send ([interacted] true) with the
         * [answerHash] of what was shown, or Stop / leaving the app (false). Sends the form
         * command's result, "send", "cancel" or "timeout", unless it was already answered.
         */
        fun answered(id: String, interacted: Boolean, answerHash: String) {
            FormSession.shared.answer(id, interacted, answerHash)?.let { reply(id, true, it, null) }
        }

        private fun confirm(id: String, args: JSONObject) {
            val title = args.argString("title")
            val raw = args.optJSONArray("fields")
            val fields = raw?.let { a ->
                FormOps.parseFields((0 until a.length()).map {
                    val f = a.optJSONObject(it)
                    Pair(f?.argString("label"), f?.argString("value"))
                })
            }
            if (title == null || !FormOps.validTitle(title) || fields == null) return fail(id, FormOps.ERR_BAD_ARGS)
            val ttlS = MessageOps.ttlClamp(args.optInt("ttl_s", MessageOps.DEFAULT_TTL_S))
            if (!FormSession.shared.begin(id, title, fields, ttlS)) return fail(id, FormOps.ERR_CONFIRM)
            openMain("site.raldenor.companion.CONFIRM_FORM")
            main.postDelayed({ FormSession.shared.timeout(id)?.let { reply(id, true, it, null) } }, ttlS * 1000L)
        }

        private fun type(id: String, args: JSONObject) {
            val value = args.argString("value")
            val index = args.argIndex("index")
            if (value == null || !FormOps.validTypeValue(value) || index == null) return fail(id, FormOps.ERR_BAD_ARGS)
            val node = ScreenTree.find(rootInActiveWindow, index) ?: return fail(id, GestureOps.ERR_NODE)
            val text = Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value)
            }
            reply(id, node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, text), null, null)
        }
    }

    companion object {
        /** The connected service, or null while the system has none connected. */
        @Volatile
        var instance: CompanionAccessibilityService? = null
            private set

        private const val JPEG_QUALITY = 70
    }
}

/** A string argument, or null when missing or not a string. */
internal fun JSONObject.argString(key: String): String? = opt(key) as? String

/** A number argument, or NaN (which every coordinate check refuses) when missing. */
internal fun JSONObject.argNumber(key: String): Double = optDouble(key, Double.NaN)

/** A node index argument in 0..[GestureOps.MAX_NODE_INDEX], or null when missing or out of range. */
internal fun JSONObject.argIndex(key: String): Int? =
    if (has(key)) optInt(key, -1).takeIf { it in 0..GestureOps.MAX_NODE_INDEX } else null
