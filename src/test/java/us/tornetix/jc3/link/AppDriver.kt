/*
 * Is the base class for Robolectric tests. It resets [BiometricAuthManager]'s static fields before
 * each test, launches the app through its launcher intent, and drives it by idling the main
 * looper, firing outcomes on the shadowed prompt and reading Compose's semantics tree. Every
 * action ends in settle(), so the next read sees the recomposed screen. launch() must run before
 * texts(), click() or root(), since activity is lateinit. Tests call removeDeviceLock() before
 * launch(), so the app sees the change from its start.
 */
package us.tornetix.jc3.link

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import us.tornetix.jc3.link.auth.BiometricAuthManager

/**
 * Starts the app as the launcher does and reads its Compose screen through the semantics tree
 * (Compose's ui-test is not available here).
 */
abstract class AppDriver {

    /**
     * Set by launch(). A test may close it and call launch() again.
     */
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var activity: MainActivity

    /** BiometricAuthManager is a process-wide object: each test starts with a fresh session. */
    @Before
    fun resetSession() {
        // The field names and value types must match the manager's declared fields; otherwise
        // getDeclaredField or set throws and every test fails in setup. set(null, …) works only on
        // static fields.
        for ((name, value) in listOf("authenticated" to false, "lastActivityElapsed" to 0L,
            "failedAttempts" to 0, "lockoutStartElapsed" to 0L)) {
            BiometricAuthManager::class.java.getDeclaredField(name).apply { isAccessible = true }
                .set(null, value)
        }
    }

    @After
    fun close() {
        // A test can fail before launch(), leaving the scenario unset.
        if (::scenario.isInitialized) scenario.close()
    }

    /** Launches the manifest's MAIN/LAUNCHER activity and lets the first screen settle. */
    fun launch() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The !! throws if the manifest declares no launcher activity for the package.
        scenario = ActivityScenario.launch(
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        )
        // Runs on the main thread and captures the instance that the later reads go through.
        scenario.onActivity { activity = it }
        settle()
    }

    /** Runs the main looper, and so the clock, forward. */
    fun settle(duration: Duration = Duration.ofMillis(100)) {
        // Advances Robolectric's clock and runs every task due meanwhile. For example, settle(15
        // minutes) lets the 5 s session check run about 180 times.
        shadowOf(Looper.getMainLooper()).idleFor(duration)
    }

    /** The texts on screen, in tree order. */
    fun texts(): List<String> =
        nodes(root()).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .map { it.text }

    /** Clicks the clickable element that shows [label]. */
    fun click(label: String) {
        // rootSemanticsNode is the merged tree, so a button's node carries its child Text and both
        // tests meet on one node. first throws if no such node exists.
        val node = nodes(root()).first { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
        }
        // Calls the click lambda directly, so no touch event passes through the activity.
        node.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Fails the open prompt [times] times, as a wrong finger would. */
    fun failPrompt(times: Int) = repeat(times) {
        // Settles after each failure, so the manager has handled one before the next arrives.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        settle()
    }

    /** A device with no screen lock and no biometrics: every authenticator query fails. */
    fun removeDeviceLock() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
            .setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK)
    }

    fun passPrompt() {
        // Needs a prompt session to be open.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle()
    }

    fun errorPrompt(code: Int) {
        // The error string is only "error <code>". Tests assert the messages the app derives from
        // the code.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(code, "error $code")
        settle()
    }

    private fun root(): SemanticsNode {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The first child of the content view is the ComposeView, and its first child is the view
        // that implements ViewRootForTest; this depends on setContent's nesting.
        val owner = (content.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        return owner.semanticsOwner.rootSemanticsNode
    }

    /**
     * Pre-order, each node before its children, which gives texts() its tree order.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { nodes(it) }
}
