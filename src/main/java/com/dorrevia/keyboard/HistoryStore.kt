package com.dorrevia.keyboard

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** One saved dictation, as the history screen shows it. */
data class HistoryEntry(
    val text: String,
    val mode: String,
    val target: String,
    val provider: String,
    val source: String?,
    val words: Int,
    val createdAt: Long,
)

/** The dictation history, kept in SQLite on this phone. Weeks run Monday to Sunday. */
class HistoryStore(context: Context) : SQLiteOpenHelper(context, "history.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT NOT NULL, " +
                "mode TEXT NOT NULL, target TEXT NOT NULL, provider TEXT NOT NULL, source TEXT, " +
                "duration_ms INTEGER NOT NULL, words INTEGER NOT NULL, created_at INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun add(text: String, mode: String, target: String, provider: String, source: String, durationMs: Long) {
        writableDatabase.insert("history", null, ContentValues().apply {
            put("text", text)
            put("mode", mode)
            put("target", target)
            put("provider", provider)
            put("source", source)
            put("duration_ms", durationMs)
            put("words", WordCounter.count(text))
            put("created_at", System.currentTimeMillis())
        })
    }

    fun weekWords(): Int = sumWords(weekStart(), weekStart(7))

    fun totalWords(): Int = sumWords(0, Long.MAX_VALUE)

    fun totalEntries(): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM history", null).use { it.moveToFirst(); it.getInt(0) }

    /** Monday to Sunday of the current week, each day's words under its short name. */
    fun weekDays(): List<DayWords> {
        val label = SimpleDateFormat("EEE", Locale.getDefault())
        return (0 until 7).map { day ->
            DayWords(label.format(weekStart(day)), sumWords(weekStart(day), weekStart(day + 1)))
        }
    }

    /** Newest first. */
    fun recent(limit: Int = 200): List<HistoryEntry> =
        readableDatabase.rawQuery(
            "SELECT text, mode, target, provider, source, words, created_at FROM history " +
                "ORDER BY created_at DESC, id DESC LIMIT ?",
            arrayOf(limit.toString())
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(HistoryEntry(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getInt(5), c.getLong(6)))
                }
            }
        }

    fun clear() {
        writableDatabase.delete("history", null, null)
    }

    private fun sumWords(from: Long, until: Long): Int =
        readableDatabase.rawQuery(
            "SELECT COALESCE(SUM(words), 0) FROM history WHERE created_at >= ? AND created_at < ?",
            arrayOf(from.toString(), until.toString())
        ).use { it.moveToFirst(); it.getInt(0) }

    /** Midnight of this week's Monday, plus [days] days. */
    private fun weekStart(days: Int = 0): Long = Calendar.getInstance().run {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        add(Calendar.DAY_OF_YEAR, -((get(Calendar.DAY_OF_WEEK) + 5) % 7) + days)
        timeInMillis
    }
}
