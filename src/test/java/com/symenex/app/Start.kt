/*
 * Renders the app once on a device seeded with contacts and three calls, then writes the window to
 * a PNG. NATIVE graphics mode makes Robolectric draw real pixels into the bitmap. The test waits
 * for the empty-favorites text so the capture shows the loaded screen.
 */
package com.symenex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.CallLog.Calls
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start example: `mvn -q test -Dtest=Start` opens the app on a seeded device and draws it to target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        Device.setUp()
        Device.contacts()
        Device.call("+1 555 0100", "Ada Lovelace", Calls.INCOMING_TYPE, 5)
        Device.call("555 0999", null, Calls.MISSED_TYPE, 60)
        Device.call("555 0200", "Bob Ross", Calls.OUTGOING_TYPE, 1440)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("No favorites yet").fetchSemanticsNodes().isNotEmpty() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, and drawing runs inside onActivity
            // on the main thread.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, so the target folder must already
            // exist; PNG is lossless, so the quality value has no effect.
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
