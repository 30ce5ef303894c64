package com.example.oxidized_intentions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import org.junit.rules.TestRule
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

private const val FRAME_MS = 16L

// The game keeps its spawn time at file level, while Robolectric sets its clock back for each test:
// each test's play starts after the time at which the last one stopped.
private var lastFrameTime = 0L

/**
 * Plays the display's part, which Robolectric leaves out: each frame advances the clocks and then draws
 * the window into [bitmap], so the game's loop (in its Canvas draw) runs as it does on a device.
 */
class Screen(private val rule: AndroidComposeTestRule<out TestRule, out ComponentActivity>) {
    lateinit var bitmap: Bitmap
    private var lastDraw = 0L

    init {
        // Puts the clock one second past the last test's final frame. For example, if that frame
        // was at 5000 ms and the clock now reads 100 ms, it advances 5900 ms to 6000.
        ShadowSystemClock.advanceBy(Duration.ofMillis(maxOf(0L, lastFrameTime + 1000 - SystemClock.uptimeMillis())))
    }

    fun frame() {
        rule.mainClock.advanceTimeBy(FRAME_MS)
        // A sync with the UI thread moves the system clock too; here it is topped up to one frame.
        ShadowSystemClock.advanceBy(Duration.ofMillis(maxOf(0L, lastDraw + FRAME_MS - SystemClock.uptimeMillis())))
        lastDraw = SystemClock.uptimeMillis()
        rule.runOnUiThread {
            val window = rule.activity.window.decorView
            // Sized once, from the window at the first frame.
            if (!::bitmap.isInitialized) bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
        }
        lastFrameTime = SystemClock.uptimeMillis()
    }

    /**
     * Whole frames only: 3000 ms plays 187 frames, which is 2992 ms.
     */
    fun play(millis: Long) = repeat((millis / FRAME_MS).toInt()) { frame() }

    /** Plays at least a frame, until [done] holds or [millis] of game time have passed; says whether it holds. */
    fun playUntil(millis: Long, done: () -> Boolean): Boolean {
        val end = SystemClock.uptimeMillis() + millis
        // Game time is the system clock, which each frame brings to at least 16 ms past the
        // previous draw.
        do frame() while (!done() && SystemClock.uptimeMillis() < end)
        return done()
    }

    /** Every text on the screen, in the order of the layout. */
    fun texts(): List<String> = rule
        .onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
}
