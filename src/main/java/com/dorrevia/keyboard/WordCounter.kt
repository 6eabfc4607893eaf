/*
 * Counts words in dictated text by adding a per-character count for CJK scripts to a whitespace
 * split of the rest.
 */
package com.dorrevia.keyboard

/**
 * Counts the words behind an utterance. Latin text splits on whitespace; Chinese, Japanese and
 * Korean carry no spaces, so each recognized character there counts as one word. Mixed text
 * adds both counts, so "Open 微信" is three words rather than two.
 */
object WordCounter {
    private val CJK = Regex("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}\\p{IsHangul}]")
    private val SPACES = Regex("\\s+")

    fun count(text: String): Int {
        if (text.isBlank()) return 0
        var cjk = 0
        val latin = CJK.replace(text) { cjk++; " " }
        // Chunks without a letter or digit, such as stray punctuation or the empty edges of the
        // split, are not counted.
        val words = latin.split(SPACES).count { chunk -> chunk.any { it.isLetterOrDigit() } }
        return cjk + words
    }
}
