/*
 * Shows dictation history: this week's word total, all-time word and entry counts, a
 * Monday-to-Sunday chart and the recent entries grouped under day headers. onCreate binds the
 * views and calls load, which reads every figure from HistoryStore on the IO dispatcher into one
 * Snapshot. render then fills the views on the main thread. The coroutine scope and the store last
 * as long as the activity, and onDestroy cancels the scope before closing the store. Clearing
 * history goes through a confirm dialog that empties the store and then runs load again.
 */
package com.dorrevia.keyboard

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryActivity : Activity() {

    private lateinit var store: HistoryStore
    /**
     * SupervisorJob keeps the scope usable after a failed load, so the reload after a clear can
     * still launch; Main.immediate starts the coroutine at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private lateinit var weekWords: TextView
    private lateinit var totalWords: TextView
    private lateinit var totalEntries: TextView
    private lateinit var weekRange: TextView
    private lateinit var weekChart: WeekChartView
    private lateinit var historyList: LinearLayout
    private lateinit var emptyHistory: TextView

    /**
     * Internal grouping key, never shown: a fixed pattern and locale make two timestamps give
     * equal strings only when they fall on the same calendar day.
     */
    private val dayKeyFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * The display formats follow the device locale. They are used only from render and the
     * builders it calls, all on the main thread.
     */
    private val dayLabelFormat = SimpleDateFormat("EEEE d MMMM", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val shortDateFormat = SimpleDateFormat("d MMM", Locale.getDefault())
    private val numberFormat: NumberFormat = NumberFormat.getIntegerInstance(Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        window.statusBarColor = getColor(R.color.ink)
        window.navigationBarColor = getColor(R.color.ink)

        store = HistoryStore(this)

        weekWords = findViewById(R.id.weekWords)
        totalWords = findViewById(R.id.totalWords)
        totalEntries = findViewById(R.id.totalEntries)
        weekRange = findViewById(R.id.weekRange)
        weekChart = findViewById(R.id.weekChart)
        historyList = findViewById(R.id.historyList)
        emptyHistory = findViewById(R.id.emptyHistory)

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.clearHistory).setOnClickListener { confirmClear() }

        // The same load also runs after a clear, so this is the only path that fills the views.
        load()
    }

    override fun onDestroy() {
        scope.cancel()
        store.close()
        super.onDestroy()
    }

    private fun load() {
        scope.launch {
            // All five store reads run off the main thread in one block, so render receives them
            // together instead of piece by piece.
            val snapshot = withContext(Dispatchers.IO) {
                Snapshot(
                    weekWords = store.weekWords(),
                    totalWords = store.totalWords(),
                    totalEntries = store.totalEntries(),
                    days = store.weekDays(),
                    recent = store.recent(),
                )
            }
            render(snapshot)
        }
    }

    private fun render(snapshot: Snapshot) {
        weekWords.text = numberFormat.format(snapshot.weekWords)
        totalWords.text = numberFormat.format(snapshot.totalWords)
        totalEntries.text = numberFormat.format(snapshot.totalEntries)

        weekChart.setData(snapshot.days)
        weekRange.text = currentWeekRange()

        // Old headers and cards are removed first, so a reload does not append to the previous
        // list.
        historyList.removeAllViews()
        emptyHistory.visibility = if (snapshot.recent.isEmpty()) View.VISIBLE else View.GONE
        if (snapshot.recent.isEmpty()) return

        var lastDay = ""
        // A header is added each time the day key differs from the previous entry's. Entries from
        // one day share a header only when recent() lists them next to each other.
        for (entry in snapshot.recent) {
            val day = dayKeyFormat.format(Date(entry.createdAt))
            if (day != lastDay) {
                lastDay = day
                historyList.addView(dateHeader(entry.createdAt))
            }
            historyList.addView(entryCard(entry))
        }
    }

    private fun dateHeader(timestamp: Long): TextView {
        val date = Date(timestamp)
        val todayCal = Calendar.getInstance()
        val entryCal = Calendar.getInstance().apply { time = date }
        val prefix = when {
            // Today and Yesterday are judged against the device's current date, not against the
            // newest entry.
            sameDay(todayCal, entryCal) -> "Today · "
            isYesterday(todayCal, entryCal) -> "Yesterday · "
            else -> ""
        }
        return TextView(this).apply {
            text = prefix + dayLabelFormat.format(date)
            setTextColor(getColor(R.color.copper))
            textSize = 10f
            letterSpacing = 0.14f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(0, dp(18), 0, dp(6))
        }
    }

    private fun entryCard(entry: HistoryEntry): LinearLayout {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = getDrawable(R.drawable.bg_card)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, dp(8)) }
        }

        val text = TextView(this).apply {
            this.text = entry.text
            setTextColor(getColor(R.color.cream))
            textSize = 14f
            setLineSpacing(0f, 1.25f)
            // The collapsed limit 4 is repeated in the click handler, which tests for exactly 4 to
            // decide the direction, so all three places must change together.
            maxLines = 4
            ellipsize = android.text.TextUtils.TruncateAt.END
            setOnClickListener {
                // Tap toggles between collapsed preview and full text.
                if (maxLines == 4) {
                    maxLines = Int.MAX_VALUE
                    ellipsize = null
                } else {
                    maxLines = 4
                    ellipsize = android.text.TextUtils.TruncateAt.END
                }
            }
        }
        card.addView(text)

        // The mode is matched by enum name, so any other stored value, including an unknown one,
        // is shown as Transcribe.
        val mode = if (entry.mode == DictationMode.TRANSLATE.name)
            "Translate → ${entry.target}"
        else
            "Transcribe"
        // Any source other than "bubble" is labelled keyboard.
        val source = if (entry.source == "bubble") "bubble" else "keyboard"
        // Gives, for example, the entry's time, "12 words", the mode, the provider and the source,
        // joined by middle dots.
        val meta = "${timeFormat.format(Date(entry.createdAt))} · ${entry.words} words · " +
            "$mode · ${entry.provider} · $source"

        card.addView(TextView(this).apply {
            this.text = meta
            setTextColor(getColor(R.color.muted))
            textSize = 10f
            setPadding(0, dp(7), 0, 0)
        })
        return card
    }

    private fun confirmClear() {
        AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Clear history?")
            .setMessage("This deletes every saved transcription and resets the word counts. It cannot be undone.")
            .setPositiveButton("Clear") { _, _ ->
                store.clear()
                // Reloading after the clear refreshes the counts, the chart and the list, and the
                // empty message then shows.
                load()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun currentWeekRange(): String {
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Move back to Monday so the week runs Monday to Sunday.
            val daysFromMonday = (get(Calendar.DAY_OF_WEEK) + 5) % 7
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (d+5)%7 gives Monday 2→0, Saturday
            // 7→5 and Sunday 1→6. On a Sunday the range therefore starts six days earlier, not the
            // next day.
            add(Calendar.DAY_OF_YEAR, -daysFromMonday)
        }
        val start = cal.time
        // Six days after Monday's midnight is Sunday. Only the date part of end is shown.
        cal.add(Calendar.DAY_OF_YEAR, 6)
        val end = cal.time
        return "${shortDateFormat.format(start)} – ${shortDateFormat.format(end)}"
    }

    /**
     * Both calendars use the default time zone. Comparing the year as well as the day of the year
     * keeps the same date in different years apart.
     */
    private fun sameDay(a: Calendar, b: Calendar): Boolean =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    /**
     * Works on a clone so the caller's calendar is not moved. Subtracting one day from 1 January
     * gives 31 December of the previous year, which sameDay then matches on both fields.
     */
    private fun isYesterday(now: Calendar, entry: Calendar): Boolean {
        val y = now.clone() as Calendar
        y.add(Calendar.DAY_OF_YEAR, -1)
        return sameDay(y, entry)
    }

    /**
     * Truncates, not rounds: 14 at density 2.75 gives 38.5, which becomes 38 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The results of one load, passed whole from the IO block to render.
     */
    private data class Snapshot(
        val weekWords: Int,
        val totalWords: Int,
        val totalEntries: Int,
        val days: List<DayWords>,
        val recent: List<HistoryEntry>,
    )
}
