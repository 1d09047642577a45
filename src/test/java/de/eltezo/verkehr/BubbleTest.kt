package de.eltezo.verkehr

import android.app.NotificationManager
import android.content.Intent
import android.view.WindowManager
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class BubbleTest {
    private lateinit var stub: TrafficStub

    @Before fun start() { stub = TrafficStub(); grantGps() }
    @After fun end() { Services.reset(); stub.close() }

    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    private fun line() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notif.ID_DRIVE)
    private fun stauButton() { app.startService(Intent(app, UnterwegsService::class.java).setAction(UnterwegsService.A_STAU)); Services.run() }

    @Test fun stauButtonReportsToTheTrafficApiAndFlashesGemeldet() {
        UnterwegsService.start(app); Services.run()
        val lat = driveOnA9 { Ahead.aid != null }
        stauButton()
        waitFor("reported") { line().title() == "Danke!" }
        val items = JSONObject(URL("${stub.url}?action=ml_ahead&aid=A9").readText()).getJSONArray("items")
        val report = (0 until items.length()).map { items.getJSONObject(it) }.single { it.getString("where") == "gemeldet" }
        assertEquals(lat, report.getJSONArray("p").getDouble(0), 1e-9)
    }

    @Test fun stauButtonWithoutPositionSaysNotReported() {
        UnterwegsService.start(app); Services.run()
        stauButton(); idle()
        assertEquals("Hat nicht geklappt", line().title())
    }

    @Test fun bubbleShowsWarningAheadDuringTripAndGoesWithIt() {
        Prefs(app).bubble = true
        ShadowSettings.setCanDrawOverlays(true)
        TripService.send(app, TripService.A_START) { putExtra("id", "t1") }; Services.run()
        assertEquals("Fahrt läuft", (overlays().single() as TextView).text.toString())
        driveOnA9 { (overlays().single() as TextView).text.startsWith("Stau in") }
        TripService.send(app, TripService.A_END); Services.run(); idle()
        assertTrue(overlays().isEmpty())
    }
}
