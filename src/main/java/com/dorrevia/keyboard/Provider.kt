package com.dorrevia.keyboard

/** The speech service that receives the user's audio, with the key it expects. */
enum class Provider(
    val label: String,
    val tagline: String,
    val keyHint: String,
    val keyPrefix: String,
    val keyUrl: String,
) {
    OPENAI(
        "OpenAI",
        "Paid API credit. Accurate transcription and translation.",
        "Paste your OpenAI key (sk-…)",
        "sk-",
        "https://platform.openai.com/api-keys",
    ),
    GROQ(
        "Groq",
        "Free tier, no card. Fast Whisper transcription.",
        "Paste your Groq key (gsk_…)",
        "gsk_",
        "https://console.groq.com/keys",
    ),
}
