package com.dorrevia.keyboard

/** What to do with what you say. */
enum class DictationMode {

    /** Type what you said, exactly as said. */
    TRANSCRIBE,

    /** Type it in a different language. */
    TRANSLATE;

    companion object {
        /**
         * Null or unrecognised names fall back to TRANSCRIBE instead of throwing.
         */
        fun from(raw: String?): DictationMode =
            entries.firstOrNull { it.name == raw } ?: TRANSCRIBE
    }
}
