/*
 * Tests the arcade by driving MainActivity through Screen, which advances the clocks one frame at
 * a time and draws the window into a bitmap. Particles are found by scanning that bitmap for their
 * colour, grouping nearby pixels into centres and tapping them. Results are checked against the
 * texts the screen shows. Every tap is followed by a frame, so the texts and pixels read next
 * already reflect it.
 */
package com.example.oxidized_intentions

import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.hamcrest.CoreMatchers.hasItem
import org.hamcrest.CoreMatchers.hasItems
import org.hamcrest.MatcherAssert.assertThat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp", instrumentedPackages = ["com.example.oxidized_intentions"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OxiArcadeTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy, so Screen is built inside the test after the rule has launched the activity, not when
     * the test class is constructed; its init moves the clock past the previous test's last frame.
     */
    private val screen by lazy { Screen(rule) }

    private fun texts() = screen.texts()
    private fun gameOver() = texts().any { it.startsWith("Game Over") }
    /**
     * Plays for up to 6000 ms of game time until "Lives: 3" is gone from the screen, and fails if
     * it never goes.
     */
    private fun livesDrop() = assertTrue("lives drop", screen.playUntil(6000) { "Lives: 3" !in texts() })
    private fun playToGameOver() = assertTrue("game over", screen.playUntil(10000) { gameOver() })

    private fun tap(position: Offset) {
        rule.onRoot().performTouchInput { click(position) }
        screen.frame()
    }

    // The game area lies 56 dp below the top and 56 dp above the bottom.
    private val areaMargin by lazy { with(rule.density) { 56.dp.roundToPx() } }

    // Particle bodies are the theme's primary at 85% alpha: near rgb(125, 105, 177), bluer than the core.
    private fun isParticle(pixel: Int) =
        abs(Color.red(pixel) - 125) < 20 && abs(Color.green(pixel) - 105) < 20 && abs(Color.blue(pixel) - 177) < 20

    /** The drawn particle pixels inside the game area, as window positions. */
    private fun particlePixels(): List<Offset> {
        val bitmap = screen.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Scans only the rows between the two margins but every column; the flat pixel array is
        // row-major, so pixel (x, y) sits at y * width + x.
        return (areaMargin until bitmap.height - areaMargin).flatMap { y ->
            (0 until bitmap.width).filter { x -> isParticle(pixels[y * bitmap.width + x]) }
                .map { x -> Offset(x.toFloat(), y.toFloat()) }
        }
    }

    /** The centre of a particle drawn whole inside the game area, or null. */
    private fun particleCentre(): Offset? {
        // Each pass seeds a cluster at the first remaining pixel, then moves the centre three
        // times to the mean of the pixels within 50 px of it.
        var points = particlePixels()
        while (points.isNotEmpty()) {
            var centre = points.first()
            repeat(3) {
                val near = points.filter { (it - centre).getDistance() < 50 }
                centre = Offset(near.map { it.x }.average().toFloat(), near.map { it.y }.average().toFloat())
            }
            // Requires 50 px of room on every side so that only a particle drawn whole is
            // accepted; for example, a centre 20 px below the top margin is rejected.
            val inside = 50f + areaMargin..screen.bitmap.height - 50f - areaMargin
            if (centre.x in 50f..screen.bitmap.width - 50f && centre.y in inside) return centre
            // Drops the rejected cluster, meaning every pixel within 60 px of its centre, so the
            // next pass seeds from a different particle.
            points = points.filter { (it - centre).getDistance() >= 60 }
        }
        return null
    }

    private fun particleShows() = assertTrue("a particle shows", screen.playUntil(4000) { particleCentre() != null })

    private fun tapParticle() {
        particleShows()
        // No frame runs between particleShows' last check and this call, so the same bitmap gives
        // the same non-null centre.
        tap(particleCentre()!!)
    }

    private fun assertRestarted() {
        assertFalse(gameOver())
        assertThat(texts(), hasItems("Score: 0", "Lives: 3"))
        // Both Reset buttons must be back, since on game over one of them reads "Play Again".
        assertEquals(2, texts().count { it == "Reset" })
        // Checks that the game runs again after the restart, not only that the counters were
        // reset.
        livesDrop()
    }

    @Test
    fun startShowsTitleHudCreditAndBothButtons() {
        screen.frame()
        assertThat(texts(), hasItems("Oxidized Intentions", "Score: 0", "Lives: 3", "A tiny arcade about oxidation."))
        rule.onAllNodesWithText("Reset").assertCountEquals(2).apply {
            get(0).assertIsDisplayed()
            get(1).assertIsDisplayed()
        }
        assertFalse(gameOver())
    }

    @Test
    fun particlesComeInAndReachingTheCoreCostsALife() {
        particleShows()
        livesDrop()
        assertThat(texts(), hasItem("Score: 0"))
    }

    @Test
    fun tappingAParticleScoresAndEmptySpaceDoesNot() {
        particleShows()
        val particle = particleCentre()!!
        val corners = listOf(Offset(5f, areaMargin + 5f), Offset(screen.bitmap.width - 5f, screen.bitmap.height - areaMargin - 5f))
        // Takes the corner farther from the particle, and the next line makes sure no particle
        // pixel lies within 70 px of it, so this tap hits empty space.
        val corner = corners.maxBy { (it - particle).getDistance() }
        assertTrue(particlePixels().none { (it - corner).getDistance() < 70 })
        tap(corner)
        assertThat(texts(), hasItem("Score: 0"))
        tapParticle()
        assertThat(texts(), hasItem("Score: 1"))
    }

    @Test
    fun losingAllLivesEndsTheGame() {
        playToGameOver()
        assertThat(texts(), hasItem("Lives: 0"))
        // On game over the score appears twice on the screen.
        assertEquals(2, texts().count { it == "Score: 0" })
        // The filled button and the overlay's button both read "Play Again".
        rule.onAllNodesWithText("Play Again").assertCountEquals(2)
        // Only one Reset is left, because the other button now reads "Play Again".
        rule.onAllNodesWithText("Reset").assertCountEquals(1)
    }

    @Test
    fun overlayPlayAgainRestarts() {
        playToGameOver()
        rule.onAllNodesWithText("Play Again")[1].performClick()
        assertRestarted()
    }

    @Test
    fun filledButtonAfterGameOverRestarts() {
        playToGameOver()
        rule.onAllNodesWithText("Play Again")[0].performClick()
        assertRestarted()
    }

    @Test
    fun outlinedResetClearsScoreAndLivesButKeepsTheGameOver() {
        tapParticle()
        livesDrop()
        assertThat(texts(), hasItem("Score: 1"))
        // Resets while the game is still running, so the game must carry on without ending.
        rule.onAllNodesWithText("Reset")[0].performClick()
        assertThat(texts(), hasItems("Score: 0", "Lives: 3"))
        assertFalse(gameOver())

        playToGameOver()
        // Resets after the game is over: the counters clear, but within 3000 ms the game-over text
        // shows again while the lives still read 3.
        rule.onAllNodesWithText("Reset")[0].performClick()
        assertThat(texts(), hasItems("Score: 0", "Lives: 3"))
        screen.play(3000)
        assertTrue(gameOver())
        assertThat(texts(), hasItem("Lives: 3"))
    }
}
