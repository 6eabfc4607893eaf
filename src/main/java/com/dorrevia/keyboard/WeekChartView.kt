/*
 * Draws one rounded bar per day, scaled against the busiest day. Each slot shows the day label
 * below it and the word count above any non-empty bar. setData replaces the list and requests a
 * redraw, and nothing is drawn while the list is empty.
 */
package com.dorrevia.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.max

/**
 * Lightweight bar chart of words per day. Bars scale to the busiest day; days without words
 * use a separate paint.
 */

class WeekChartView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.copper) }
    private val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.line) }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.muted); textSize = 10f * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.cream); textSize = 9f * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }
    private var days: List<DayWords> = emptyList()
    private val rect = RectF()

    fun setData(value: List<DayWords>) { days = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (days.isEmpty()) return
        val top = dp(22).toFloat()
        // The top 22 dp stay free for count text and the bottom 24 dp for labels; chart height is
        // held at 1 px or more.
        val bottom = height - dp(24).toFloat()
        val chartHeight = (bottom - top).coerceAtLeast(1f)
        // At least 1, so a week of zeros never divides by zero and gives zero-height bars.
        val max = max(1, days.maxOf { it.words })
        // Each day gets an equal slot. At 700 px and seven days, a slot is 100 px, bars are 46 px
        // wide, and the first centre is at 50 px.
        val slot = width.toFloat() / days.size
        val barWidth = slot * 0.46f
        days.forEachIndexed { index, day ->
            val centre = index * slot + slot / 2f
            val barHeight = (day.words.toFloat() / max) * chartHeight
            rect.set(centre - barWidth / 2f, bottom - barHeight, centre + barWidth / 2f, bottom)
            // A corner radius of half the bar width rounds the bar ends fully.
            canvas.drawRoundRect(rect, barWidth / 2f, barWidth / 2f,
                if (day.words == 0) emptyPaint else barPaint)
            canvas.drawText(day.label, centre, height - dp(6).toFloat(), labelPaint)
            if (day.words > 0) {
                // The count sits 5 dp above the bar top but never closer than 10 dp to the view's
                // top edge.
                canvas.drawText(day.words.toString(), centre, (bottom - barHeight - dp(5).toFloat()).coerceAtLeast(dp(10).toFloat()), valuePaint)
            }
        }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
