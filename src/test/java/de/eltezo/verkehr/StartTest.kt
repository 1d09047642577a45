package de.eltezo.verkehr

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Start wie vom Launcher: MainActivity lädt die Startseite im App-Modus. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun launcherStartLoadsHome() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val act = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val loaded = shadowOf(act.web).lastLoadedUrl
        println("Gestartet: ${launch.component?.className} lädt $loaded")
        assertEquals("https://app.example/?app_mode=1", loaded)
    }
}
