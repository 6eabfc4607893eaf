/*
 * Drives the floating bubble end to end under Robolectric. A click on MainActivity's card sends a
 * start intent, which the tests capture and feed to a real BubbleService. The bubble itself is
 * found as an ImageView among the window manager's views. Tests must call ready() before they
 * first touch main, because the lazy activity is created at that moment and reads the permissions
 * and key then. show() keeps its controller in started so the @After hook can destroy a service a
 * test left running. Dictation is a shadow audio source plus a clock step between the two taps.
 */
package com.dorrevia.keyboard

import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

class BubbleServiceTest : AppTest() {

    /**
     * Built on first access, so a test that calls ready() first gets an activity that already sees
     * the overlay permission, the microphone and the key.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * Read again on each access, so it shows the card as of the latest looper run.
     */
    private val card get() = main.findViewById<TextView>(R.id.bubbleStatus).text.toString()
    /**
     * Every ImageView the service has added to the window manager; the tests expect none or
     * exactly one.
     */
    private val bubbles get() = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl)
        .views.filterIsInstance<ImageView>()

    private fun ready() {
        ShadowSettings.setCanDrawOverlays(true)
        grantMic()
        Prefs(app).saveApiKey("sk-good")
    }

    /** Clicks Show on the card and starts the service as Android would with what it sent. */
    private fun show(): ServiceController<BubbleService> {
        main.findViewById<View>(R.id.bubbleToggle).performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals("com.dorrevia.keyboard.BUBBLE_SHOW", intent.action)
        // startId 1 is the first command; the hide test later sends its intent on the same
        // controller as startId 2.
        return Robolectric.buildService(BubbleService::class.java, intent).create().startCommand(0, 1).also { started = it }
    }

    private var started: ServiceController<BubbleService>? = null

    @After
    fun stopBubble() {
        // Guarded by isRunning so a service that a test already destroyed is not destroyed a
        // second time.
        if (BubbleService.isRunning()) started?.destroy()
    }

    /** Tap the bubble, speak for a second, tap again. */
    private fun dictate() {
        // Bytes still to hand out; once they run out, each read sleeps briefly and returns 0,
        // which the recorder sees as silence.
        var spoken = 16_000
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    if (spoken <= 0) { Thread.sleep(5); return 0 }
                    data.fill(40, offset, offset + size)
                    spoken -= size
                    return size
                }
            }
        }
        val bubble = bubbles.single()
        bubble.performClick()
        waitFor { spoken <= 0 }
        // The one-second clock step makes the recording long enough; the keyboard tests show that
        // 200 ms is refused as too short.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        bubble.performClick()
    }

    @Test
    fun showAndHideTheBubbleFromTheCard() {
        ready()
        val service = show()
        assertTrue(BubbleService.isRunning())
        assertEquals(1, bubbles.size)
        // The card text is expected only after the main looper has run 500 ms of posted work.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("Bubble visible", card)
        main.findViewById<View>(R.id.bubbleToggle).performClick()
        val hide = shadowOf(app).nextStartedService
        assertEquals(BubbleService.ACTION_HIDE, hide.action)
        service.withIntent(hide).startCommand(0, 2)
        // The hide command makes the service stop itself; destroy() then runs the teardown the
        // system would, which removes the bubble view.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertTrue(bubbles.isEmpty())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        assertEquals("Ready — copies text", card)
        assertEquals("Show floating bubble", main.findViewById<TextView>(R.id.bubbleToggle).text.toString())
        assertFalse(Prefs(app).bubbleEnabled)
    }

    @Test
    fun cardOpensOverlayAndAccessibilitySettings() {
        // With no overlay permission granted, this is the card's first state.
        assertEquals("Overlay permission needed", card)
        main.findViewById<View>(R.id.allowOverlay).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        main.findViewById<View>(R.id.enableAccessibility).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun showStopsWithItsOwnMessageWhenSomethingIsMissing() {
        // Each click checks overlay, then microphone, then key, so granting one at a time exposes
        // the next message; none of the three clicks starts the service.
        main.findViewById<View>(R.id.bubbleToggle).performClick()
        assertEquals("Allow VoxBubble to display over other apps first.", ShadowToast.getTextOfLatestToast())
        ShadowSettings.setCanDrawOverlays(true)
        main.findViewById<View>(R.id.bubbleToggle).performClick()
        assertEquals("Allow the microphone first.", ShadowToast.getTextOfLatestToast())
        grantMic()
        main.findViewById<View>(R.id.bubbleToggle).performClick()
        assertEquals("Add your OpenAI API key first.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun dictationIsInsertedThroughTheAccessibilityService() {
        ready()
        show()
        val accessibility = Robolectric.buildService(VoxAccessibilityService::class.java).create().get()
        // onServiceConnected is protected, so reflection calls it to finish the accessibility
        // service's setup.
        ReflectionHelpers.callInstanceMethod<Unit>(accessibility, "onServiceConnected")
        // A focused, editable node that already holds text, so the dictation has to be added after
        // "Note: ".
        val field = AccessibilityNodeInfo.obtain().apply { isFocused = true; isEditable = true; text = "Note: " }
        shadowOf(accessibility).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply { shadowOf(this).addChild(field) })
        dictate()
        waitFor { shadowOf(field).performedActionsWithArgs.isNotEmpty() }
        // single() also checks that exactly one action ran on the node.
        val (action, args) = shadowOf(field).performedActionsWithArgs.single().let { it.first to it.second }
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, action)
        assertEquals("Note: hello world", args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        assertEquals("bubble", HistoryStore(app).recent().single().source)
        accessibility.onDestroy()
    }

    @Test
    fun withoutAccessibilityTheTranslationIsCopied() {
        ready()
        // In translate mode with no accessibility service connected, the result has to end up on
        // the clipboard, not in a field.
        Prefs(app).mode = DictationMode.TRANSLATE
        show()
        dictate()
        waitFor { ShadowToast.getTextOfLatestToast() == "Text copied. Paste it where you need it." }
        assertEquals("[hello world]", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("TRANSLATE", HistoryStore(app).recent().single().mode)
    }
}
