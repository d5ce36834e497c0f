/*
 * Hosts the companion's single screen and routes incoming intents into Compose state flags, which
 * App reads in a fixed order of precedence to pick one screen. Pairing runs register on a
 * background thread, and the token it saves in the "companion" preferences marks the device as
 * enrolled. Talking runs sendChat on a background thread, which may ask for a location and resend
 * the same text. A one-second polling loop re-reads the accessibility, enrollment and link status,
 * and each resume restarts it. Results always return to the UI thread before any state is written.
 */
package site.raldenor.companion

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.IOException
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import site.raldenor.companion.ui.DangerButton
import site.raldenor.companion.ui.RaldenorColors
import site.raldenor.companion.ui.RaldenorTheme
import site.raldenor.companion.ui.OutlineButton
import site.raldenor.companion.ui.Presence
import site.raldenor.companion.ui.PrimaryButton
import site.raldenor.companion.ui.QuietButton

/**
 * The app's one activity: routes incoming intents to their requests and shows either the
 * pending request, the screen for what the helper still needs, or the talk screen.
 */
class MainActivity : ComponentActivity() {
    /**
     * One preferences file holds the token, device_id, the two restricted-settings step flags and
     * the still-needed version. It opens lazily, on first use after the Context is ready.
     */
    private val prefs by lazy { getSharedPreferences("companion", MODE_PRIVATE) }
    /**
     * One client serves both register and sendChat. Both run their calls synchronously on worker
     * threads.
     */
    private val client = OkHttpClient()
    /**
     * Bumped on every onResume. It keys the polling effects and the remembered still-needed list
     * in App, so they restart or recompute on return.
     */
    private var resumeTick by mutableIntStateOf(0)

