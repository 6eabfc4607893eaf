/*
 * Runs the settings screen for the dictation keyboard and its floating bubble. It shows status
 * pills for keyboard setup, microphone permission, the saved API key, the bubble's overlay and
 * accessibility state, and this week's dictation totals, and it lets the user change provider,
 * target language, mode and auto-spacing. onCreate binds every view and listener, then calls
 * handleIntent and refresh. refresh re-reads Prefs and system state and rewrites every status, so
 * it runs again after each change, in onResume and after a permission result. Key checks run in a
 * main-thread coroutine scope that onDestroy cancels, and testJob allows only one check at a time.
 */
package com.dorrevia.keyboard

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {

    private lateinit var prefs: Prefs
    /**
     * Coroutines here resume on the main thread, so key-check results can write to views directly.
     * SupervisorJob keeps one failed check from cancelling the scope for later checks. onDestroy
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the running key check so that a new test or a provider switch can cancel it before a
     * stale result overwrites the status of a different key.
     */
    private var testJob: Job? = null

    private lateinit var keyboardStatus: TextView
    private lateinit var micStatus: TextView
    private lateinit var keyStatus: TextView
    private lateinit var targetValue: TextView
    private lateinit var modeValue: TextView
    private lateinit var apiKeyInput: EditText
    private lateinit var testField: EditText
    private lateinit var autoSpaceSwitch: Switch
    private lateinit var providerValue: TextView
    private lateinit var providerTagline: TextView

    private lateinit var bubbleStatus: TextView
    private lateinit var allowMic: TextView
    private lateinit var allowOverlay: TextView
    private lateinit var enableAccessibility: TextView
    private lateinit var bubbleToggle: TextView
    private lateinit var bubbleNote: TextView
    private lateinit var historySummary: TextView

    // While we set the switch programmatically we must not write prefs back.
    private var suppressSwitch = false

    /**
     * Every lateinit view must be assigned before handleIntent and refresh run, because both write
     * to them; touching an unassigned one throws UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.statusBarColor = getColor(R.color.ink)
        window.navigationBarColor = getColor(R.color.ink)

        // Created before any listener is set, since the switch listener and refresh both read and
        // write it.
        prefs = Prefs(this)

        keyboardStatus = findViewById(R.id.keyboardStatus)
        micStatus = findViewById(R.id.micStatus)
        keyStatus = findViewById(R.id.keyStatus)
        targetValue = findViewById(R.id.targetValue)
        modeValue = findViewById(R.id.modeValue)
        apiKeyInput = findViewById(R.id.apiKeyInput)
        testField = findViewById(R.id.testField)
        autoSpaceSwitch = findViewById(R.id.autoSpaceSwitch)
        providerValue = findViewById(R.id.providerValue)
        providerTagline = findViewById(R.id.providerTagline)

        bubbleStatus = findViewById(R.id.bubbleStatus)
        allowMic = findViewById(R.id.allowMic)
        allowOverlay = findViewById(R.id.allowOverlay)
        enableAccessibility = findViewById(R.id.enableAccessibility)
        bubbleToggle = findViewById(R.id.bubbleToggle)
        bubbleNote = findViewById(R.id.bubbleNote)
        historySummary = findViewById(R.id.historySummary)

        findViewById<View>(R.id.openKeyboardSettings).setOnClickListener { openKeyboardSettings() }
        findViewById<View>(R.id.chooseKeyboard).setOnClickListener { chooseKeyboard() }
        allowMic.setOnClickListener { requestMic() }
        allowOverlay.setOnClickListener { openOverlaySettings() }
        enableAccessibility.setOnClickListener { openAccessibilitySettings() }
        bubbleToggle.setOnClickListener { toggleBubble() }
        findViewById<View>(R.id.openHistory).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        findViewById<View>(R.id.saveKey).setOnClickListener { saveKey() }
        findViewById<View>(R.id.testKey).setOnClickListener { testKey() }
        findViewById<View>(R.id.getKeyLink).setOnClickListener { openKeyPage() }
        findViewById<View>(R.id.clearKey).setOnClickListener { clearKey() }
        findViewById<View>(R.id.providerRow).setOnClickListener { chooseProvider() }
        findViewById<View>(R.id.targetRow).setOnClickListener { chooseTarget() }
        findViewById<View>(R.id.modeRow).setOnClickListener { chooseMode() }
        findViewById<View>(R.id.tryKeyboard).setOnClickListener { openTestField() }

        // Only user taps should persist; refresh sets isChecked itself with suppressSwitch raised,
        // so this callback ignores that change.
        autoSpaceSwitch.setOnCheckedChangeListener { _, checked ->
            if (!suppressSwitch) prefs.autoSpace = checked
        }

        // Runs before refresh; the NEED_KEY branch posts its status text so that the text lands
        // after the refresh that follows.
        handleIntent()
        refresh()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so handleIntent reads the new action; without this, getIntent
        // would still return the intent that first launched the activity.
        setIntent(intent)
        handleIntent()
        refresh()
    }

    /**
     * Reacts to the two request actions that other components may send. Clearing the action first
     * means a later call on the same intent does nothing, so the mic prompt or key prompt is not
     * repeated.
     */
    private fun handleIntent() {
        when (intent?.action) {
            ACTION_NEED_MIC -> {
                intent.action = null
                requestMic()
            }
            ACTION_NEED_KEY -> {
                intent.action = null
                // Take them straight to the key field and open it.
                apiKeyInput.requestFocus()
                // Posted, so that it follows the refresh() that runs next and again in onResume().
                keyStatus.post {
                    keyStatus.text = "Paste your ${prefs.provider.label} API key to start dictating."
                    keyStatus.setTextColor(getColor(R.color.amber))
                }
                // The 250 ms delay gives the focus request time to take effect before the soft
                // keyboard is asked for; SHOW_IMPLICIT leaves the system free to decline.
                apiKeyInput.postDelayed({
                    getSystemService(InputMethodManager::class.java)
                        .showSoftInput(apiKeyInput, InputMethodManager.SHOW_IMPLICIT)
                }, 250)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * Rebuilds the whole screen from current state, so calling it repeatedly is harmless. The
     * keyboard pill checks the most complete state first: if the keyboard is enabled but another
     * input method is the default, the pill is WARN "Enabled — switch to it".
     */
    private fun refresh() {
        val imeEnabled = isKeyboardEnabled()
        val imeSelected = isKeyboardSelected()
        when {
            imeSelected -> setPill(keyboardStatus, "Active keyboard", PillState.OK)
            imeEnabled -> setPill(keyboardStatus, "Enabled — switch to it", PillState.WARN)
            else -> setPill(keyboardStatus, "Not enabled yet", PillState.OFF)
        }

        // The Allow button is hidden once the permission is granted, so the user only sees it when
        // there is something to do.
        val hasMic = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (hasMic) {
            setPill(micStatus, "Microphone allowed", PillState.OK)
            allowMic.visibility = View.GONE
        } else {
            setPill(micStatus, "Microphone not allowed", PillState.WARN)
            allowMic.visibility = View.VISIBLE
        }

        val provider = prefs.provider
        providerValue.text = provider.label
        providerTagline.text = provider.tagline

        // With a key saved, the hint invites replacing it; otherwise the hint falls back to the
        // provider's own keyHint.
        if (prefs.hasApiKey()) {
            keyStatus.text = "A key for ${provider.label} is saved. It is encrypted with the Android Keystore."
            keyStatus.setTextColor(getColor(R.color.green))
            apiKeyInput.hint = "${provider.label} key saved — paste a new one to replace it"
        } else {
            // This when is used as a value with no else branch, so Kotlin requires it to cover
            // every Provider; adding a provider will fail to compile here and at the link text
            // below until each case gets a message.
            keyStatus.text = when (provider) {
                Provider.GROQ -> "No Groq key yet. Create one free at console.groq.com/keys — no card needed."
                Provider.OPENAI -> "No OpenAI key saved. OpenAI API credit is separate from ChatGPT Plus."
            }
            keyStatus.setTextColor(getColor(R.color.muted))
            apiKeyInput.hint = provider.keyHint
        }

        findViewById<TextView>(R.id.getKeyLink).text = when (provider) {
            Provider.GROQ -> "Get a free key at console.groq.com/keys"
            Provider.OPENAI -> "Get a key at platform.openai.com/api-keys"
        }

        targetValue.text = prefs.target().english

        // Any mode other than TRANSCRIBE is shown as "Translate".
        modeValue.text = if (prefs.mode == DictationMode.TRANSCRIBE) {
            "Transcribe"
        } else {
            "Translate"
        }

        // Raising the flag around the assignment keeps the switch listener from writing the same
        // value back into prefs.
        suppressSwitch = true
        autoSpaceSwitch.isChecked = prefs.autoSpace
        suppressSwitch = false

        refreshBubbleCard()
        refreshHistoryCard()
    }

    /**
     * Opens a history store only long enough to read two totals and closes it before formatting.
     * NumberFormat.getIntegerInstance uses the default locale, so 12345 words shows as "12,345"
     * under US English.
     */
    private fun refreshHistoryCard() {
        val store = HistoryStore(this)
        val words = store.weekWords()
        val count = store.totalEntries()
        store.close()
        val format = NumberFormat.getIntegerInstance()
        historySummary.text = "${format.format(words)} words this week · ${format.format(count)} dictations"
    }

    /**
     * Pill priority runs as follows: a running bubble wins, then missing overlay permission, then
     * accessibility decides between inserting and copying. For example, with the overlay allowed,
     * the bubble stopped and accessibility off, the pill is WARN "Ready — copies text".
     */
    private fun refreshBubbleCard() {
        val overlayAllowed = Settings.canDrawOverlays(this)
        val accessibilityAllowed = isAccessibilityEnabled()
        val running = BubbleService.isRunning()

        val bubbleState = when {
            running -> PillState.OK to "Bubble visible"
            !overlayAllowed -> PillState.WARN to "Overlay permission needed"
            accessibilityAllowed -> PillState.OK to "Ready — inserts text"
            else -> PillState.WARN to "Ready — copies text"
        }
        setPill(bubbleStatus, bubbleState.second, bubbleState.first)

        allowOverlay.text = if (overlayAllowed) "Overlay allowed" else "Allow display over other apps"
        // Unlike the mic button, this button stays visible in both states and only its label
        // changes.
        enableAccessibility.visibility = View.VISIBLE
        bubbleNote.text = "Automatic insertion uses Android Accessibility to place the text in the focused field. It only reads that field when you finish dictating. Without it, VoxBubble copies the text so you can paste it."
        enableAccessibility.text = if (accessibilityAllowed) {
            "Automatic insertion enabled"
        } else {
            "Enable automatic text insertion"
        }

        bubbleToggle.text = if (running) "Hide floating bubble" else "Show floating bubble"
    }

    /**
     * Looks for this app's service among the enabled accessibility services, matching on package
     * and the class-name suffix. FEEDBACK_ALL_MASK includes services of every feedback type, and
     * entries with no resolveInfo or serviceInfo count as no match.
     */
    private fun isAccessibilityEnabled(): Boolean {
        val services = getSystemService(AccessibilityManager::class.java)
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        return services.any { info ->
            val service = info.resolveInfo?.serviceInfo ?: return@any false
            service.packageName == packageName && service.name.endsWith("VoxAccessibilityService")
        }
    }

    /**
     * The "package:" URI opens the overlay toggle for this app directly. If no activity handles
     * the intent, the exception is caught and a toast describes the manual path.
     */
    private fun openOverlaySettings() {
        if (Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Overlay is already allowed.", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        } catch (e: Exception) {
            Toast.makeText(this, "Open Settings and allow display over other apps.", Toast.LENGTH_LONG).show()
        }
    }

    private fun openAccessibilitySettings() {
        try {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            Toast.makeText(this, "Choose VoxBubble text insertion and turn it on.", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Open Settings, then Accessibility, then VoxBubble.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The hide path clears bubbleEnabled, sends ACTION_HIDE with a plain startService, and
     * refreshes the card 350 ms later, because the service receives the command asynchronously and
     * isRunning may not have changed yet.
     */
    private fun toggleBubble() {
        if (BubbleService.isRunning()) {
            prefs.bubbleEnabled = false
            startService(Intent(this, BubbleService::class.java).setAction(BubbleService.ACTION_HIDE))
            Toast.makeText(this, "Floating bubble hidden.", Toast.LENGTH_SHORT).show()
            bubbleToggle.postDelayed({ refreshBubbleCard() }, 350)
            return
        }

        showBubble()
    }

    /**
     * Checks three preconditions in order: overlay, microphone, key. It stops at the first one
     * that is missing and sends the user to fix it. bubbleEnabled is set before the start and
     * reset if startForegroundService throws, so the pref matches what the system accepted. The
     * card is refreshed after 500 ms for the same reason as in the hide path.
     */
    private fun showBubble() {
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Allow VoxBubble to display over other apps first.", Toast.LENGTH_LONG).show()
            openOverlaySettings()
            return
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Allow the microphone first.", Toast.LENGTH_LONG).show()
            requestMic()
            return
        }
        if (!prefs.hasApiKey()) {
            Toast.makeText(this, "Add your ${prefs.provider.label} API key first.", Toast.LENGTH_LONG).show()
            apiKeyInput.requestFocus()
            return
        }

        try {
            prefs.bubbleEnabled = true
            startForegroundService(
                Intent(this, BubbleService::class.java).setAction("com.dorrevia.keyboard.BUBBLE_SHOW")
            )
            Toast.makeText(this, "Bubble is on. Open Claude, tap the bubble, and speak.", Toast.LENGTH_LONG).show()
            bubbleToggle.postDelayed({ refreshBubbleCard() }, 500)
        } catch (e: Exception) {
            prefs.bubbleEnabled = false
            Toast.makeText(this, "Android refused the bubble: ${e.message ?: "unknown error"}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Each state selects a matching background drawable and text colour in setPill.
     */
    private enum class PillState { OK, WARN, OFF }

    private fun setPill(view: TextView, label: String, state: PillState) {
        view.text = label
        when (state) {
            PillState.OK -> {
                view.setBackgroundResource(R.drawable.bg_pill_ok)
                view.setTextColor(getColor(R.color.green))
            }
            PillState.WARN -> {
                view.setBackgroundResource(R.drawable.bg_pill_warn)
                view.setTextColor(getColor(R.color.amber))
            }
            PillState.OFF -> {
                view.setBackgroundResource(R.drawable.bg_pill_off)
                view.setTextColor(getColor(R.color.muted))
            }
        }
    }

    /**
     * True if any enabled input method belongs to this package, even when it is not the current
     * default.
     */
    private fun isKeyboardEnabled(): Boolean {
        val imm = getSystemService(InputMethodManager::class.java)
        return imm.enabledInputMethodList.any { it.packageName == packageName }
    }

    /**
     * DEFAULT_INPUT_METHOD holds a component id that begins with the package name. A missing
     * setting becomes an empty string, which never matches, so the result is false.
     */
    private fun isKeyboardSelected(): Boolean {
        val current = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) ?: ""
        return current.startsWith(packageName)
    }

    private fun openKeyboardSettings() {
        try {
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        } catch (e: Exception) {
            Toast.makeText(this, "Open Settings, then Languages & input, then Keyboards.", Toast.LENGTH_LONG).show()
        }
    }

    private fun chooseKeyboard() {
        getSystemService(InputMethodManager::class.java).showInputMethodPicker()
    }

    /**
     * If the permission is already granted, the screen is refreshed and the user is told.
     * Otherwise the system dialog opens, tagged with REQUEST_MIC, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private fun requestMic() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            refresh()
            Toast.makeText(this, "Microphone is already allowed.", Toast.LENGTH_SHORT).show()
            return
        }
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MIC)
    }

    /**
     * Refreshes whatever the outcome. firstOrNull treats an empty grantResults, as happens when
     * the request is interrupted, as a denial.
     */
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_MIC) {
            refresh()
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Microphone ready. Go dictate.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Without the microphone, VoxBubble cannot hear you. Enable it in Android Settings.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Trims the input, then rejects it if blank or if it lacks the current provider's keyPrefix.
     * On an encryption failure the pasted text stays in the field so it can be retried. On success
     * the field is cleared and refresh runs before the new status text, since refresh rewrites
     * keyStatus; testKey then checks the key right away.
     */
    private fun saveKey() {
        val provider = prefs.provider
        val value = apiKeyInput.text.toString().trim()
        if (value.isBlank()) {
            keyStatus.text = "Paste a key first."
            keyStatus.setTextColor(getColor(R.color.coral))
            return
        }
        if (!value.startsWith(provider.keyPrefix)) {
            keyStatus.text = "That does not look like a key for ${provider.label}. It starts with ${provider.keyPrefix}."
            keyStatus.setTextColor(getColor(R.color.coral))
            return
        }
        try {
            prefs.saveApiKey(value)
        } catch (e: Exception) {
            keyStatus.text = "Could not encrypt the key on this phone: ${e.message ?: "unknown error"}"
            keyStatus.setTextColor(getColor(R.color.coral))
            return
        }
        apiKeyInput.setText("")
        refresh()
        keyStatus.text = "Saved. Checking the connection…"
        keyStatus.setTextColor(getColor(R.color.copper))
        testKey()
    }

    /**
     * Reads the saved key for the current provider and cancels any earlier check. It then runs
     * checkKey and checkAudio in sequence; each returns null on success or a message to show. The
     * audio check only runs if the key check passes, and the status turns green only when both
     * return null.
     */
    private fun testKey() {
        val provider = prefs.provider
        val key = prefs.apiKey(provider)
        if (key.isNullOrBlank()) {
            keyStatus.text = "Save your ${provider.label} key first."
            keyStatus.setTextColor(getColor(R.color.coral))
            return
        }
        testJob?.cancel()
        keyStatus.text = "Testing the ${provider.label} key…"
        keyStatus.setTextColor(getColor(R.color.copper))
        testJob = scope.launch {
            val api = ApiClient(key, provider)
            val keyProblem = api.checkKey()
            if (keyProblem != null) {
                keyStatus.text = keyProblem
                keyStatus.setTextColor(getColor(R.color.coral))
                return@launch
            }
            val audioProblem = api.checkAudio()
            if (audioProblem == null) {
                keyStatus.text = "Connected. ${provider.label} speech is ready."
                keyStatus.setTextColor(getColor(R.color.green))
            } else {
                keyStatus.text = audioProblem
                keyStatus.setTextColor(getColor(R.color.coral))
            }
        }
    }

    /**
     * Index 0 is OpenAI and index 1 is Groq, matching the label order. A switch cancels any
     * running check and empties the field, because text pasted there was meant for the previous
     * provider.
     */
    private fun chooseProvider() {
        val labels = arrayOf<CharSequence>(
            "OpenAI — paid API credit",
            "Groq — free tier, no card"
        )
        val selected = if (prefs.provider == Provider.OPENAI) 0 else 1
        AlertDialog.Builder(
            this,
            android.R.style.Theme_Material_Dialog_Alert
        )
            .setTitle("Speech service")
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                testJob?.cancel()
                prefs.provider = if (which == 0) Provider.OPENAI else Provider.GROQ
                apiKeyInput.setText("")
                refresh()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun chooseTarget() {
        val all = Languages.all
        val labels = all.map { "${it.native}   ·   ${it.english}" }.toTypedArray()
        // indexOfFirst returns -1 when the stored code is not in the list; coerceAtLeast(0) then
        // preselects the first language instead of showing no selection.
        val selected = all.indexOfFirst { it.code == prefs.targetCode }.coerceAtLeast(0)

        AlertDialog.Builder(
            this,
            android.R.style.Theme_Material_Dialog_Alert
        )
            .setTitle("Translate into")
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                prefs.targetCode = all[which].code
                refresh()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun chooseMode() {
        val labels = arrayOf<CharSequence>(
            "Transcribe what I said",
            "Translate into the chosen language"
        )
        // The dialog indices map to modes the same way as the labels: 0 is transcribe and 1 is
        // translate.
        val selected = if (prefs.mode == DictationMode.TRANSCRIBE) 0 else 1

        AlertDialog.Builder(
            this,
            android.R.style.Theme_Material_Dialog_Alert
        )
            .setTitle("Default action")
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                prefs.mode = if (which == 0) DictationMode.TRANSCRIBE else DictationMode.TRANSLATE
                refresh()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Puts the caret at the end of the text. If this keyboard is not the default input method, the
     * input-method picker opens instead of the keyboard; otherwise the keyboard is requested after
     * 120 ms so the focus change can take effect first.
     */
    private fun openTestField() {
        testField.requestFocus()
        testField.setSelection(testField.text.length)
        val imm = getSystemService(InputMethodManager::class.java)
        if (!isKeyboardSelected()) {
            imm.showInputMethodPicker()
            Toast.makeText(this, "Choose VoxBubble in the keyboard list.", Toast.LENGTH_LONG).show()
        } else {
            testField.postDelayed({
                imm.showSoftInput(testField, InputMethodManager.SHOW_IMPLICIT)
            }, 120)
        }
    }

    private fun clearKey() {
        // The provider is read before clearing so the removal message can still name it. refresh
        // runs before the message so it does not overwrite it.
        val provider = prefs.provider
        prefs.clearApiKey()
        apiKeyInput.setText("")
        refresh()
        keyStatus.text = "${provider.label} key removed from this phone."
        keyStatus.setTextColor(getColor(R.color.muted))
    }

    /**
     * If no app can open the URL, the toast shows the address so the user can open it by hand.
     */
    private fun openKeyPage() {
        val url = prefs.provider.keyUrl
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "Open $url in a browser.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        // Cancelling the scope stops any running key check, so it cannot write to this activity's
        // views after the activity is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * REQUEST_MIC tags the permission request so its result can be recognised. The two action
     * strings let other components start this screen and ask for the microphone or for a key.
     */
    companion object {
        private const val REQUEST_MIC = 41
        const val ACTION_NEED_KEY = "com.dorrevia.keyboard.NEED_KEY"
        const val ACTION_NEED_MIC = "com.dorrevia.keyboard.NEED_MIC"
    }
}
