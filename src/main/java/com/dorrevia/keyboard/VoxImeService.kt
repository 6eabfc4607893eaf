package com.dorrevia.keyboard

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * DorreVia as an Android keyboard.
 *
 * Tap the mic once to start, again to stop — the recording is captured as
 * WAV, transcribed, then (in translate mode) translated, and the result is
 * committed straight into the field you're typing in.
 *
 * IMEs keep a single instance alive across many input sessions. Everything
 * that belongs to one session (recording, the network job, the elapsed-time
 * timer) is released in [onFinishInput].
 */
class VoxImeService : InputMethodService(), VoxKeyboardView.Listener {

    /**
     * SupervisorJob keeps one failed job from cancelling the scope. Main.immediate keeps every
     * view update on the main thread, and starts a launch inline when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var prefs: Prefs
    private lateinit var history: HistoryStore

    private var keyboardView: VoxKeyboardView? = null
    private var recorder: WavRecorder? = null
    private var processingJob: Job? = null
    private var timer: Runnable? = null

    /** WAV kept for the current session only — enables "retry" after a failure. */
    private var lastWav: ByteArray? = null

    private var listening = false
    private var processing = false

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        history = HistoryStore(this)
    }

    override fun onCreateInputView(): View {
        val view = VoxKeyboardView(this)
        view.setListener(this)
        view.mode = prefs.mode
        view.targetLanguage = prefs.target()
        view.setIdle()
        keyboardView = view
        return view
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Settings can change while the keyboard is hidden; pick them up here.
        keyboardView?.mode = prefs.mode
        keyboardView?.targetLanguage = prefs.target()
        // A new field starts clean: any recording, job and retry WAV from the previous field are
        // dropped.
        cancelAll()
    }

    override fun onFinishInput() {
        cancelAll()
        super.onFinishInput()
    }

    override fun onDestroy() {
        cancelAll()
        // After this the scope can launch nothing more, so cancelAll() runs first while the view
        // can still be reset.
        scope.cancel()
        history.close()
        super.onDestroy()
    }

    // Never switch to fullscreen extract mode.
    override fun onEvaluateFullscreenMode(): Boolean = false

    // ─────────────────────────────────────────────────────────────────────
    // View events
    // ─────────────────────────────────────────────────────────────────────

    override fun onMicTap() {
        if (listening) stopAndProcess() else startRecording()
    }

    override fun onCancelTap() = cancelAll()

    override fun onRetryTap() {
        val wav = lastWav
        if (wav == null) {
            keyboardView?.setError("Nothing to retry. Tap the microphone.")
        } else {
            // Retry passes no duration, so history records 0 ms for retried results.
            process(wav)
        }
    }

    override fun onSettingsTap() = openApp(null)

    override fun onModeSelected(mode: DictationMode) {
        prefs.mode = mode
    }

    override fun onLanguageSelected(language: Language) {
        prefs.targetCode = language.code
    }

    override fun onText(text: String) {
        currentInputConnection?.commitText(text, 1)
    }

    override fun onBackspace() {
        val ic = currentInputConnection ?: return
        // Flag 0 asks for the selection as plain text, without styles.
        val selected = ic.getSelectedText(0)
        if (!selected.isNullOrEmpty()) {
            // Committing an empty string replaces the selection, deleting it as one unit.
            ic.commitText("", 1)
            return
        }
        // Fallback covers fields whose editor doesn't handle deleteSurroundingText.
        if (!ic.deleteSurroundingText(1, 0)) {
            // A full DEL press is a down event followed by an up event.
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
        }
    }

    override fun onEnter() {
        val ic = currentInputConnection ?: return
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    // ─────────────────────────────────────────────────────────────────────
    // Recording
    // ─────────────────────────────────────────────────────────────────────

    private fun startRecording() {
        // The mic stays inactive while a result is still being produced.
        if (processing) return

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            keyboardView?.setError("Microphone permission is needed. Allow it in VoxBubble.")
            openApp(MainActivity.ACTION_NEED_MIC)
            return
        }
        if (!prefs.hasApiKey()) {
            keyboardView?.setError("Add your ${prefs.provider.label} API key in VoxBubble first.")
            openApp(MainActivity.ACTION_NEED_KEY)
            return
        }

        val wav = WavRecorder()
        // Level callbacks can arrive off the main thread, so they are posted before touching the
        // view.
        wav.onLevel = { level -> handler.post { keyboardView?.setLevel(level) } }
        wav.onError = { message ->
            // The recorder thread calls back too — hop to the main looper so
            // the view is only ever touched from one thread.
            handler.post {
                listening = false
                stopTimer()
                recorder?.cancel()
                recorder = null
                keyboardView?.setError(message)
            }
        }
        // Posted from the recorder side. The listening check drops it if a tap already stopped the
        // recording.
        wav.onLimitReached = { handler.post { if (listening) stopAndProcess() } }

        if (!wav.start()) {
            listening = false
            return
        }

        recorder = wav
        // A new recording discards the old WAV, so retry never resends audio from before it.
        lastWav = null
        listening = true
        keyboardView?.setListening(true)
        startTimer()
    }

    private fun stopAndProcess() {
        if (!listening) return
        listening = false
        stopTimer()

        // The recorder field is cleared before stop(), so a late error callback finds nothing to
        // cancel.
        val wav = recorder ?: return
        recorder = null
        val durationMs = wav.durationMs
        val bytes = wav.stop()

        keyboardView?.setIdle("Preparing…")
        // Recordings under 350 ms, or with no bytes, are rejected and not kept for retry.
        if (bytes == null || durationMs < 350L) {
            keyboardView?.setError("Too short. Tap the microphone and speak a little longer.")
            return
        }
        lastWav = bytes
        process(bytes, durationMs)
    }

    // ─────────────────────────────────────────────────────────────────────
    // Transcription → optional translation → insertion
    // ─────────────────────────────────────────────────────────────────────

    private fun process(wav: ByteArray, durationMs: Long = 0) {
        if (processing) return
        val provider = prefs.provider
        val apiKey = prefs.apiKey(provider)
        if (apiKey.isNullOrBlank()) {
            keyboardView?.setError("Add your ${provider.label} API key in VoxBubble first.")
            return
        }
        val mode = prefs.mode
        val target = prefs.target()

        processing = true
        keyboardView?.setProcessing("Transcribing…")

        // Only reached while not processing; it cancels any job that is left over.
        processingJob?.cancel()
        processingJob = scope.launch {
            try {
                val client = ApiClient(apiKey, provider)
                var text = client.transcribe(wav)

                if (mode == DictationMode.TRANSLATE) {
                    keyboardView?.setProcessing("Translating into ${target.english}…")
                    text = client.translate(text, target)
                }

                // If the session was cancelled while a network call was returning, nothing is
                // saved or inserted.
                if (isActive) {
                    // A failure to save history must not block insertion.
                    runCatching {
                        withContext(Dispatchers.IO) {
                            history.add(
                                text = text,
                                mode = mode.name,
                                target = target.english,
                                provider = provider.label,
                                source = "keyboard",
                                durationMs = durationMs
                            )
                        }
                    }
                    // runCatching also catches a cancellation that arrives during the write, so it
                    // is checked again here and nothing reaches a new field.
                    ensureActive()
                    insertText(text)
                    keyboardView?.showInserted()
                    // Return to idle shortly, unless a fresh recording already started.
                    handler.postDelayed({
                        // After 1800 ms the view goes back to idle, unless a newer recording or
                        // job owns it.
                        if (!listening && !processing) keyboardView?.setIdle()
                    }, 1800)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation from cancelAll() or onDestroy() ends the job quietly
                // instead of showing as an error.
                throw e
            } catch (e: Exception) {
                if (isActive) keyboardView?.setError(ApiClient.describe(e, provider))
            } finally {
                // Runs on success and failure alike, so the mic is never locked out by a stale
                // processing flag. A cancelled job leaves both to cancelAll(), which has already
                // reset them, so ending late it cannot clear a newer job's.
                if (isActive) {
                    processing = false
                    processingJob = null
                }
            }
        }
    }

    /**
     * Commit [raw] into the focused field. If there's nobody to receive it
     * (the field lost focus, or the editor rejects commits) put it on the
     * clipboard instead.
     */
    private fun insertText(raw: String) {
        val text = raw.trim()
        if (text.isEmpty()) {
            keyboardView?.setError("The result was empty. Try again.")
            return
        }
        val suffix = if (prefs.autoSpace && !text.endsWith("\n")) " " else ""
        val ic = currentInputConnection
        // Counts as failed when there is no connection or the editor refuses the commit.
        val ok = ic != null && ic.commitText(text + suffix, 1)
        if (!ok) {
            val cm = getSystemService(ClipboardManager::class.java)
            // The clipboard gets the trimmed text without the auto-space suffix.
            cm.setPrimaryClip(ClipData.newPlainText("VoxBubble", text))
            Toast.makeText(
                this,
                "Text copied — the field is no longer active.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Plumbing
    // ─────────────────────────────────────────────────────────────────────

    private fun startTimer() {
        // Clearing any previous runnable first keeps exactly one 200 ms loop running.
        stopTimer()
        val runnable = object : Runnable {
            override fun run() {
                // The loop stops on its own once listening is false, even if removeCallbacks
                // missed it.
                if (!listening) return
                keyboardView?.setElapsed(recorder?.durationMs ?: 0)
                handler.postDelayed(this, 200)
            }
        }
        timer = runnable
        handler.post(runnable)
    }

    private fun stopTimer() {
        timer?.let { handler.removeCallbacks(it) }
        timer = null
    }

    private fun cancelAll() {
        listening = false
        processing = false
        stopTimer()
        recorder?.cancel()
        recorder = null
        processingJob?.cancel()
        processingJob = null
        lastWav = null
        keyboardView?.setIdle()
    }

    private fun openApp(action: String?) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // Starting an activity from a service needs NEW_TASK. SINGLE_TOP reuses the instance
            // if it is already on top.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (action != null) setAction(action)
        }
        startActivity(intent)
    }
}