    // The phone's ears and voice.
    internal var voice: PhoneVoice? = null
    internal var readySpoken = false
    /**
     * The four request flags below are set only by route. App checks them in the order form,
     * confirm, contacts, then sharing, and each owning screen clears its flag.
     */
    private var sharingRequest by mutableStateOf(false)
    private var confirmRequest by mutableStateOf(false)
    private var formRequest by mutableStateOf(false)
    private var contactsRequest by mutableStateOf(false)
    /**
     * Registered as a field, so it is created before the activity starts, which the result API
     * needs.
     */
    private val contactsPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Granted or declined, the app steps back.
        contactsRequest = false
        moveTaskToBack(true)
    }
    /**
     * Last reply text from the helper. It stays shown on the talk screen until the next successful
     * exchange replaces it.
     */
    private var reply by mutableStateOf<String?>(null)
    /**
     * Link from the last reply. onMap opens it, and a later reply with no link resets it to null.
     */
    private var mapLink by mutableStateOf<String?>(null)
    private var locExplain by mutableStateOf(false)
    /**
     * Text waiting to be resent once a location fix exists. locateAndSend clears it, and so does
     * declining the explanation screen.
     */
    private var locText: String? = null
    private val locPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { res ->
        val text = locText
        // Either permission is enough. If fine is declined but coarse is granted, any() is true
        // and the text is resent. If no text is waiting, the denial line is said even when a
        // permission was granted.
        if (res.values.any { it } && text != null) locateAndSend(text) else say(getString(R.string.loc_denied))
    }
    /**
     * Status line under the reply. say sets it and speaks only its first line, and a successful
     * reply clears it.
     */
    private var note by mutableStateOf<String?>(null)
    /**
     * True while a chat request is in flight. It makes sendChat and onSpeak return early, and only
     * the UI-thread callback resets it.
     */
    private var busy by mutableStateOf(false)
    private var micExplain by mutableStateOf(false)
    // The highest still-needed version already shown; seeded once from prefs.
    private var stillNeededChecked by mutableIntStateOf(-1)
    // Bumped when a permission request returns, so the still-needed list is recomputed.
    private var permTick by mutableIntStateOf(0)
    /**
     * The result is ignored. Only the tick matters, because it invalidates the remembered needs
     * list in the NONE branch.
     */
    private val stillNeededPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { permTick++ }
    /**
     * While true, App shows only the listening screen. The voice callbacks, cancel and onStop
     * clear it.
     */
    private var listening by mutableStateOf(false)
    /**
     * linking blocks a second pairing-link registration while one runs. linkError holds the
     * formatted failure shown on the not-connected screen.
     */
    private var linking by mutableStateOf(false)
    private var linkError by mutableStateOf<String?>(null)

    // The helper was just stopped from the phone: the stopped line is spoken once.
    private var stoppedNotice by mutableStateOf(false)
    /**
     * turningOff means waiting for the helper to be switched off in settings. turnedOff shows the
     * final screen, and confirmTurnOff shows the confirmation dialog over any status screen.
     */
    private var turningOff by mutableStateOf(false)
    private var turnedOff by mutableStateOf(false)
    private var confirmTurnOff by mutableStateOf(false)

    // The language of the last exchange; the listener listens for it.
    private var lastLang = "en"
    /**
     * Granted starts listening right away, so the tap that needed the permission still listens
     * once.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startListening()
        } else {
            say(getString(R.string.mic_denied))
        }
    }

    /**
     * Intent actions that route handles, besides the literal ones written inline there.
     */
    companion object {
        const val ACTION_STOPPED = "site.raldenor.companion.STOPPED"
        const val ACTION_TALK = "site.raldenor.companion.TALK"
    }

    /**
     * True only for PERMISSION_GRANTED. Denied or never asked both read as false.
     */
    private fun granted(p: String): Boolean =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    // The current still-needed version is the app's version code.
    private fun markStillNeededChecked() {
        // Writes both the in-memory state and prefs. The first hides the still-needed screen on
        // this composition, and the second keeps it hidden across restarts.
        stillNeededChecked = BuildConfig.VERSION_CODE
        prefs.edit().putInt(StillNeededRules.PREF_KEY, BuildConfig.VERSION_CODE).apply()
    }

    /**
     * lastLang starts from the UI language, so the first listen has a language before any
     * exchange. route runs before setContent, so a launch intent's flags already hold on the first
     * composition.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lastLang = uiLang()
        voice = PhoneVoice(this)
        route(intent)
        setContent {
            RaldenorTheme { AppContent(this) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one. The flags route sets are Compose
        // state, so App recomposes to match.
        setIntent(intent)
        route(intent)
    }

    override fun onStop() {
        super.onStop()
        // Told first, even on a configuration change, because onResume tells it true again
        // straight after.
        CompanionAccessibilityService.instance?.setAppInFront(false)
        // A configuration change (rotation, theme) is not leaving the app.
        if (isChangingConfigurations) return
        // Leaving ends any held question unanswered.
        ConfirmSession.shared.pending?.let {
            // Reported as not interacted, so the service gets an answer rather than waiting. The
            // session's pending entry is read, not cleared, here.
            CompanionAccessibilityService.instance?.messageOps?.answered(it.id, interacted = false)
        }
        FormSession.shared.pending?.let {
            CompanionAccessibilityService.instance?.formOps?.answered(
                it.id, interacted = false, answerHash = it.hash,
            )
        }
        // Listening stops with the app.
        if (listening) {
            voice?.cancelListening()
            listening = false
        }
    }

    override fun onDestroy() {
        // The voice is released before the superclass tears down the activity.
        voice?.shutdown()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        CompanionAccessibilityService.instance?.setAppInFront(true)
        // Back from settings: a pending turn-off finishes once the helper is off.
        if (turningOff && mayClearEnrollment(serviceEnabled(), true, true)) {
            finishTurnOff()
        }
        resumeTick++ // re-evaluate the status
    }

    /**
     * Any other action, or a null intent, leaves all state unchanged. ACTION_TALK clears a pending
     * stopped notice, so opening straight to talk never speaks the stopped line.
     */
    private fun route(intent: Intent?) {
        when (intent?.action) {
            "site.raldenor.companion.CONFIRM_FORM" -> formRequest = true
            "site.raldenor.companion.CONFIRM_SEND" -> confirmRequest = true
            // A pairing link: start linking with its code when not enrolled yet.
            Intent.ACTION_VIEW -> {
                // startCodeFrom returns the code or null from the link's scheme, host and code
                // parameter.
                val start = TalkOps.startCodeFrom(
                    intent.data?.scheme, intent.data?.host, intent.data?.getQueryParameter("code"),
                )
                // A link is redeemed only when no token is stored and no redemption is running.
                // This keeps an enrolled device from being re-paired and stops a double tap from
                // registering twice.
                if (start != null && prefs.getString("token", null) == null && !linking) {
                    startLink(start)
                }
            }
            ACTION_STOPPED -> stoppedNotice = true
            "site.raldenor.companion.REQUEST_SHARING" -> sharingRequest = true
            ACTION_TALK -> stoppedNotice = false
            "site.raldenor.companion.REQUEST_CONTACTS" -> contactsRequest = true
            else -> {}
        }
    }

    private fun openAccessibilitySettings() { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }

    /**
     * Opens this app's own details page in system settings.
     */
    private fun openAppInfo() {
        try {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null),
                ),
            )
        } catch (_: Exception) {
            // For example, if no activity handles the details intent, the accessibility settings
            // open instead.
            openAccessibilitySettings() // never leave the button dead
        }
    }

    /** The package that installed us, or null when it cannot be read. */
    private fun installerName(): String? = try {
        // Any exception while reading the install source gives null, which restrictedLikely passes
        // on as it stands.
        packageManager.getInstallSourceInfo(packageName).installingPackageName
    } catch (_: Exception) {
        null
    }

    /**
     * Combines the platform level and the installer package into one yes or no for the helper-off
     * screen.
     */
    private fun restrictedLikely(): Boolean =
        RestrictedRules.likelyRestricted(Build.VERSION.SDK_INT, installerName())

    // Whether restricted settings are allowed for this app; null below API 33 or when unknown.
    private fun restrictedAllowed(): Boolean? {
        // Below API 33 the answer is always null. From 33 up, the app-op check gives true only for
        // MODE_ALLOWED, false for any other mode, and null if the check throws.
        if (Build.VERSION.SDK_INT < 33) return null
        return try {
            val ops = getSystemService(APP_OPS_SERVICE) as AppOpsManager
            ops.unsafeCheckOpNoThrow(
                "android:access_restricted_settings",
                android.os.Process.myUid(), packageName,
            ) == AppOpsManager.MODE_ALLOWED
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Combines two prefs flags with the app-op answer. The flags record whether the user has
     * already tapped enable or app info.
     */
    private fun restrictedStep(): Int = RestrictedSteps.current(
        prefs.getBoolean("rs_switch", false),
        prefs.getBoolean("rs_appinfo", false),
        restrictedAllowed(),
    )

    /**
     * The setting is a colon-separated list of service component names. Any entry that contains
     * this package name counts as enabled, and an unset value counts as off.
     */
    private fun serviceEnabled(): Boolean {
        val enabled = Settings.Secure.getString(
            contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        return enabled.contains(packageName)
    }

    // Animations switched off in the system settings.
    private fun reducedMotion(): Boolean = Settings.Global.getFloat(
        contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
    ) == 0f

    // Redeems a pairing code and stores the token. Null on success; otherwise an error string id
    // and, for HTTP errors, the status code.
    @Throws(IOException::class, JSONException::class)
    internal fun register(code: String): Pair<Int, Int?>? {
        // The device model is sent as the device name next to the code.
        val body = JSONObject()
            .put("code", code)
            .put("device_name", Build.MODEL)
            .toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(BuildConfig.DEFAULT_API + "/v1/companion/register")
            .post(body)
            .build()
        // execute blocks, so callers must stay off the main thread, as startLink and connectCode
        // do. use closes the response on every return path.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A 400 maps to the invalid-code message with no number. Any other failure, such
                // as 503, gives err_http with 503 as its format argument.
                return if (response.code == 400) Pair(R.string.err_code_invalid, null)
                else Pair(R.string.err_http, response.code)
            }
            // A missing body parses as an empty object. Then getString throws JSONException, and
            // callers report that the same as being offline.
            val j = JSONObject(response.body?.string() ?: "{}")
            // apply writes to memory at once and to disk later. That way, the token check in route
            // and App sees enrollment straight away.
            prefs.edit()
                .putString("token", j.getString("token"))
                .putString("device_id", j.getString("device_id"))
                .apply()
            return null
        }
    }

    // Arabic when the app's locale is Arabic, English otherwise.
    internal fun uiLang(): String = if (resources.configuration.locales[0].language == "ar") "ar" else "en"

    // Registers with the code from a pairing link in the background.
    private fun startLink(code: String) {
        // Runs on the UI thread, so the connecting status shows before the thread starts.
        linking = true
        linkError = null
        Thread {
            val err = try {
                register(code) // null on success: the token is saved
            } catch (_: Exception) {
                // Any exception, including JSON errors from a bad body, is shown as the offline
                // message.
                Pair(R.string.err_offline, null)
            }
            // linking and linkError are Compose state, so they change only on the UI thread.
            runOnUiThread {
                linking = false
                if (err == null) {
                    CompanionAccessibilityService.instance?.refreshLink()
                } else {
                    // With a status code, the number fills the message's format argument. For
                    // example, err_http with 404 shows the 404.
                    linkError = if (err.second == null) getString(err.first)
                        else getString(err.first, err.second)
                }
            }
        }.start()
    }

    // Takes one location fix, then sends the same text again with it.
    private fun locateAndSend(text: String) {
        // Cleared first, so a later permission result cannot resend the same text a second time.
        locText = null
        note = getString(R.string.talk_thinking)
        // The fix arrives in a callback, and null means no location could be taken.
        LocationFix.once(this) { fix ->
            if (fix == null) {
                say(getString(R.string.loc_no_fix))
            } else {
                // The fix is passed in, so the reply's needLocation branch is skipped this time
                // and the resend cannot loop.
                sendChat(text, fix)
            }
        }
    }

    // One exchange with the helper.
    private fun sendChat(text: String, fix: Fix? = null) {
        // A tap during a request is dropped silently and not queued.
        if (busy) return
        // The detected language also becomes the one the next listen uses, and the one the reply
        // is spoken in.
        val lang = TalkOps.detectLang(text, uiLang())
        lastLang = lang
        // A null body ends the call silently, before busy is set.
        val body = TalkOps.chatBody(text, lang, fix) ?: return
        // Without a token, the call stops before any network use and says the not-connected line.
        val token = prefs.getString("token", null) ?: run {
            say(getString(R.string.talk_err_not_connected))
            return
        }
        busy = true
        note = getString(R.string.talk_thinking)
        Thread {
            // Written on the worker thread and read only inside runOnUiThread. That callback is
            // posted after the writes finish.
            var reply: TalkOps.ChatReply? = null
            var err: TalkOps.ChatError? = null
            try {
                client.newCall(
                    Request.Builder()
                        .url(BuildConfig.DEFAULT_API + TalkOps.CHAT_PATH)
                        .header("Authorization", "Bearer $token")
                        .post(body.toRequestBody("application/json".toMediaType()))
                        .build(),
                ).execute().use { response ->
                    if (response.isSuccessful) {
                        // A successful response whose body does not parse still counts as a server
                        // error.
                        reply = TalkOps.parseReply(response.body?.string())
                        if (reply == null) err = TalkOps.ChatError.SERVER
                    } else {
                        // errorFor maps the status code to a ChatError, which the UI thread turns
                        // into a line.
                        err = TalkOps.errorFor(response.code)
                    }
                }
            } catch (_: Exception) {
                // Any failure to connect or read maps to OFFLINE.
                err = TalkOps.ChatError.OFFLINE
            }
            runOnUiThread {
                busy = false
                val r = reply
                if (r != null) {
                    // The text first, then the voice.
                    this.reply = r.reply
                    note = null
                    mapLink = r.link
                    // Spoken in the exchange's detected language, not the UI language that say
                    // uses.
                    voice?.speak(r.reply, lang)
                    // The helper needs a location: ask for it once, or locate and send again.
                    if (r.needLocation && fix == null) {
                        locText = text
                        val fine = granted(Manifest.permission.ACCESS_FINE_LOCATION)
                        val coarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION)
                        // With neither permission, the explanation screen comes first. With either
                        // one, the fix is taken right away.
                        if (!fine && !coarse) locExplain = true else locateAndSend(text)
                    }
                } else {
                    val errCode = err
                    // Unmapped errors, and a missing error, all fall to the generic server line.
                    say(
                        getString(
                            when (errCode) {
                                TalkOps.ChatError.NOT_CONNECTED -> R.string.talk_err_not_connected
                                TalkOps.ChatError.TOO_MANY -> R.string.talk_err_too_many
                                TalkOps.ChatError.OFFLINE -> R.string.talk_err_offline
                                else -> R.string.talk_err_server
                            },
                        ),
                    )
                }
            }
        }.start()
    }

    // Only the first line is spoken.
    internal fun spoken(note: String): String = note.substringBefore('\n')

    /**
     * The full text is shown, but only its first line is spoken, in the UI language.
     */
    private fun say(note: String) {
        this.note = note
        voice?.speak(spoken(note), uiLang())
    }

    /**
     * Checks run in order: an exchange in flight, whether the voice can listen, then the
     * microphone permission. Without the permission, the explanation screen appears before the
     * system prompt.
     */
    private fun onSpeak() {
        if (busy) return
        if (voice?.canListen() != true) {
            say(getString(R.string.talk_err_no_ears))
            return
        }
        when {
            granted(Manifest.permission.RECORD_AUDIO) -> startListening()
            else -> micExplain = true
        }
    }

    // One attempt per tap; the heard words go straight out to the helper.
    private fun startListening() {
        // Setting listening first switches App to the listening screen while the recognizer runs.
        // Each callback clears the flag before acting.
        listening = true
        voice?.listen(
            lastLang,
            onText = { heard ->
                listening = false
                sendChat(heard)
            },
            onQuiet = { sawSpeech ->
                listening = false
                say(getString(if (sawSpeech) R.string.talk_err_no_speech else R.string.talk_err_no_ears))
            },
        )
    }

    // Turning off means the user switches the helper off in the accessibility settings.
    private fun turnOff() {
        // The dialog closes either way. If the helper is already off, enrollment clears at once.
        confirmTurnOff = false
        if (!serviceEnabled()) {
            finishTurnOff() // already off -- nothing to open
        } else {
            turningOff = true
            // onResume and the polling effect in App finish the turn-off later, once the service
            // shows as disabled.
            openAccessibilitySettings()
        }
    }

    private fun finishTurnOff() {
        // Enrollment is cleared before turnedOff is set, so the final screen always appears after
        // the token is gone.
        clearEnrollment()
        turningOff = false
        turnedOff = true
    }

    private fun clearEnrollment() {
        // Removing the token makes every enrolled check false. refreshLink runs afterwards, so the
        // service sees the cleared prefs.
        prefs.edit()
            .remove("token")
            .remove("device_id")
            .apply()
        CompanionAccessibilityService.instance?.refreshLink()
    }

    // Shows the first pending request; otherwise the screen for what is still missing.
    @Composable
    fun App() {
        // Each branch returns early, so only one screen composes. A form request outranks a send
        // confirmation, which outranks contacts and everything below.
        if (formRequest) {
            ConfirmFormHost(
                FormSession.shared,
                onAnswer = { id, interacted, hash ->
                    CompanionAccessibilityService.instance?.formOps?.answered(id, interacted, hash)
                    formRequest = false
                    moveTaskToBack(true)
                },
                onClosed = {
                    formRequest = false
                    moveTaskToBack(true)
                },
            )
            // Returning here also leaves the polling effects below out of the composition, so they
            // are cancelled while a request is shown.
            return
        }
        if (confirmRequest) {
            ConfirmSendHost(
                ConfirmSession.shared,
                onAnswer = { id, interacted ->
                    CompanionAccessibilityService.instance?.messageOps?.answered(id, interacted)
                    confirmRequest = false
                    moveTaskToBack(true)
                },
                onClosed = {
                    confirmRequest = false
                    moveTaskToBack(true)
                },
            )
            return
        }
        if (contactsRequest) {
            ContactsPermissionScreen(
                onAllow = { contactsPermission.launch(Manifest.permission.READ_CONTACTS) },
                onNotNow = {
                    contactsRequest = false
                    moveTaskToBack(true)
                },
            )
            return
        }
        // Without a token the flag stays set, so the prompt shows once enrollment completes.
        if (sharingRequest && prefs.getString("token", null) != null) {
            SharingPromptScreen(onDismiss = { sharingRequest = false })
            return
        }
        // Its button finishes the activity rather than returning to any status screen.
        if (turnedOff) {
            TurnedOffScreen(onClose = {
                turnedOff = false
                finish()
            })
            return
        }
        if (turningOff) {
            // Finish the turn-off as soon as the helper is off.
            LaunchedEffect(Unit) {
                while (true) {
                    if (!serviceEnabled()) {
                        finishTurnOff()
                        break
                    }
                    delay(1000)
                }
            }
            TurnOffScreen(
                onOpenSwitch = { openAccessibilitySettings() },
                onKeep = { turningOff = false },
            )
            return
        }
        // Declining forgets the waiting text, while granting leaves it for the permission
        // callback.
        if (locExplain) {
            LocationExplainScreen(
                onAllow = {
                    locExplain = false
                    locPermission.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                },
                onNotNow = {
                    locExplain = false
                    locText = null
                },
            )
            return
        }
        if (micExplain) {
            MicExplainScreen(
                onAllow = {
                    micExplain = false
                    micPermission.launch(Manifest.permission.RECORD_AUDIO)
                },
                onNotNow = { micExplain = false },
            )
            return
        }
        if (listening) {
            ListeningScreen(onNotNow = {
                voice?.cancelListening()
                listening = false
            })
            return
        }
        // Polled once a second; the polling restarts on every resume.
        var a11yOn by remember { mutableStateOf(serviceEnabled()) }
        var rsStep by remember { mutableStateOf(restrictedStep()) }
        var enrolled by remember { mutableStateOf(prefs.getString("token", null) != null) }
        var paused by remember { mutableStateOf(SharingGate.shared.isPaused()) }
        var linkOpen by remember { mutableStateOf(CompanionAccessibilityService.instance?.link?.isOpen() == true) }
        var sharing by remember { mutableStateOf(SharingGate.shared.isSharing()) }
        var linkReconnecting by remember { mutableStateOf(linkIsReconnecting()) }
        // Keyed on resumeTick, so each resume cancels the loop and starts a fresh one that
        // re-reads at once.
        LaunchedEffect(resumeTick) {
            while (true) {
                a11yOn = serviceEnabled()
                rsStep = restrictedStep()
                enrolled = prefs.getString("token", null) != null
                paused = SharingGate.shared.isPaused()
                linkOpen = CompanionAccessibilityService.instance?.link?.isOpen() == true
                sharing = SharingGate.shared.isSharing()
                linkReconnecting = linkIsReconnecting()
                delay(1000)
            }
        }
        // Reduces the four polled values to one Missing case, which picks the screen below.
        val missing = TalkOps.whatIsMissing(a11yOn, enrolled, paused, linkOpen)
        // Whatever is still missing is named aloud whenever it changes.
        LaunchedEffect(missing) {
            val line = when (missing) {
                TalkOps.Missing.HELPER_OFF -> getString(R.string.missing_helper_off)
                TalkOps.Missing.STOPPED -> getString(R.string.stopped_body)
                TalkOps.Missing.NOT_CONNECTED_YET -> getString(R.string.missing_not_connected)
                TalkOps.Missing.WAITING_FOR_RALDENOR -> getString(R.string.missing_waiting)
                TalkOps.Missing.NONE -> null
            }
            if (line != null) voice?.speak(spoken(line), uiLang())
            speakReady(missing, this@MainActivity)
        }
        // The helper was stopped: the stopped line is spoken once.
        LaunchedEffect(stoppedNotice) {
            if (stoppedNotice) {
                stoppedNotice = false
                voice?.speak(spoken(getString(R.string.stopped_line)), uiLang())
            }
        }
        // Whether the code entry screen is open instead of the not-connected screen.
        val showingCode = rememberSaveable { mutableStateOf(false) }
        when (missing) {
            // Tapping enable records rs_switch before settings opens, which moves restrictedStep
            // on. Cross-out is offered only to an enrolled device.
            TalkOps.Missing.HELPER_OFF -> HelperOffScreen(
                onOpenSwitch = {
                    prefs.edit().putBoolean("rs_switch", true).apply()
                    openAccessibilitySettings()
                },
                onTurnOff = if (enrolled) { { confirmTurnOff = true } } else null,
                restricted = restrictedLikely(),
                onOpenAppInfo = {
                    prefs.edit().putBoolean("rs_appinfo", true).apply()
                    openAppInfo()
                },
                step = rsStep,
                onStartOver = {
                    // Start the restricted-settings steps over.
                    prefs.edit().putBoolean("rs_switch", false).putBoolean("rs_appinfo", false).apply()
                    rsStep = restrictedStep()
                },
            )
            TalkOps.Missing.NOT_CONNECTED_YET ->
                if (showingCode.value) {
                    CodeScreen(
                        onDone = {
                            showingCode.value = false
                            CompanionAccessibilityService.instance?.refreshLink()
                        },
                        onBack = { showingCode.value = false },
                    )
                } else {
                    // A link error outranks the connecting text. With neither, the status is null.
                    val status = linkError
                        ?: if (linking) stringResource(R.string.connecting_by_link) else null
                    NotConnectedScreen(
                        error = status,
                        onTypeCode = { showingCode.value = true },
                    )
                }
            TalkOps.Missing.STOPPED -> StoppedScreen(
                onStartAgain = { CompanionAccessibilityService.instance?.resumeLink() },
                onTurnOff = { confirmTurnOff = true },
            )
            // The reconnect flag comes from linkIsReconnecting, so brief link drops do not show as
            // reconnecting.
            TalkOps.Missing.WAITING_FOR_RALDENOR ->
                WaitingScreen(reconnecting = linkReconnecting, onTurnOff = { confirmTurnOff = true })
            TalkOps.Missing.NONE -> {
                // Permissions the app needs that an older install may still lack.
                val needs = remember(permTick, resumeTick) {
                    StillNeededRules.needs(
                        granted(Manifest.permission.RECORD_AUDIO),
                        granted(Manifest.permission.READ_CONTACTS),
                    )
                }
                // -1 means not yet seeded. The first read takes the stored version, which defaults
                // to 0.
                if (stillNeededChecked < 0) {
                    stillNeededChecked = prefs.getInt(StillNeededRules.PREF_KEY, 0)
                }
                // The stored version and the version code go into shouldShow along with the needs
                // list, which decides whether the screen appears.
                if (StillNeededRules.shouldShow(true, stillNeededChecked, BuildConfig.VERSION_CODE, needs)) {
                    StillNeededScreen(
                        needs = needs,
                        onAllowMic = { stillNeededPermission.launch(Manifest.permission.RECORD_AUDIO) },
                        onAllowContacts = { stillNeededPermission.launch(Manifest.permission.READ_CONTACTS) },
                        onNotNow = { markStillNeededChecked() },
                    )
                } else {
                    // Nothing needed: mark the version as checked.
                    if (needs.isEmpty() && stillNeededChecked != BuildConfig.VERSION_CODE) {
                        LaunchedEffect(Unit) { markStillNeededChecked() }
                    }
                    TalkScreen(
                        reply = reply,
                        note = note,
                        busy = busy,
                        sharing = sharing,
                        onSend = { sendChat(it) },
                        onSpeak = { onSpeak() },
                        onStopSharing = {
                            CompanionAccessibilityService.instance?.stopSharing()
                            stoppedNotice = true
                        },
                        onTurnOff = { confirmTurnOff = true },
                        mapLink = mapLink,
                        onOpenMap = {
                            val link = mapLink
                            if (link != null) {
                                // For example, if no installed app can open the link, the
                                // exception is caught and the server error is said.
                                try {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                                } catch (_: Exception) {
                                    say(getString(R.string.talk_err_server))
                                }
                            }
                        },
                    )
                }
            }
        }
        // Drawn after the chosen screen, so it floats above any of them.
        if (confirmTurnOff) {
            AlertDialog(
                onDismissRequest = { confirmTurnOff = false },
                confirmButton = {
                    DangerButton(
                        stringResource(R.string.dialog_off_confirm),
                        onClick = { turnOff() },
                        modifier = Modifier.heightIn(min = 96.dp),
                    )
                },
                dismissButton = {
                    QuietButton(
                        stringResource(R.string.dialog_off_keep),
                        onClick = { confirmTurnOff = false },
                        modifier = Modifier.heightIn(min = 96.dp),
                    )
                },
                title = { Text(stringResource(R.string.dialog_off_title)) },
                text = { Text(stringResource(R.string.dialog_off_body)) },
                containerColor = RaldenorColors.seaGlass,
            )
        }
    }

    // A full-screen page: scrolling content on top, the actions pinned below it.
    @Composable
    private fun Page(
        top: @Composable ColumnScope.() -> Unit,
        bottom: @Composable ColumnScope.() -> Unit,
    ) {
        // The top column takes weight 1, so it fills the remaining height and scrolls. That keeps
        // the bottom actions always on screen.
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(horizontal = 24.dp),
        ) {
            Spacer(Modifier.height(32.dp))
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) { top() }
            Spacer(Modifier.height(16.dp))
            bottom()
            Spacer(Modifier.height(24.dp))
        }
    }

    @Composable
    private fun ConsentScreen(onAgree: () -> Unit, onDecline: () -> Unit) {
        // Agree is the primary action and decline the quiet one.
        Page(
            top = { Text(stringResource(R.string.consent_title)) },
            bottom = { with(ConsentScreenActions(onAgree, onDecline)) { Content() } },
        )
    }

    // Entry of a pairing code by hand.
    @Composable
    private fun CodeScreen(onDone: () -> Unit, onBack: () -> Unit) {
        // The typed code survives rotation. The connecting and error states reset on rotation.
        val code = rememberSaveable { mutableStateOf("") }
        val connecting = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf<Pair<Int, Int?>?>(null) }
        Page(
            top = { with(CodeScreenPageContent(code, connecting, error, this@MainActivity, onDone)) { Content() } },
            bottom = { with(CodeScreenActions(code, connecting, error, this@MainActivity, onDone, onBack)) { Content() } },
        )
    }

    @Composable
    private fun SharingPromptScreen(onDismiss: () -> Unit) {
        // The failure flag is shared by the body's caption and the Allow button.
        val failed = remember { mutableStateOf(false) }
        Page(
            top = { SharingPromptBody(failed) },
            bottom = { SharingPromptButtons(onDismiss, this@MainActivity, failed) },
        )
    }

    // The link is down and has already failed at least twice to come back.
    private fun linkIsReconnecting(): Boolean {
        // With no service instance, the link counts as not reconnecting.
        val link = CompanionAccessibilityService.instance?.link ?: return false
        // For example, a link in RECONNECTING with 1 attempt gives false, and with 2 attempts
        // gives true.
        return !link.isOpen() && link.state == LinkState.RECONNECTING && link.attempts >= 2
    }

    @Composable
    private fun StatusScreen(onTurnOff: () -> Unit) {
        // Each value starts from a direct read, then the keyed loop below polls it every second,
        // restarting on resume.
        var serviceOn by remember { mutableStateOf(serviceEnabled()) }
        var linkOpen by remember { mutableStateOf(CompanionAccessibilityService.instance?.link?.isOpen() == true) }
        var linkReconnecting by remember { mutableStateOf(linkIsReconnecting()) }
        var showDialog by remember { mutableStateOf(false) }
        var sharing by remember { mutableStateOf(SharingGate.shared.isSharing()) }
        var paused by remember { mutableStateOf(SharingGate.shared.isPaused()) }
        // Read once per resume, because the animation setting may change in system settings.
        val reduced = remember(resumeTick) { reducedMotion() }
        LaunchedEffect(resumeTick) {
            while (true) {
                serviceOn = serviceEnabled()
                linkOpen = CompanionAccessibilityService.instance?.link?.isOpen() == true
                linkReconnecting = linkIsReconnecting()
                sharing = SharingGate.shared.isSharing()
                paused = SharingGate.shared.isPaused()
                delay(1000)
            }
        }
        // Service off or paused shows OFF. An open link shows READY, then reconnecting, and
        // anything else shows CONNECTING.
        val presence = when {
            !serviceOn -> Presence.OFF
            paused -> Presence.OFF
            linkOpen -> Presence.READY
            linkReconnecting -> Presence.RECONNECTING
            else -> Presence.CONNECTING
        }
        // Paused outranks everything. Sharing shows only when the presence is also READY.
        val statusText = when {
            paused -> R.string.status_paused
            sharing && presence == Presence.READY -> R.string.status_sharing
            presence == Presence.READY -> R.string.status_ready
            presence == Presence.CONNECTING -> R.string.status_connecting
            presence == Presence.RECONNECTING -> R.string.status_reconnecting
            else -> R.string.status_off
        }
        // Gives the status text a spoken description of the presence for screen readers.
        val ringDesc = when (presence) {
            Presence.READY -> R.string.ring_desc_ready
            Presence.CONNECTING -> R.string.ring_desc_connecting
            Presence.RECONNECTING -> R.string.ring_desc_reconnecting
            Presence.OFF -> R.string.ring_desc_off
        }
        Page(
            top = {
                val ringText = stringResource(ringDesc)
                Text(
                    stringResource(statusText),
                    modifier = Modifier.semantics { contentDescription = ringText },
                )
            },
            bottom = {
                if (!serviceOn) {
                    // The buttons follow the same priority as the status: service off, then
                    // paused, then sharing.
                    PrimaryButton(stringResource(R.string.action_open_a11y), onClick = { openAccessibilitySettings() })
                    Spacer(Modifier.height(16.dp))
                    QuietButton(stringResource(R.string.action_turn_off), onClick = { showDialog = true })
                } else if (paused) {
                    PrimaryButton(stringResource(R.string.action_resume), onClick = {
                        CompanionAccessibilityService.instance?.resumeLink()
                        paused = false
                    })
                    Spacer(Modifier.height(16.dp))
                    QuietButton(stringResource(R.string.action_turn_off), onClick = { showDialog = true })
                } else if (sharing) {
                    // Local state changes at once, so the buttons switch before the next poll
                    // confirms it.
                    DangerButton(
                        stringResource(R.string.action_stop_sharing),
                        onClick = {
                            CompanionAccessibilityService.instance?.stopSharing()
                            sharing = false
                            paused = true
                        },
                        modifier = Modifier.fillMaxWidth().height(60.dp),
                    )
                    Spacer(Modifier.height(16.dp))
                    QuietButton(stringResource(R.string.action_turn_off), onClick = { showDialog = true })
                } else {
                    OutlineButton(stringResource(R.string.action_turn_off), onClick = { showDialog = true })
                }
            },
        )
        // Confirming closes the dialog first, then hands over to the caller's turn-off.
        if (showDialog) {
            AlertDialog(
                onDismissRequest = { showDialog = false },
                confirmButton = {
                    DangerButton(
                        stringResource(R.string.dialog_off_confirm),
                        onClick = {
                            showDialog = false
                            onTurnOff()
                        },
                        modifier = Modifier.heightIn(min = 96.dp),
                    )
                },
                dismissButton = {
                    QuietButton(
                        stringResource(R.string.dialog_off_keep),
                        onClick = { showDialog = false },
                        modifier = Modifier.heightIn(min = 96.dp),
                    )
                },
                title = { Text(stringResource(R.string.dialog_off_title)) },
                text = { Text(stringResource(R.string.dialog_off_body)) },
                containerColor = RaldenorColors.seaGlass,
            )
        }
    }
}
