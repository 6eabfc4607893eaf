/*
 * Talks to an OpenAI-compatible HTTP API at OpenAI or Groq to validate a key, turn WAV audio into
 * text and translate that text. Public suspend methods move to the IO dispatcher and call blocking
 * helpers that build requests through base and, on a non-2xx reply, throw the ApiException made by
 * httpError. Each speech or translation step tries the provider's primary model and retries once
 * with a fallback model on selected status codes. describe turns any thrown error into user text.
 */
package com.dorrevia.keyboard

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Speech-to-text and translation client. Only the user's chosen provider receives dictated audio. */
class ApiClient(private val apiKey: String, private val provider: Provider = Provider.OPENAI) {

    /**
     * The call timeout caps the whole exchange at 180 seconds, even though the upload and the read
     * may each take up to 120.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Re-read on every request; a system property, when set, replaces the provider URL, and base
     * appends paths such as /models directly.
     */
    private val baseUrl: String
        get() = System.getProperty("dorrevia.api.url") ?: when (provider) {
            Provider.OPENAI -> "https://api.openai.com/v1"
            Provider.GROQ -> "https://api.groq.com/openai/v1"
        }
    /**
     * transcribe and checkAudio switch to fallbackSpeechModel when this model answers 400, 404 or
     * 422.
     */
    private val speechModel: String
        get() = when (provider) {
            Provider.OPENAI -> "gpt-4o-transcribe"
            Provider.GROQ -> "whisper-large-v3-turbo"
        }
    private val fallbackSpeechModel: String
        get() = when (provider) {
            Provider.OPENAI -> "whisper-1"
            Provider.GROQ -> "whisper-large-v3"
        }
    /**
     * translate retries with fallbackTranslateModel only on 400 or 404.
     */
    private val translateModel: String
        get() = when (provider) {
            Provider.OPENAI -> "gpt-4o-mini"
            Provider.GROQ -> "openai/gpt-oss-120b"
        }
    private val fallbackTranslateModel: String
        get() = when (provider) {
            Provider.OPENAI -> "gpt-4o"
            Provider.GROQ -> "openai/gpt-oss-20b"
        }

    /** Validates the key without spending transcription credit. Null means usable. */
    suspend fun checkKey(): String? = withContext(Dispatchers.IO) {
        try {
            // GET /models succeeds for any accepted key, so a 2xx yields null; otherwise the
            // httpError text is returned, and network or other exceptions are turned into text by
            // describe rather than thrown.
            client.newCall(base("/models").get().build()).execute().use { response ->
                if (response.isSuccessful) null
                else httpError(response.code, response.body?.string().orEmpty()).message
            }
        } catch (e: Exception) {
            describe(e, provider)
        }
    }

    /**
     * Sends a tiny silent WAV to the selected speech endpoint. Unlike /models, this confirms the
     * key is allowed to transcribe.
     * Returns null when a model accepted the request or when both the primary and the fallback
     * model answered 400, 404 or 422.
     */
    suspend fun checkAudio(): String? = withContext(Dispatchers.IO) {
        try {
            postAudio(silentWav(), speechModel)
            null
        } catch (e: ApiException) {
            // These statuses are read as the model being unavailable or the silent clip being
            // refused rather than as a key problem; auth, credit and rate errors return their
            // message at once.
            if (e.status == 400 || e.status == 404 || e.status == 422) {
                try {
                    postAudio(silentWav(), fallbackSpeechModel)
                    null
                } catch (fallback: ApiException) {
                    if (fallback.status == 400 || fallback.status == 404 || fallback.status == 422) {
                        null
                    } else {
                        fallback.message
                    }
                }
            } else {
                e.message
            }
        } catch (e: Exception) {
            describe(e, provider)
        }
    }

