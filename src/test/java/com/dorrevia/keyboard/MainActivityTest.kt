/*
 * Exercises MainActivity's setup screen: the status pills and the microphone request, the choices
 * of provider, key, language and mode, and the links into system settings and history. Most tests
 * launch a fresh activity and read its text views. Whether a choice is kept is checked by
 * launching a second activity or by reading Prefs directly. pick() answers whichever list dialog
 * the last click opened. Key tests that reach the network wait for the status line and then
 * inspect the requests the server received.
 */
package com.dorrevia.keyboard

import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {

    /**
     * setup() runs create, start and resume, so the screen has read Prefs and the system state
     * before the test looks at it.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Clicks one row of the latest list dialog, as a user choosing it would; the index also serves
     * as the row id.
     */
    private fun pick(index: Int) = (ShadowAlertDialog.getLatestDialog() as AlertDialog).listView.let {
        it.performItemClick(it, index, index.toLong())
    }

    @Test
    fun statusPillsFollowTheSystemOnResume() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertEquals("Not enabled yet", main.text(R.id.keyboardStatus))
        assertEquals("Microphone not allowed", main.text(R.id.micStatus))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.allowMic).visibility)
        // Listing the keyboard as enabled changes the pill only after pause and resume, where the
        // screen reads the system again.
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(
            listOf(InputMethodInfo(app.packageName, VoxImeService::class.java.name, "VoxBubble", null)))
        controller.pause().resume()
        assertEquals("Enabled — switch to it", main.text(R.id.keyboardStatus))
        grantMic()
        // Making it the default input method moves the pill to its last state.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.dorrevia.keyboard/.VoxImeService")
        controller.pause().resume()
        assertEquals("Active keyboard", main.text(R.id.keyboardStatus))
        assertEquals("Microphone allowed", main.text(R.id.micStatus))
        assertEquals(View.GONE, main.findViewById<View>(R.id.allowMic).visibility)
    }

    @Test
    fun keyboardSettingsOpen() {
        val main = launch()
        main.click(R.id.chooseKeyboard)
        main.click(R.id.openKeyboardSettings)
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun microphoneRequestAndItsAnswers() {
        val main = launch()
        main.click(R.id.allowMic)
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(android.Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        // -1 is PERMISSION_DENIED; the answer is handed straight to the activity, as the system
        // would after its dialog.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Without the microphone"))
        // The system permission and the callback's answer both say granted before the status line
        // is checked.
        grantMic()
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertEquals("Microphone ready. Go dictate.", ShadowToast.getTextOfLatestToast())
        assertEquals("Microphone allowed", main.text(R.id.micStatus))
    }

    @Test
    fun speechServiceChoiceDrivesTheKeyCardAndIsKept() {
        val main = launch()
        assertEquals("OpenAI", main.text(R.id.providerValue))
        main.click(R.id.providerRow)
        // Row 1 of the provider list is Groq.
        pick(1)
        assertEquals("Groq", main.text(R.id.providerValue))
        assertEquals(Provider.GROQ.tagline, main.text(R.id.providerTagline))
        assertEquals(Provider.GROQ.keyHint, main.findViewById<EditText>(R.id.apiKeyInput).hint.toString())
        assertTrue(main.text(R.id.keyStatus).startsWith("No Groq key yet"))
        assertEquals("Get a free key at console.groq.com/keys", main.text(R.id.getKeyLink))
        main.click(R.id.getKeyLink)
        assertEquals("https://console.groq.com/keys", shadowOf(main).nextStartedActivity.dataString)
        // A fresh activity still shows Groq, so the choice was stored.
        assertEquals("Groq", launch().text(R.id.providerValue))
    }

    @Test
    fun savingAKeyRefusesEmptyAndForeignKeysThenStoresEncryptedAndTests() {
        val main = launch()
        val input = main.findViewById<EditText>(R.id.apiKeyInput)
        // An empty field is refused before the key's form is checked at all.
        main.click(R.id.saveKey)
        assertEquals("Paste a key first.", main.text(R.id.keyStatus))
        // A key in Groq's form is refused while OpenAI is selected, and nothing is saved.
        input.setText("gsk_good")
        main.click(R.id.saveKey)
        assertTrue(main.text(R.id.keyStatus).startsWith("That does not look like a key for OpenAI"))
        assertFalse(Prefs(app).hasApiKey())
        // The spaces and newline around a pasted key are stripped before it is stored, and the
        // field is emptied.
        input.setText(" sk-good\n")
        main.click(R.id.saveKey)
        assertEquals("", input.text.toString())
        assertEquals("sk-good", Prefs(app).apiKey(Provider.OPENAI))
        // No raw preference value contains the key, so it is not stored as plain text.
        val stored = app.getSharedPreferences("dorrevia", 0).all.values.joinToString()
        assertFalse(stored.contains("sk-good"))
        waitFor { main.text(R.id.keyStatus) == "Connected. OpenAI speech is ready." }
        // The key check lists models first and then sends a transcription request; takeRequest
        // returns requests in arrival order.
        assertEquals(listOf("/v1/models", "/v1/audio/transcriptions"), List(2) { server.takeRequest().path })
    }

    @Test
    fun keyTestReportsARejectedKeyAndClearRemovesIt() {
        // With sk-good taken out of goodKeys, the test expects the server to turn the saved key
        // down.
        goodKeys.remove("sk-good")
        // Saved before launch, so the card opens in its key-saved state.
        Prefs(app).saveApiKey("sk-good")
        val main = launch()
        assertTrue(main.text(R.id.keyStatus).startsWith("A key for OpenAI is saved"))
        main.click(R.id.testKey)
        waitFor { main.text(R.id.keyStatus) == "OpenAI rejected the API key. Open VoxBubble and check the OpenAI key." }
        main.click(R.id.clearKey)
        assertEquals("OpenAI key removed from this phone.", main.text(R.id.keyStatus))
        assertEquals(null, Prefs(app).apiKey(Provider.OPENAI))
        // Once the key is cleared, Test stops before any request and asks for a key.
        main.click(R.id.testKey)
        assertEquals("Save your OpenAI key first.", main.text(R.id.keyStatus))
    }

    @Test
    fun targetLanguageModeAndAutoSpaceAreKept() {
        val main = launch()
        main.click(R.id.targetRow)
        // The position of Spanish in the same list the dialog shows.
        pick(Languages.all.indexOfFirst { it.code == "es" })
        main.click(R.id.modeRow)
        pick(1)
        // The switch change is kept right away; both the second launch and Prefs read it back.
        main.findViewById<Switch>(R.id.autoSpaceSwitch).isChecked = false
        val again = launch()
        assertEquals("Spanish", again.text(R.id.targetValue))
        assertEquals("Translate", again.text(R.id.modeValue))
        assertFalse(again.findViewById<Switch>(R.id.autoSpaceSwitch).isChecked)
        assertFalse(Prefs(app).autoSpace)
    }

    @Test
    fun tryTheKeyboardFocusesTheTestField() {
        val main = launch()
        main.click(R.id.tryKeyboard)
        assertTrue(main.findViewById<View>(R.id.testField).hasFocus())
        assertEquals("Choose VoxBubble in the keyboard list.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun historySummaryCountsThisWeekAndOpensHistory() {
        HistoryStore(app).apply { add("one two three", "TRANSCRIBE", "English", "OpenAI", "keyboard", 900); close() }
        val main = launch()
        // One entry of three words, counted under this week.
        assertEquals("3 words this week · 1 dictations", main.text(R.id.historySummary))
        main.click(R.id.openHistory)
        assertEquals(HistoryActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun needKeyFocusesTheKeyFieldAndNeedMicAsksForTheMicrophone() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(MainActivity.ACTION_NEED_KEY)).setup()
        val main = controller.get()
        assertTrue(main.findViewById<View>(R.id.apiKeyInput).hasFocus())
        // newIntent reaches the running activity, which answers NEED_MIC with a RECORD_AUDIO
        // request.
        controller.newIntent(Intent(MainActivity.ACTION_NEED_MIC))
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
    }
}
