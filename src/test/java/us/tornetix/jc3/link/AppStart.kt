/*
 * Launches the app and prints its startup log and first screen to standard output.
 */
package us.tornetix.jc3.link

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The app's start under Robolectric, its host here: launches it as the launcher does and prints
 * the startup log and the first screen's text. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : AppDriver() {

    /**
     * Asserts nothing, so it passes whenever the launch succeeds.
     */
    @Test
    fun start() {
        launch()
        ShadowLog.getLogsForTag("JC3Link").forEach { println("JC3Link: ${it.msg}") }
        // Texts are joined with " | " in tree order.
        println("Screen: " + texts().joinToString(" | "))
    }
}
