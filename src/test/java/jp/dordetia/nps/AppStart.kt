package jp.dordetia.nps

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import jp.dordetia.nps.stubserver.StubServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the main looper, its clock going forward, until [done]: meanwhile the app's worker threads
 * and the stand-in server do their part in real time.
 */
fun pumpUntil(what: String, timeoutMs: Long = 90_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** The app's map manager once setUpMap has made it, else null. */
fun MainActivity.mapManagerOrNull() =
    try { _myMapManager } catch (e: UninitializedPropertyAccessException) { null }

/**
 * Starts the app as the launcher does: SplashActivity from its launcher intent (or [intent]), its
 * launch chain against the stand-in server, the user's answers where it waits for one, then the
 * MainActivity it starts, until the map has its style. [say] hears what is done for the user,
 * [screen] gets each screen as it shows.
 */
class AppStart(
    private val say: (String) -> Unit = {},
    private val screen: (String, View) -> Unit = { _, _ -> },
    private val answer: (Dialog) -> Unit = {},
) {
    lateinit var splash: SplashActivity
    lateinit var splashController: ActivityController<SplashActivity>
    lateinit var mainIntent: Intent

    fun launch(intent: Intent? = null): MainActivity {
        closeLaunched()
        StubServer.ensureStarted()
        val app = RuntimeEnvironment.getApplication()
        // The device has its location service on, as MainActivity expects of it.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        splashController = Robolectric.buildActivity(
            SplashActivity::class.java,
            intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
        ).setup()
        splash = splashController.get()
        screen("splash", splash.window.decorView)
        refusePhotoPermission()
        pumpUntil("SplashActivity to start MainActivity") {
            answerDialog()
            shadowOf(splash).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name
        }
        mainIntent = shadowOf(splash).nextStartedActivity
        val controller = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup()
        launched += controller
        val main = controller.get()
        var styleLoaded = false
        pumpUntil("the map and its style") {
            main.mapManagerOrNull()?.mapboxMap?.getStyle { styleLoaded = true }
            styleLoaded
        }
        screen("main", main.window.decorView)
        return main
    }

    /**
     * SplashActivity asks for the photo permission first; the user does not allow it. False when
     * it did not ask.
     */
    fun refusePhotoPermission(): Boolean {
        val asked = shadowOf(splash).lastRequestedPermission ?: return false
        say("Storage permission request: answering \"Don't allow\" as the user")
        splash.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        return true
    }

    private val answered = mutableSetOf<Dialog>()

    companion object {
        private val launched = mutableListOf<ActivityController<MainActivity>>()

        /**
         * Ends the MainActivity an earlier test launched: nothing ends it at a test's end, and its
         * network, login status and auto-login timers would go on acting on the preferences of
         * the tests after it (the JVM and PreferenceHelper are shared).
         */
        fun closeLaunched() {
            launched.forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
            launched.clear()
        }
    }

    /** The privacy policy dialog waits for the user: tap its agree button; [answer] any other. */
    private fun answerDialog() {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return
        if (!dialog.isShowing || !answered.add(dialog)) return
        if (dialog !is AlertDialog || dialog.findViewById<View>(R.id.privacyPolicyExpandButton) == null) {
            answer(dialog)
            return
        }
        screen("privacy-policy", dialog.window!!.decorView)
        val agree = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        say("Privacy policy dialog: tapping \"${agree.text}\" as the user")
        agree.performClick()
    }
}
