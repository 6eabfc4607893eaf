package com.dorrevia.keyboard

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient's own rules, against a server that answers what each case queues. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    private val openai = ApiClient("sk-x", Provider.OPENAI)
    private val groq = ApiClient("gsk_x", Provider.GROQ)
    private val wav = ByteArray(100)

    @Before
    fun start() {
        server.start()
        System.setProperty("dorrevia.api.url", server.url("/v1").toString())
    }

    @After
    fun stop() {
        System.clearProperty("dorrevia.api.url")
        server.shutdown()
    }

    private fun reply(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
    private fun error(code: Int, body: String = ""): String? { reply(code, body); return runBlocking { openai.checkKey() } }
    private fun sentModel(): String = Regex("\"model\":\"([^\"]+)|name=\"model\"[^\\n]*\\n(?:[^\\r]+\\r\\n)*\\r\\n([^\\r]+)")
        .find(server.takeRequest().body.readUtf8())!!.groupValues.drop(1).first { it.isNotEmpty() }
    private fun failure(block: suspend () -> Unit): String =
        try { runBlocking { block() }; "no error" } catch (e: ApiException) { "${e.status} ${e.message}" }

    @Test
    fun keyCheckSendsTheKeyAndReportsARejection() {
        reply(200, "{}")
        assertNull(runBlocking { groq.checkKey() })
        assertEquals("Bearer gsk_x", server.takeRequest().getHeader("Authorization"))
        assertEquals("OpenAI rejected the API key. Open VoxBubble and check the OpenAI key.", error(401))
    }

    @Test
    fun speechFallsBackOn400And404And422Only() {
        for (code in listOf(400, 404, 422)) {
            reply(code)
            reply(200, """{"text":" hi "}""")
            assertEquals("hi", runBlocking { groq.transcribe(wav) })
            assertEquals(listOf("whisper-large-v3-turbo", "whisper-large-v3"), List(2) { sentModel() })
        }
        reply(429, """{"error":{"code":"rate_limit_exceeded"}}""")
        assertEquals("429 Groq is rate-limiting this key. Wait about a minute, then tap Retry.", failure { groq.transcribe(wav) })
        assertEquals(1, server.requestCount - 6)
        reply(422); reply(404)
        assertNull(runBlocking { openai.checkAudio() })
        reply(200, "{}")
        assertEquals("0 No speech was detected. Try again a little closer to the microphone.", failure { openai.transcribe(wav) })
    }

    @Test
    fun translationFallsBackOn400And404ButNot422() {
        reply(404)
        reply(200, """{"choices":[{"message":{"content":" \"Hola\" "}}]}""")
        assertEquals("Hola", runBlocking { openai.translate("Hello", Languages.all[1]) })
        assertEquals(listOf("gpt-4o-mini", "gpt-4o"), List(2) { sentModel() })
        reply(422, """{"error":{"message":"Bad input"}}""")
        assertEquals("422 Bad input", failure { openai.translate("Hello", Languages.all[1]) })
        reply(200, """{"choices":[{"message":{"content":[{"text":"\"Ho"},{"text":" "},{"text":"la"}]}}]}""")
        assertEquals("\"Hola", runBlocking { openai.translate("Hello", Languages.all[1]) })
        reply(200, """{"choices":[]}""")
        assertEquals("0 The translation came back empty. Try again.", failure { openai.translate("Hello", Languages.all[1]) })
    }

    @Test
    fun statusCodesGetTheirMessages() {
        assertEquals("OpenAI says payment is required. Add credit there, or switch to Groq in VoxBubble.", error(402))
        assertEquals("OpenAI has no API credit. Add credit in your OpenAI account, then tap Retry. You can also switch to Groq for free.",
            error(429, """{"error":{"code":"insufficient_quota","message":"usage_limit rate"}}"""))
        assertEquals("OpenAI has reached a spending or usage limit. Check its billing limits, then tap Retry.",
            error(429, """{"error":{"type":"usage_limit","message":"rate"}}"""))
        assertEquals("OpenAI is busy or out of credit. Wait a moment, then tap Retry.", error(429, "not json"))
        assertEquals("That recording is too long for OpenAI. Keep dictation under two minutes.", error(413))
        assertEquals("OpenAI is temporarily unavailable. Try again in a moment.", error(502))
        assertEquals("OpenAI returned an error (409).", error(409))
    }

    @Test
    fun noConnectionIsReportedAsSuch() {
        server.shutdown()
        assertEquals("No connection to OpenAI. Check the internet and try again.", runBlocking { openai.checkKey() })
    }
}
