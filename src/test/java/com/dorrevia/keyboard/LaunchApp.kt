/*
 * Finds the launcher activity by querying the package manager, so it follows whatever the manifest
 * declares, and builds it through Robolectric's full lifecycle. If a key is given, it is typed and
 * saved, and the main looper is pumped until the status line leaves its saving and testing states.
 * The text lines are then printed from a walk over the view tree. The first child of root is then
 * laid out at its full height and drawn into the PNG.
 */
package com.dorrevia.keyboard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.AndroidKeyStoreStub

/**
 * The start command's launcher, outside the default test run (./start.sh runs it): opens the
 * MAIN/LAUNCHER activity of the manifest under Robolectric, prints its status lines and writes a
 * screenshot to target/main-screen.png. With DORREVIA_KEY set it first pastes that key and taps
 * Save key, so the key test runs against DORREVIA_API_URL.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {

    @Test
    fun start() {
        // Installed before the activity is built, so it is in place from onCreate on.
        AndroidKeyStoreStub.install()
        // Set before the activity exists, so the value is already in place when the activity first
        // runs.
        System.getenv("DORREVIA_API_URL")?.let { System.setProperty("dorrevia.api.url", it) }
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the run if the manifest declares no launcher activity or more than one.
        val name = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launcher).setup().get()
        System.getenv("DORREVIA_KEY")?.let { key ->
            activity.findViewById<EditText>(R.id.apiKeyInput).setText(key)
            activity.findViewById<View>(R.id.saveKey).performClick()
            val status = activity.findViewById<TextView>(R.id.keyStatus)
            // Up to 3000 rounds of idle plus a 10 ms sleep, about 30 s, for the key check to
            // report; return@let leaves the wait as soon as the status moves on.
            repeat(3000) {
                shadowOf(Looper.getMainLooper()).idle()
                if (!status.text.startsWith("Saved.") && !status.text.startsWith("Testing")) return@let
                Thread.sleep(10)
            }
        }
        println("Opened $name")
        printLines(activity.window.decorView)
        val content = activity.findViewById<ViewGroup>(R.id.root).getChildAt(0)
        val width = activity.window.decorView.width
        // Exact width and unspecified height measure the content at its full length, not only the
        // part that fits on the screen.
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        content.layout(0, 0, width, content.measuredHeight)
        val shot = Bitmap.createBitmap(width, content.measuredHeight, Bitmap.Config.ARGB_8888)
        // Pixels the content leaves undrawn get the ink colour instead of staying transparent.
        shot.eraseColor(activity.getColor(R.color.ink))
        content.draw(Canvas(shot))
        val file = File("target/main-screen.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printLines(view: View) {
        // Buttons pass as well, since they are TextViews; text inputs, hidden views and views
        // without an id are skipped.
        if (view is TextView && view.id != View.NO_ID && view !is EditText && view.visibility == View.VISIBLE) {
            println("  ${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printLines(view.getChildAt(i))
    }
}
