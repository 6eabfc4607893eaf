package com.dorrevia.keyboard

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The floating bubble: a mic button over other apps. Tap to record, tap again to stop; the text
 * is inserted through VoxAccessibilityService when it is on, otherwise copied to the clipboard.
 */
class BubbleService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var prefs: Prefs
    private lateinit var history: HistoryStore

    private var bubble: ImageView? = null
    private var recorder: WavRecorder? = null
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        history = HistoryStore(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_HIDE) {
            stopSelf()
            return START_NOT_STICKY
        }
        startInForeground()
        showBubble()
        running = true
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        recorder?.cancel()
        recorder = null
        scope.cancel()
        bubble?.let { getSystemService(WindowManager::class.java).removeView(it) }
        bubble = null
        history.close()
        super.onDestroy()
    }

    private fun startInForeground() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Floating bubble", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle("VoxBubble is ready")
            .setContentText("Tap the bubble to dictate.")
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun showBubble() {
        if (bubble != null) return
        val size = (56 * resources.displayMetrics.density).toInt()
        val view = ImageView(this).apply {
            setImageResource(R.drawable.ic_mic)
            setBackgroundResource(R.drawable.bg_mic)
            scaleType = ImageView.ScaleType.CENTER
            setOnClickListener { onBubbleTap() }
        }
        val params = WindowManager.LayoutParams(
            size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        getSystemService(WindowManager::class.java).addView(view, params)
        bubble = view
    }

    private fun onBubbleTap() {
        if (job != null) return
        val active = recorder
        if (active != null) {
            recorder = null
            setRecording(false)
            val durationMs = active.durationMs
            val wav = active.stop()
            if (wav == null) toast("Nothing was recorded. Tap and speak.") else process(wav, durationMs)
            return
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            toast("Allow the microphone in VoxBubble first.")
            return
        }
        val wav = WavRecorder()
        wav.onError = { message ->
            handler.post {
                recorder?.cancel()
                recorder = null
                setRecording(false)
                toast(message)
            }
        }
        wav.onLimitReached = { handler.post { if (recorder === wav) onBubbleTap() } }
        if (!wav.start()) return
        recorder = wav
        setRecording(true)
    }

    private fun process(wav: ByteArray, durationMs: Long) {
        val provider = prefs.provider
        val apiKey = prefs.apiKey(provider)
        if (apiKey.isNullOrBlank()) {
            toast("Add your ${provider.label} API key in VoxBubble first.")
            return
        }
        val mode = prefs.mode
        val target = prefs.target()
        job = scope.launch {
            try {
                val client = ApiClient(apiKey, provider)
                var text = client.transcribe(wav)
                if (mode == DictationMode.TRANSLATE) text = client.translate(text, target)
                runCatching {
                    withContext(Dispatchers.IO) {
                        history.add(text, mode.name, target.english, provider.label, "bubble", durationMs)
                    }
                }
                ensureActive()
                deliver(text.trim())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(ApiClient.describe(e, provider))
            } finally {
                job = null
            }
        }
    }

    private fun deliver(text: String) {
        if (BuildConfig.AUTO_INSERT && VoxAccessibilityService.insert(text)) return
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("VoxBubble", text))
        toast("Text copied. Paste it where you need it.")
    }

    private fun setRecording(on: Boolean) {
        bubble?.setImageResource(if (on) R.drawable.ic_stop else R.drawable.ic_mic)
        bubble?.setBackgroundResource(if (on) R.drawable.bg_mic_recording else R.drawable.bg_mic)
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        const val ACTION_HIDE = "com.dorrevia.keyboard.BUBBLE_HIDE"
        private const val CHANNEL = "bubble"
        private const val NOTIFICATION_ID = 7

        @Volatile private var running = false

        fun isRunning(): Boolean = running
    }
}
