/*
 * Holds one chart bar's data: a day label and its word count.
 */
package com.dorrevia.keyboard

data class DayWords(val label: String, val words: Int)
