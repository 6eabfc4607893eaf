package com.dorrevia.keyboard

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.os.Looper
import java.util.Calendar
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub

/**
 * Base of the Robolectric tests: the keystore stand-in, and a speech service on 127.0.0.1 that
 * ApiClient reaches through the dorrevia.api.url setting. It takes only the keys in [goodKeys],
 * answers a transcription with [transcript] and a translation with the text in brackets.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    val goodKeys = mutableSetOf("sk-good", "gsk_good")
    var transcript = "hello world"
    /** Answers the next speech request with this status instead, once. */
    var failNext: Int? = null

    @Before
    fun startServer() {
        AndroidKeyStoreStub.install()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val key = request.getHeader("Authorization")?.removePrefix("Bearer ")
                if (key !in goodKeys) return MockResponse().setResponseCode(401)
                    .setBody("""{"error":{"message":"Incorrect API key","type":"invalid_request_error","code":"invalid_api_key"}}""")
                failNext?.let { failNext = null; return MockResponse().setResponseCode(it) }
                return when (request.path) {
                    "/v1/audio/transcriptions" -> MockResponse().setBody(JSONObject().put("text", transcript).toString())
                    "/v1/chat/completions" -> {
                        val said = JSONObject(request.body.clone().readUtf8()).getJSONArray("messages").getJSONObject(1).getString("content")
                        MockResponse().setBody("""{"choices":[{"message":{"content":"[$said]"}}]}""")
                    }
                    else -> MockResponse().setBody("""{"data":[]}""")
                }
            }
        }
        server.start()
        System.setProperty("dorrevia.api.url", server.url("/v1").toString())
    }

    @After
    fun stopServer() {
        System.clearProperty("dorrevia.api.url")
        server.shutdown()
    }

    /** A dictation of [words] words from [daysAgo] days back, stored as HistoryStore.add would have then. */
    fun HistoryStore.addAt(daysAgo: Int, text: String, words: Int = WordCounter.count(text)) {
        val at = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }.timeInMillis
        writableDatabase.insert("history", null, ContentValues().apply {
            put("text", text); put("mode", "TRANSCRIBE"); put("target", "English"); put("provider", "Groq")
            put("source", "keyboard"); put("duration_ms", 0); put("words", words); put("created_at", at)
        })
    }

    fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** Runs the main looper until [done] holds, while background calls finish. */
    fun waitFor(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("Timed out")
    }
}
