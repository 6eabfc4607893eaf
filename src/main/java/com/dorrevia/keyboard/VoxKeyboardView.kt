package com.dorrevia.keyboard

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

/**
 * The keyboard's view, built in code: mode and language above, the mic between cancel and retry,
 * and a row of text keys below. It only reports taps; VoxImeService decides what they do.
 */
class VoxKeyboardView(context: Context) : LinearLayout(context) {

    interface Listener {
        fun onMicTap()
        fun onCancelTap()
        fun onRetryTap()
        fun onSettingsTap()
        fun onModeSelected(mode: DictationMode)
        fun onLanguageSelected(language: Language)
        fun onText(text: String)
        fun onBackspace()
        fun onEnter()
    }

    private var listener: Listener? = null

    private val modeToggle = key("", R.drawable.bg_mode_inactive) { toggleMode() }
    private val language = key("", R.drawable.bg_key_special) { chooseLanguage() }
    private val status = TextView(context).apply {
        setTextColor(context.getColor(R.color.cream))
        textSize = 13f
        gravity = Gravity.CENTER
    }
    private val mic = icon(R.drawable.ic_mic, R.drawable.bg_mic, 64) { listener?.onMicTap() }
    // Cancel and retry are as wide as each other, so the mic stands in the middle of its row.
    private val cancel = icon(R.drawable.ic_close, R.drawable.bg_key_special, 44) { listener?.onCancelTap() }
        .apply { layoutParams.width = dp(72) }
    private val retry = key("Retry", R.drawable.bg_key_special) { listener?.onRetryTap() }
        .apply { layoutParams = LayoutParams(dp(72), dp(44)) }

    var mode: DictationMode = DictationMode.TRANSCRIBE
        set(value) {
            field = value
            val translate = value == DictationMode.TRANSLATE
            modeToggle.text = if (translate) "Translate" else "Transcribe"
            modeToggle.setBackgroundResource(if (translate) R.drawable.bg_mode_active else R.drawable.bg_mode_inactive)
            modeToggle.setTextColor(context.getColor(if (translate) R.color.ink else R.color.cream))
        }

    var targetLanguage: Language = Languages.all.first()
        set(value) {
            field = value
            language.text = value.english
        }

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.ink))
        setPadding(dp(8), dp(8), dp(8), dp(8))
        language.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_globe, 0, 0, 0)
        addView(row(modeToggle, language, icon(R.drawable.ic_settings, R.drawable.bg_key_special, 40) { listener?.onSettingsTap() }))
        addView(status)
        addView(row(cancel, mic, retry).apply { gravity = Gravity.CENTER })
        addView(row(
            key(",", R.drawable.bg_key) { listener?.onText(",") },
            key(".", R.drawable.bg_key) { listener?.onText(".") },
            key("?", R.drawable.bg_key) { listener?.onText("?") },
            key("space", R.drawable.bg_key) { listener?.onText(" ") }
                .apply { layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f) },
            key("⌫", R.drawable.bg_key_special) { listener?.onBackspace() },
            key("⏎", R.drawable.bg_key_special) { listener?.onEnter() },
        ))
        mode = DictationMode.TRANSCRIBE
        targetLanguage = Languages.all.first()
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setIdle(status: String? = null) {
        show(status ?: "Tap the mic and speak", recording = false, canCancel = false, canRetry = false)
    }

    fun setListening(on: Boolean) {
        if (on) show("Listening… tap to stop", recording = true, canCancel = true, canRetry = false) else setIdle()
    }

    fun setLevel(level: Float) {
        val scale = 1f + level.coerceIn(0f, 1f) * 0.25f
        mic.scaleX = scale
        mic.scaleY = scale
    }

    fun setElapsed(ms: Long) {
        val seconds = ms / 1000
        status.text = "Listening… %d:%02d".format(seconds / 60, seconds % 60)
    }

    fun setProcessing(message: String) {
        show(message, recording = false, canCancel = true, canRetry = false)
        mic.isEnabled = false
    }

    fun setError(message: String) {
        show(message, recording = false, canCancel = true, canRetry = true)
        status.setTextColor(context.getColor(R.color.coral))
    }

    fun showInserted() {
        show("Inserted", recording = false, canCancel = false, canRetry = false)
        status.setTextColor(context.getColor(R.color.green))
    }

    private fun show(message: String, recording: Boolean, canCancel: Boolean, canRetry: Boolean) {
        status.text = message
        status.setTextColor(context.getColor(R.color.cream))
        mic.isEnabled = true
        mic.setImageResource(if (recording) R.drawable.ic_stop else R.drawable.ic_mic)
        mic.setBackgroundResource(if (recording) R.drawable.bg_mic_recording else R.drawable.bg_mic)
        if (!recording) setLevel(0f)
        cancel.visibility = if (canCancel) View.VISIBLE else View.INVISIBLE
        retry.visibility = if (canRetry) View.VISIBLE else View.INVISIBLE
    }

    private fun toggleMode() {
        mode = if (mode == DictationMode.TRANSCRIBE) DictationMode.TRANSLATE else DictationMode.TRANSCRIBE
        listener?.onModeSelected(mode)
    }

    private fun chooseLanguage() {
        val popup = PopupMenu(context, language)
        Languages.all.forEachIndexed { index, it -> popup.menu.add(0, index, index, "${it.native} · ${it.english}") }
        popup.setOnMenuItemClickListener { item ->
            targetLanguage = Languages.all[item.itemId]
            listener?.onLanguageSelected(targetLanguage)
            true
        }
        popup.show()
    }

    private fun key(label: String, background: Int, onTap: () -> Unit) = TextView(context).apply {
        text = label
        gravity = Gravity.CENTER
        setTextColor(context.getColor(R.color.cream))
        setBackgroundResource(background)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        setOnClickListener { onTap() }
    }

    private fun icon(image: Int, background: Int, size: Int, onTap: () -> Unit) = ImageView(context).apply {
        setImageResource(image)
        setBackgroundResource(background)
        scaleType = ImageView.ScaleType.CENTER
        layoutParams = LayoutParams(dp(size), dp(size))
        setOnClickListener { onTap() }
    }

    private fun row(vararg views: View) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(4), 0, dp(4))
        for (view in views) {
            addView(view, (view.layoutParams as? LayoutParams ?: LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                .apply { setMargins(dp(3), 0, dp(3), 0) })
        }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
