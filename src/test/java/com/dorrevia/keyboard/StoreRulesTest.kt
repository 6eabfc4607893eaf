/*
 * Checks Prefs and HistoryStore directly, with no screen involved.
 */
package com.dorrevia.keyboard

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The rules that the screens and the keyboard rest on: keys per provider, targets, the week. */
class StoreRulesTest : AppTest() {

    @Test
    fun aKeyIsKeptPerProvider() {
        val prefs = Prefs(app)
        prefs.saveApiKey("sk-one")
        prefs.provider = Provider.GROQ
        // The OpenAI key saved before the switch does not count for Groq.
        assertFalse(prefs.hasApiKey())
        prefs.saveApiKey("gsk_two")
        // Clearing removes only the current provider's key.
        prefs.clearApiKey()
        assertEquals(null, prefs.apiKey(Provider.GROQ))
        assertEquals("sk-one", Prefs(app).apiKey(Provider.OPENAI))
    }

    @Test
    fun anUnknownTargetCodeFallsBackToEnglish() {
        Prefs(app).targetCode = "xx"
        assertEquals("English", Prefs(app).target().english)
    }

    @Test
    fun theWeekRunsFromMondayToSunday() {
        val store = HistoryStore(app)
        store.add("this week", "TRANSCRIBE", "English", "Groq", "keyboard", 0)
        // Seven days back lies outside this week, so its five words count only in the total: 2 + 5
        // = 7.
        store.addAt(7, "old", words = 5)
        val days = store.weekDays()
        assertEquals(listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"), days.map { it.label })
        // Maps Calendar's Sunday=1 … Saturday=7 to an index that starts on Monday: Monday gives
        // (2+5)%7 = 0, Sunday gives (1+5)%7 = 6.
        val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
        assertEquals(2, days[today].words)
        assertEquals(2, days.sumOf { it.words })
        assertEquals(2 to 7, store.weekWords() to store.totalWords())
        assertEquals("this week", store.recent().first().text)
        store.close()
    }
}
