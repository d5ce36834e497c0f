// The helper's jobs end to end: CompanionAccessibilityService connected as the system does, commanded through the relay stand-in.
package site.raldenor.companion

import android.Manifest
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import android.net.Uri
import android.provider.ContactsContract
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK
import android.view.accessibility.AccessibilityNodeInfo.ACTION_LONG_CLICK
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_TEXT
import android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyBitmap
import org.robolectric.shadows.ShadowWindowManagerImpl
import site.raldenor.companion.GestureOps.ERR_APP
import site.raldenor.companion.GestureOps.ERR_BAD_ARGS
import site.raldenor.companion.GestureOps.ERR_CITE
import site.raldenor.companion.GestureOps.ERR_CONSENT
import site.raldenor.companion.GestureOps.ERR_PAUSED
import site.raldenor.companion.GestureOps.ERR_TIMEOUT
import site.raldenor.companion.FormOps.ERR_CONFIRM
import site.raldenor.companion.standin.StandIn

@RunWith(RobolectricTestRunner::class)
class HelperJobsTest {
    private lateinit var relay: StandIn
    private lateinit var service: CompanionAccessibilityService

    @Before fun setUp() = cleanSlate()

    /** Pairs, connects the service and waits for the relay's welcome; [share] grants sharing. */
    private fun connect(share: Boolean = true) {
        pair()
        relay = StandIn.start()
        service = connectService()
        open()
        if (share) assertTrue(service.grantSharing())
    }

    private fun open() = until("the relay's welcome") { service.link?.isOpen() == true && relay.phoneWelcomed }

    /** Command args with a good citation. */
    private fun cmd(vararg kv: Pair<String, Any>) = JSONObject(mapOf("cite" to CITE, *kv))
    private fun run(op: String, args: JSONObject = cmd()) = relay.control(op, args)
    private fun ok(op: String, args: JSONObject) = assertTrue(op, run(op, args).getBoolean("ok"))
    private fun err(op: String, args: JSONObject = cmd()) = run(op, args).getString("error")

    /** Sends on a worker thread, for answers that need taps or the clock. */
    private fun later(op: String, args: JSONObject) = FutureTask { run(op, args) }.also { Thread(it).start() }
    private fun FutureTask<JSONObject>.answer() = get(15, TimeUnit.SECONDS)

    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    private fun node(text: String? = null, desc: String? = null, id: String? = null, click: Boolean = false,
                     edit: Boolean = false, vararg kids: AccessibilityNodeInfo) = AccessibilityNodeInfo.obtain().apply {
        this.text = text; contentDescription = desc; viewIdResourceName = id
        isClickable = click; isEditable = edit; packageName = "com.chat"
        kids.forEach { shadowOf(this).addChild(it) }
    }

    private fun show(vararg kids: AccessibilityNodeInfo) = shadowOf(service).setRootInActiveWindow(node(kids = kids))

    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

    @Test fun linkOpensRetriesStopsAndResumes() {
        connect(share = false)
        val link = service.link!!
        assertEquals(LinkState.OPEN, link.state)
        assertTrue(relay.dropPhone())
        until("a retry booked") { link.nextRetryAtMs != 0L }
        assertEquals(LinkState.RECONNECTING, link.state)
        assertEquals(1, link.attempts)
        // The retry is posted just after nextRetryAtMs is set, so the clock moves on in steps.
        until("the retry's welcome") { idleFor(100); link.isOpen() }
        assertEquals(0, link.attempts)
        service.stopSharing()
        assertNull(service.link)
        until("the relay sees the phone go") { !relay.phoneConnected }
        service.resumeLink()
        open()
        assertFalse(SharingGate.shared.isPaused())
        assertEquals(LinkState.OPEN, service.link!!.state)
    }

    @Test fun readScreenWaitsForConsentAndLeavesSecretsOut() {
        connect(share = false)
        show(node(text = "Hello"), node(text = "4321", id = "com.chat:id/pinCode", edit = true))
        service.stopSharing()
        service.refreshLink() // relinked while paused
        open()
        assertEquals(ERR_PAUSED, err("read_screen"))
        service.resumeLink()
        open()
        assertEquals(ERR_CONSENT, err("read_screen"))
        assertEquals("site.raldenor.companion.REQUEST_SHARING", started()!!.action)
        assertEquals(ERR_CONSENT, err("read_screen"))
        assertNull("asked again within PROMPT_REPEAT_MS", started())
        assertTrue(service.grantSharing())
        val dump = run("read_screen").getJSONArray("data")
        assertEquals(2, dump.length())
        assertEquals("Hello", dump.getJSONObject(0).getString("text"))
        val pin = dump.getJSONObject(1)
        assertTrue(pin.getBoolean("secret"))
        assertFalse(pin.has("text"))
    }

