package de.eltezo.verkehr

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BubbleTest {
    private lateinit var stub: TrafficStub

    @Before fun start() { stub = TrafficStub(); grantGps() }
    @After fun end() { Services.reset(); stub.close() }

    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    private fun overlays() = windows().filterIsInstance<TextView>()   // the bubble, not the page's window
    private fun line() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notif.ID_DRIVE)
    private fun panel() = windows().filterIsInstance<LinearLayout>().single().let { p -> (0 until p.childCount).map { p.getChildAt(it) as TextView } }
    private fun tap(v: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        .forEach { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 10f, 10f, 0)) }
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

    @Test fun pageOptInsShowTheBubbleDuringTripAndReportThePassedJam() {
        val (act, bridge) = openPage()
        assertFalse(JSONObject(bridge.permissions()).getBoolean("overlay"))
        bridge.requestPermission("overlay")
        val ask = shadowOf(act).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:${app.packageName}", ask.action to ask.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(JSONObject(bridge.permissions()).getBoolean("overlay"))
        bridge.setBubble(true)
        TripService.send(app, TripService.A_START) { putExtra("id", "t1") }; Services.run()
        assertEquals("Fahrt läuft", overlays().single().text.toString())
        bridge.setContribute(true)
        var lat = driveOnA9 { overlays().single().text.startsWith("Stau in") }
        while (lat < 48.56) { pass(Duration.ofSeconds(10)); lat += north(278.0); gpsFix(lat, 11.6, 100f) }   // through the jam
        waitFor("jam passage posted") { Diag.read(app).contains("Mitmessen: A9 Stau – frei durchfahren (Ø 100 km/h) → gesendet") }
        TripService.send(app, TripService.A_END); Services.run(); idle()
        assertTrue(overlays().isEmpty())
    }

    @Test fun plusOpensTheReportPanelWithoutAShownBubble() {
        Prefs(app).bubble = true
        ShadowSettings.setCanDrawOverlays(true)
        UnterwegsService.start(app); Services.run()
        app.startService(Intent(app, UnterwegsService::class.java).setAction(UnterwegsService.A_PLUS)); Services.run()
        assertTrue(overlays().isEmpty())
        assertEquals(listOf("Melden", "Stau hier melden", "Meldung mit Details", "Schließen"), panel().map { it.text.toString() })
    }

    @Test fun bubblePanelListsCheapFuelNearTheLastPositionOrSaysWhyNot() {
        Prefs(app).bubble = true
        ShadowSettings.setCanDrawOverlays(true)
        TripService.send(app, TripService.A_START) { putExtra("id", "t1") }; Services.run()
        fun e5At(lat: Double): List<String> {
            pass(Duration.ofSeconds(10)); gpsFix(lat, 11.6, 0f)
            tap(overlays().single())
            panel().single { it.text == "Super E5" }.performClick()
            waitFor("fuel answer") { panel().first().text == "Super E5" }
            return panel().map { it.text.toString() }.drop(1).dropLast(1)
        }
        assertEquals(listOf("Tankstelle Garching · 1,759 € · 6,7 km", "Freie · 1,799 € · 1,5 km"), e5At(48.30))
        assertEquals(listOf("Keine Tankstelle mit Preis in der Nähe."), e5At(48.60))
    }
}
