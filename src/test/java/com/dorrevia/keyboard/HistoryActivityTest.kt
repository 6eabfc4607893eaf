/*
 * Checks HistoryActivity against a HistoryStore seeded before the activity starts. It covers the
 * totals, the entries grouped by day, the week figure and the confirmed clear. Each test waits for
 * totalEntries to show the expected count rather than reading it right after setup, because the
 * count is not there at that point.
 */
package com.dorrevia.keyboard

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog

class HistoryActivityTest : AppTest() {

    /**
     * Reads a view's text as a plain String, so it compares directly with the expected strings.
     */
    private fun HistoryActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTotalsChartAndDictationsGroupedByDay() {
        HistoryStore(app).apply {
            addAt(1, "said yesterday")
            // This text counts as four words; with the two words from the day before, the total is
            // 6.
            add("Open 微信 now", "TRANSLATE", "Spanish", "OpenAI", "bubble", 1200)
            close()
        }
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        waitFor { history.text(R.id.totalEntries) == "2" }
        assertEquals("6", history.text(R.id.totalWords))
        assertEquals(View.GONE, history.findViewById<View>(R.id.emptyHistory).visibility)
        val list = history.findViewById<LinearLayout>(R.id.historyList)
        val header = (list.getChildAt(0) as TextView).text.toString()
        assertTrue(header, header.startsWith("Today · "))
        val card = list.getChildAt(1) as LinearLayout
        assertEquals("Open 微信 now", (card.getChildAt(0) as TextView).text.toString())
        // The line under the entry ends with the word count, then the mode and target, the
        // provider and the source.
        assertTrue((card.getChildAt(1) as TextView).text.endsWith("4 words · Translate → Spanish · OpenAI · bubble"))
        assertTrue((list.getChildAt(2) as TextView).text.startsWith("Yesterday · "))
        val entry = card.getChildAt(0) as TextView
        // Tapping an entry lets it expand to any number of lines.
        entry.performClick()
        assertEquals(Int.MAX_VALUE, entry.maxLines)
        // On a Monday, yesterday falls in the previous week, so only today's 4 words count; on
        // other days the count is 4 + 2 = 6.
        val monday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
        assertEquals(if (monday) "4" else "6", history.text(R.id.weekWords))
        assertTrue(history.text(R.id.weekRange).contains(" – "))
    }

    @Test
    fun clearingAfterConfirmationEmptiesEverythingAndBackCloses() {
        HistoryStore(app).apply { add("one two", "TRANSCRIBE", "English", "Groq", "keyboard", 500); close() }
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        waitFor { history.text(R.id.totalEntries) == "1" }
        history.findViewById<View>(R.id.clearHistory).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { history.text(R.id.totalEntries) == "0" }
        assertEquals("0", history.text(R.id.weekWords))
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.emptyHistory).visibility)
        assertEquals(0, history.findViewById<LinearLayout>(R.id.historyList).childCount)
        history.findViewById<View>(R.id.back).performClick()
        assertTrue(history.isFinishing)
    }
}