    @Test @Config(shadows = [SoftwareBitmap::class])
    fun screenshotFrameGoesOnlyWhileSharing() {
        connect(share = false)
        assertEquals(ERR_CONSENT, err("screenshot"))
        assertTrue(service.grantSharing())
        assertTrue(run("screenshot").getBoolean("ok"))
        assertEquals(1, relay.frames.size)
        val jpeg = Base64.decode(relay.frames[0].getString("jpeg_b64"), Base64.DEFAULT)
        assertEquals(listOf<Byte>(-1, -40), jpeg.take(2)) // a JPEG
    }

    @Test fun gesturesNeedACitationAndGoodArgs() {
        connect()
        val photo = node(desc = "Photo").apply { isLongClickable = true }
        val row = node(text = "Row", click = true, kids = arrayOf(photo))
        val list = node(kids = arrayOf(row)).apply { isScrollable = true }
        show(list)
        assertEquals(ERR_CITE, err("scroll", cmd("direction" to "down", "cite" to "task:x")))
        assertEquals(ERR_BAD_ARGS, err("swipe", cmd("x1" to 10, "y1" to 10, "x2" to 9000, "y2" to 10)))
        ok("scroll", cmd("direction" to "down"))
        ok("scroll", cmd("direction" to "down", "index" to 0))
        ok("swipe", cmd("x1" to 10, "y1" to 10, "x2" to 100, "y2" to 200))
        ok("long_press", cmd("index" to 0))
        ok("long_press", cmd("index" to 1))
        ok("long_press", cmd("x" to 50, "y" to 50))
        val gestures = shadowOf(service).gesturesDispatched.map { it.description().getStroke(0).duration }
        assertEquals(listOf(GestureOps.SCROLL_MS, 300L, GestureOps.LONG_PRESS_MS), gestures)
        assertEquals(listOf(ACTION_SCROLL_FORWARD), shadowOf(list).performedActions)
        assertEquals(listOf(ACTION_LONG_CLICK), shadowOf(row).performedActions)
        assertEquals(listOf(ACTION_LONG_CLICK), shadowOf(photo).performedActions)
    }

    @Test fun openAppStartsOnlyAnUnambiguousLabel() {
        connect()
        install("Chat", "com.chat")
        install("Mail", "com.mail.one")
        install("Mail", "com.mail.two")
        assertEquals("com.chat", run("open_app", cmd("name" to " chat")).getJSONObject("data").getString("package"))
        assertEquals(ComponentName("com.chat", "com.chat.Main"), started()!!.component)
        assertEquals(ERR_APP, err("open_app", cmd("name" to "Mail")))
        assertNull(started())
    }

    private fun install(label: String, pkg: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        ResolveInfo().apply {
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
        },
    )

    @Test fun waitForScreenMatchesOnceItAppearsElseTimesOut() {
        connect()
        val appears = later("wait_for_screen", cmd("package" to "com.chat", "timeout_ms" to 2000))
        until("the first poll") { service.main.hasMessages(0) }
        assertFalse(appears.isDone)
        show(node(text = "Hi"))
        idleFor(GestureOps.WAIT_POLL_MS.toLong())
        assertTrue(appears.answer().getBoolean("ok"))
        val never = later("wait_for_screen", cmd("view_id" to "com.chat:id/none", "timeout_ms" to 300))
        until("the first poll") { service.main.hasMessages(0) }
        idleFor(300)
        assertEquals(ERR_TIMEOUT, never.answer().getString("error"))
    }

