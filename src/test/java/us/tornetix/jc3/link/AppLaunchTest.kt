/*
 * Launches the app as the launcher does and checks three things: the application context is
 * JC3LinkApplication, MainActivity reaches RESUMED, and exactly one startup line is logged under
 * the "JC3Link" tag.
 */
package us.tornetix.jc3.link

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest : AppDriver() {

    @Test
    fun launcherStartsTheApplicationAndResumesMainActivity() {
        launch()
        assertTrue(ApplicationProvider.getApplicationContext<Context>() is JC3LinkApplication)
        assertEquals(Lifecycle.State.RESUMED, scenario.state)
        // The whole list is compared, so an extra line under this tag also fails.
        assertEquals(listOf("JC3 LINK v0.1.0 starting"), ShadowLog.getLogsForTag("JC3Link").map { it.msg })
    }
}
