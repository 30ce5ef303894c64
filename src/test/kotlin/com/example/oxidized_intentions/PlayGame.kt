package com.example.oxidized_intentions

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start command (README): launches MainActivity in Robolectric, the Android host here, on a phone-sized
 * screen, lets the game run for the given seconds, prints what the screen says and saves a screenshot.
 * Surefire skips this class: its name has no "Test" in it.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp", instrumentedPackages = ["com.example.oxidized_intentions"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayGame {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun play() {
        val screen = Screen(rule)
        // The seconds may be fractional: "2.5" is 2500 ms, played as 156 whole frames of 16 ms.
        screen.play(System.getProperty("seconds").toDouble().times(1000).toLong())
        println(screen.texts().joinToString("\n"))
        val screenshot = File(System.getProperty("screenshot"))
        screenshot.outputStream().use { screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${screenshot.absolutePath}")
    }
}

/** Arguments: the seconds to play, the screenshot's path. */
fun main(args: Array<String>) {
    // JUnitCore builds PlayGame itself, so the arguments reach it as system properties. Both must
    // be given.
    System.setProperty("seconds", args[0])
    System.setProperty("screenshot", args[1])
    val result = JUnitCore.runClasses(PlayGame::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit status is 0 only when the play test passed.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