    /**
     * Builds a mono 16-bit PCM WAV at 16 kHz: a 44-byte RIFF header followed by zeroed samples.
     * For one second, dataSize is 1 × 16000 × 2 = 32000, the RIFF size field is 36 + 32000 = 32036
     * and the array is 32044 bytes.
     */
    private fun silentWav(seconds: Int = 1): ByteArray {
        val sampleRate = 16_000
        val bytesPerSample = 2
        val dataSize = seconds * sampleRate * bytesPerSample
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            putInt(36 + dataSize)
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            // Standard fmt chunk: size 16, format 1 (PCM), 1 channel, sample rate, byte rate
            // 32000, block align 2, 16 bits per sample.
            putInt(16)
            putShort(1)
            putShort(1)
            putInt(sampleRate)
            putInt(sampleRate * bytesPerSample)
            putShort(bytesPerSample.toShort())
            putShort(16)
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(dataSize)
        }.array()
        return header + ByteArray(dataSize)
    }

    /** Silence is rejected with an explicit message instead of being treated as a phrase. */
    suspend fun transcribe(wav: ByteArray): String = withContext(Dispatchers.IO) {
        val result = try {
            postAudio(wav, speechModel)
        } catch (e: ApiException) {
            // Any other ApiException, and every network error, propagates to the caller unchanged.
            if (e.status != 400 && e.status != 404 && e.status != 422) throw e
            // Fall back when the primary speech model is not available to this account.
            postAudio(wav, fallbackSpeechModel)
        }
        // Applies to whichever model answered; status 0 marks an error raised here rather than by
        // the HTTP reply.
        if (result.isBlank()) {
            throw ApiException(0, "No speech was detected. Try again a little closer to the microphone.")
        }
        result
    }

    /** Translates the dictated transcript into the target language. */
    suspend fun translate(transcript: String, target: Language): String = withContext(Dispatchers.IO) {
        // The instructions go as the system message and the transcript separately as the user
        // message, so transcript text is never spliced into the instructions.
        val system = "You are VoxBubble, a professional interpreter. Translate the transcript into " +
            "${target.english} (${target.native}). " +
            "Preserve meaning, tone, names, numbers, punctuation and line breaks. " +
            "Do not answer the transcript, explain it, or add commentary. " +
            "If it is already in the target language, return it unchanged except for obvious punctuation. " +
            "Return only the translated text."
        try {
            postTranslation(system, transcript, translateModel)
        } catch (e: ApiException) {
            // Unlike the speech path, 422 is not retried here.
            if (e.status != 400 && e.status != 404) throw e
            postTranslation(system, transcript, fallbackTranslateModel)
        }
    }

    /**
     * The reply is read from choices[0].message.content; missing keys yield null through the opt
     * calls and end as the empty-translation ApiException, while a body that is not JSON makes the
     * JSONObject constructor throw.
     */
    private fun postTranslation(system: String, transcript: String, model: String): String {
        val body = JSONObject().apply {
            put("model", model)
            put("temperature", 0)
            put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", system))
                .put(JSONObject().put("role", "user").put("content", transcript)))
        }
        val request = base("/chat/completions")
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(JSON))
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw httpError(response.code, raw)
            val content = JSONObject(raw)
                .optJSONArray("choices")?.optJSONObject(0)
                ?.optJSONObject("message")?.opt("content")
            // For an array of parts, the non-blank text fields are joined with no separator, so
            // "Hola" and " amigo" give "Hola amigo".
            val text = when (content) {
                is String -> content
                is JSONArray -> buildString {
                    for (i in 0 until content.length()) {
                        val part = content.optJSONObject(i)?.optString("text").orEmpty()
                        if (part.isNotBlank()) append(part)
                    }
                }
                else -> ""
            }
            if (text.isBlank()) {
                throw ApiException(0, "The translation came back empty. Try again.")
            }
            // Strips one pair of enclosing double quotes only when both ends have one, so "Hola"
            // in quotes becomes Hola, while a lone leading quote is kept.
            return text.trim().removeSurrounding("\"").trim()
        }
    }

    private fun postAudio(wav: ByteArray, model: String): String {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                "dorrevia-${System.currentTimeMillis()}.wav",
                wav.toRequestBody("audio/wav".toMediaType()),
            )
            .addFormDataPart("model", model)
            .addFormDataPart("response_format", "json")
            .build()
        val request = base("/audio/transcriptions").post(body).build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw httpError(response.code, raw)
            // A missing text field becomes an empty string, which transcribe rejects as silence
            // and checkAudio ignores.
            return JSONObject(raw).optString("text").trim()
        }
    }

    /**
     * Every request carries the bearer key and asks for JSON; callers add the method and body.
     */
    private fun base(path: String): Request.Builder {
        return Request.Builder()
            .url(baseUrl + path)
            .header("Authorization", "Bearer $apiKey")
            .header("Accept", "application/json")
            .header("User-Agent", "VoxBubble/1.1 (Android)")
    }

    private fun httpError(code: Int, raw: String): ApiException {
        // A body that is not JSON or lacks an error object gives null, leaving message, code and
        // type empty so only the status decides the text.
        val error = raw.runCatching { JSONObject(this).optJSONObject("error") }.getOrNull()
        val message = error?.optString("message").orEmpty()
        val providerCode = error?.optString("code").orEmpty()
        val type = error?.optString("type").orEmpty()
        val detail = "$providerCode $type $message".lowercase()
        val label = provider.label
        // Order matters: the 429 cases run from most to least specific, so "insufficient_quota"
        // yields the credit text, and "usage_limit", which also contains "limit", is caught before
        // the rate-limit case.
        val friendly = when {
            code == 401 || code == 403 ->
                "$label rejected the API key. Open VoxBubble and check the $label key."
            code == 402 ->
                "$label says payment is required. Add credit there, or switch to Groq in VoxBubble."
            code == 429 && (detail.contains("credit") || detail.contains("quota") || detail.contains("billing")) ->
                "$label has no API credit. Add credit in your $label account, then tap Retry. You can also switch to Groq for free."
            code == 429 && (detail.contains("spend") || detail.contains("usage_limit")) ->
                "$label has reached a spending or usage limit. Check its billing limits, then tap Retry."
            code == 429 && (detail.contains("rate") || detail.contains("limit")) ->
                "$label is rate-limiting this key. Wait about a minute, then tap Retry."
            code == 429 ->
                "$label is busy or out of credit. Wait a moment, then tap Retry."
            code == 413 -> "That recording is too long for $label. Keep dictation under two minutes."
            code in 500..599 -> "$label is temporarily unavailable. Try again in a moment."
            // Reached for codes such as 400 or 404; the provider's own message is returned as is.
            message.isNotBlank() -> message
            else -> "$label returned an error ($code)."
        }
        return ApiException(code, friendly)
    }

    companion object {
        private val JSON = "application/json".toMediaType()

        /**
         * ApiException already carries its text; IOException, which includes OkHttp timeouts,
         * becomes a connection hint; anything else uses its own message, or a generic one when
         * blank.
         */
        fun describe(error: Throwable, provider: Provider = Provider.OPENAI): String = when (error) {
            is ApiException -> error.message
            is IOException -> "No connection to ${provider.label}. Check the internet and try again."
            else -> error.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
        }
    }
}
