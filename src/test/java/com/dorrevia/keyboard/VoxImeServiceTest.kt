/*
 * Runs VoxImeService's keyboard view against a real EditText. A shadow audio source plays the
 * voice, an input connection set by reflection lets commits reach the field, and the server
 * answers the speech requests. Before each test the keyboard is opened, the microphone is granted
 * and an OpenAI key is saved; after each test, cancel stops any recording still running. Controls
 * are found by row and position in the keyboard view. Tests that wait on background work use
 * waitFor or settle(). The last two tests drive WavRecorder on its own against the same source.
 */
package com.dorrevia.keyboard

import android.app.Activity
import android.os.Looper
import android.content.ClipboardManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import android.widget.TextView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.math.sin
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class VoxImeServiceTest : AppTest() {

    /** The microphone: a tone of [left] bytes, then silence until the recorder stops. */
    private val voice = object : ShadowAudioRecord.AudioRecordSource {
        // Read on the recorder's thread and written by the tests, hence @Volatile; tests that
        // speak a second time reset it first.
        @Volatile var left = 32_000
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            if (left <= 0) { Thread.sleep(5); return 0 }
            // Rounded down to an even count so no 16-bit sample is split: a 4097-byte buffer with
            // plenty left yields 4096 bytes.
            val n = minOf(sizeInBytes, left) and 1.inv()
            for (i in 0 until n / 2) {
                val sample = (8000 * sin(i / 8.0)).toInt()
                // Each sample goes out little-endian, low byte then high byte, and an amplitude of
                // 8000 keeps it inside the 16-bit range.
                audioData[offsetInBytes + 2 * i] = sample.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
            }
            left -= n
            return n
        }
    }
    private lateinit var field: EditText
    private lateinit var ime: VoxImeService
    private lateinit var keyboard: VoxKeyboardView
    private val sent = mutableListOf<KeyEvent>()

    @Before
    fun openKeyboardOnAField() {
        ShadowAudioRecord.setSourceProvider { voice }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        field = EditText(activity)
        activity.setContentView(field)
        ime = Robolectric.buildService(VoxImeService::class.java).create().get()
        keyboard = ime.onCreateInputView() as VoxKeyboardView
        // The wrapper records each key event before passing it on to the field's own connection;
        // add() returns true, so super always runs.
        connect(object : InputConnectionWrapper(field.onCreateInputConnection(EditorInfo()), true) {
            override fun sendKeyEvent(event: KeyEvent) = sent.add(event) && super.sendKeyEvent(event)
        })
        grantMic()
        Prefs(app).saveApiKey("sk-good")
    }

    @After
    fun closeKeyboard() = ime.onCancelTap()

    /**
     * The service's current connection is kept in this framework field, so setting it by
     * reflection is how the tests attach, replace or remove the field.
     */
    private fun connect(connection: Any?) = ReflectionHelpers.setField(ime, "mStartedInputConnection", connection)
    /**
     * Row 0 holds mode, language and settings, row 1 is the status text, row 2 holds cancel, mic
     * and retry, and row 3 the typing keys.
     */
    private fun control(row: Int, index: Int): View = (keyboard.getChildAt(row) as ViewGroup).getChildAt(index)
    private val status get() = (keyboard.getChildAt(1) as TextView).text.toString()
    private fun tapMic() = control(2, 1).performClick()

    /**
     * Thirty rounds of main-looper idle plus a 10 ms sleep, about 300 ms, for background results
     * to be posted and run.
     */
    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    /** Tap, speak for [ms], tap. */
    private fun dictate(ms: Long = 1000) {
        tapMic()
        waitFor { voice.left <= 0 }
        // The clock step sets the recording's length as the service measures it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        tapMic()
    }

    @Test
    fun dictationIsCommittedWithAutoSpaceAndSavedAsKeyboard() {
        dictate()
        // The trailing space comes from auto space.
        waitFor { field.text.toString() == "hello world " }
        val saved = HistoryStore(app).recent().single()
        assertEquals("keyboard" to "TRANSCRIBE", saved.source to saved.mode)
        assertEquals("Inserted", status)
    }

    @Test
    fun translateModeCommitsTheTranslation() {
        Prefs(app).apply { mode = DictationMode.TRANSLATE; targetCode = "es"; autoSpace = false }
        // The settings change after the keyboard has opened, so the input view is started again
        // before dictating.
        ime.onStartInputView(EditorInfo(), false)
        dictate()
        waitFor { field.text.toString() == "[hello world]" }
        // The second request carries the translation instruction, which names the target language.
        val system = List(2) { server.takeRequest() }.last().body.readUtf8()
        assertTrue(system.contains("into Spanish (Español)"))
    }

    @Test
    fun guardsStopTooShortRecordingsAndMissingKeyOrMicrophone() {
        dictate(ms = 200)
        assertEquals("Too short. Tap the microphone and speak a little longer.", status)
        Prefs(app).clearApiKey()
        tapMic()
        // With the key cleared, tapping the mic opens MainActivity to ask for one.
        assertEquals(MainActivity.ACTION_NEED_KEY, shadowOf(app).nextStartedActivity.action)
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
        // The key is still missing here, yet the microphone request comes out, so the microphone
        // is checked first.
        tapMic()
        assertEquals(MainActivity.ACTION_NEED_MIC, shadowOf(app).nextStartedActivity.action)
        // None of the guarded taps reached the server.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun retryResendsTheLastRecordingAfterAFailure() {
        // The first request is answered with 503.
        failNext = 503
        dictate()
        waitFor { status == "OpenAI is temporarily unavailable. Try again in a moment." }
        assertEquals(View.VISIBLE, control(2, 2).visibility)
        control(2, 2).performClick()
        waitFor { field.text.toString() == "hello world " }
        val sizes = List(2) { server.takeRequest().bodySize }
        // Equal body sizes show that retry sent the same recording again.
        assertEquals(sizes[0], sizes[1])
    }

    @Test
    fun cancelDropsTheRecording() {
        tapMic()
        waitFor { voice.left <= 0 }
        // Cancel is tapped while audio is still being captured.
        control(2, 0).performClick()
        assertEquals("Tap the mic and speak", status)
        tapMic()
        assertEquals("Listening… tap to stop", status)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun aNewFieldDuringTheHistoryWriteGetsNothing() {
        // An open transaction on a second connection holds back the service's history write until
        // it ends.
        val otherWriter = HistoryStore(app).writableDatabase.apply { beginTransaction() }
        dictate()
        server.takeRequest()
        settle()
        // A new field is entered while the write waits; after the write finishes, the text must
        // not land in it.
        ime.onStartInputView(EditorInfo(), false)
        otherWriter.endTransaction()
        waitFor { HistoryStore(app).totalEntries() == 1 }
        settle()
        assertEquals("", field.text.toString())
    }

    @Test
    fun aCancelledJobEndingLateLeavesTheNextOneCancellable() {
        val gates = List(2) { CountDownLatch(1) }
        val answer = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            // Each request blocks on its own latch: requestCount already includes the current
            // request, so the first request waits on gates[0] and the second on gates[1].
            override fun dispatch(request: RecordedRequest) = gates[server.requestCount - 1].await().let { answer.dispatch(request) }
        }
        dictate()
        waitFor { server.requestCount == 1 }
        // Leaving the field cancels the first job while its request is still held.
        ime.onStartInputView(EditorInfo(), false)
        voice.left = 32_000
        dictate()
        waitFor { server.requestCount == 2 }
        // The cancelled first job finishes only after the second job has started; its late end
        // must not undo the second job's cancellation.
        gates[0].countDown()
        settle()
        ime.onStartInputView(EditorInfo(), false)
        // The second job was cancelled before its release, so the field stays empty only if that
        // cancellation still held.
        gates[1].countDown()
        settle()
        assertEquals("", field.text.toString())
    }

    @Test
    fun modeAndLanguageChosenOnTheKeyboardAreSaved() {
        // The first control switches the mode to Translate; the second opens the language menu,
        // whose item 1 is Spanish.
        control(0, 0).performClick()
        control(0, 1).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        assertEquals(DictationMode.TRANSLATE, Prefs(app).mode)
        assertEquals("es", Prefs(app).targetCode)
        assertEquals("Spanish", (control(0, 1) as TextView).text.toString())
    }

    @Test
    fun keysTypeDeleteEnterAndOpenSettings() {
        // Keys 2, 3 and 1 type '?', a space and '.' in that order, giving "? .".
        control(3, 2).performClick()
        control(3, 3).performClick()
        control(3, 1).performClick()
        assertEquals("? .", field.text.toString())
        // Delete with no selection removes one character.
        control(3, 4).performClick()
        assertEquals("? ", field.text.toString())
        field.setSelection(0, 2)
        // With a selection, delete removes the whole selection.
        control(3, 4).performClick()
        assertEquals("", field.text.toString())
        control(3, 5).performClick()
        // Enter goes out as a key press, down then up, rather than as committed text.
        assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), sent.filter { it.keyCode == KeyEvent.KEYCODE_ENTER }.map { it.action })
        control(0, 2).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun withoutAnInputConnectionTheTextGoesToTheClipboard() {
        // No connection at all, as when the field has gone away.
        connect(null)
        dictate()
        waitFor { ShadowToast.getTextOfLatestToast() == "Text copied — the field is no longer active." }
        // Text sent to the clipboard carries no auto space.
        assertEquals("hello world", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun recordingStopsAtTheCapAndIsProcessed() {
        voice.left = Int.MAX_VALUE
        tapMic()
        // 121 s is past the 120 s cap, so the recording stops and is sent without a second tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121))
        waitFor { field.text.toString() == "hello world " }
        // The body is larger than 120 s of audio at 32,000 bytes per second.
        assertTrue(server.takeRequest().bodySize > 120 * 32_000)
    }

    @Test
    fun wavRecorderStartedAgainAfterTheCapKeepsItsAudio() {
        voice.left = Int.MAX_VALUE
        val recorder = WavRecorder()
        val capped = CountDownLatch(1)
        // The latch opens when the recorder reports the cap.
        recorder.onLimitReached = capped::countDown
        assertTrue(recorder.start())
        capped.await()
        voice.left = 0
        // start() after the cap succeeds, and stop() still returns the audio captured before the
        // cap.
        assertTrue(recorder.start())
        assertTrue(recorder.stop()!!.size > 120 * 32_000)
    }

    @Test
    fun wavRecorderWritesAPcmHeader() {
        val recorder = WavRecorder()
        assertTrue(recorder.start())
        waitFor { voice.left <= 0 }
        val wav = recorder.stop()!!
        val header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        // 44 header bytes plus the 32,000 data bytes the source handed out.
        assertEquals(32_044, wav.size)
        // Standard WAV fields: the RIFF size 36 + data at offset 4, the fmt size 16 at 16, 16,000
        // Hz at 24, 32,000 bytes per second at 28 (16-bit mono), and the data size at 40.
        assertEquals(listOf(36 + 32_000, 16, 16_000, 32_000, 32_000), listOf(header.getInt(4), header.getInt(16), header.getInt(24), header.getInt(28), header.getInt(40)))
        assertEquals("RIFFWAVEdata", String(wav, 0, 4) + String(wav, 8, 4) + String(wav, 36, 4))
    }
}