    @Test fun confirmFormAnswersSendOrCancelAndTypeFieldSetsText() {
        connect()
        val form = cmd("title" to "Trip", "fields" to listOf(mapOf("label" to "Date", "value" to "Monday")))
        val sent = later("confirm_form", form)
        until("the form parked") { FormSession.shared.pending != null }
        val intent = started()!!
        assertEquals("site.raldenor.companion.CONFIRM_FORM", intent.action)
        assertEquals(ERR_CONFIRM, err("confirm_form", form))
        launch(intent).screen.click("Send")
        idle()
        assertEquals("send", sent.answer().getString("data"))
        val left = later("confirm_form", form)
        until("the form parked") { FormSession.shared.pending != null }
        launch(started()).pause().stop()
        assertEquals("cancel", left.answer().getString("data"))
        val field = node(text = "", id = "com.chat:id/name", edit = true)
        show(field)
        ok("type_field", cmd("index" to 0, "value" to "Ann"))
        val typed = shadowOf(field).performedActionsWithArgs.single()
        assertEquals(ACTION_SET_TEXT, typed.first)
        assertEquals("Ann", typed.second.getCharSequence(ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
    }

    @Test fun sendMessageNeedsAConfirmedDraftMatchingTheScreen() {
        connect()
        val header = node(text = "Ann")
        val compose = node(text = "Hi there!", edit = true)
        val send = node(desc = "Send", click = true)
        show(header, compose, send)
        val sendArgs = cmd("header_index" to 0, "text_index" to 1, "send_index" to 2)
        approve("Hi there")
        assertEquals(ERR_CONFIRM, err("send_message", sendArgs)) // text differs
        compose.text = "Hi there"
        approve("Hi there", to = "Bob")
        assertEquals(ERR_CONFIRM, err("send_message", sendArgs)) // recipient differs
        approve("Hi there")
        ok("send_message", sendArgs)
        assertEquals(ERR_CONFIRM, err("send_message", sendArgs)) // approval spent
        assertEquals(listOf(ACTION_CLICK), shadowOf(send).performedActions)
    }

    private fun approve(text: String, to: String = "Ann") {
        val draft = later("draft_message", cmd("recipient" to to, "text" to text))
        until("the draft parked") { ConfirmSession.shared.pending != null }
        assertEquals("site.raldenor.companion.CONFIRM_SEND", started()!!.action)
        service.messageOps.answered(ConfirmSession.shared.pending!!.id, true)
        assertEquals("send", draft.answer().getString("data"))
    }

    @Test fun findContactAsksForContactsThenListsMatches() {
        connect()
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        assertEquals(ERR_CONSENT, err("find_contact", cmd("name" to "ann")))
        assertEquals("site.raldenor.companion.REQUEST_CONTACTS", started()!!.action)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val found = run("find_contact", cmd("name" to "Ann")).getJSONArray("data")
        assertEquals("[\"Ann Lee (+1 555 0100)\"]", found.toString())
    }

    @Test fun bubbleOpensTalkAndIndicatorStopPausesSharing() {
        connect(share = false)
        val desc = app.getString(R.string.talk_bubble_desc)
        fun bubble() = overlays().singleOrNull { it.contentDescription == desc }
        service.setAppInFront(true)
        assertNull(bubble())
        service.setAppInFront(false)
        bubble()!!.performClick()
        assertEquals(MainActivity.ACTION_TALK, started()!!.action)
        assertTrue(service.grantSharing())
        val indicator = overlays().single { it !== bubble() } as ViewGroup
        indicator.getChildAt(1).performClick() // Stop
        assertTrue(SharingGate.shared.isPaused())
        assertFalse(SharingGate.shared.isSharing())
        assertEquals(listOf(bubble()), overlays())
        assertNull(service.link)
        assertEquals(MainActivity.ACTION_STOPPED, started()!!.action)
    }

    /** The address book: display names and numbers, filtered by the LIKE argument. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(cols).apply {
                val part = args!![0].trim('%').lowercase()
                listOf("Ann Lee" to "+1 555 0100", "Bob Dunn" to "+1 555 0101")
                    .filter { it.first.lowercase().contains(part) }.forEach { addRow(arrayOf(it.first, it.second)) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
    }

    private companion object {
        const val CITE = "task:t1:step:1:cls:free:h:0123abcd"
    }
}

/** Robolectric's screenshot buffer lacks the GPU-sampling usage, so wrapping it gives a plain bitmap of its size. */
@Implements(Bitmap::class)
class SoftwareBitmap : ShadowLegacyBitmap() {
    companion object {
        @JvmStatic @Implementation
        fun wrapHardwareBuffer(buffer: HardwareBuffer, space: ColorSpace?): Bitmap =
            Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ARGB_8888)
    }
}
