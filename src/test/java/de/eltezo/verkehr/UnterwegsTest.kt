/*
 * Runs UnterwegsService against a local TrafficStub and checks the drive notification as GPS fixes
 * and clock steps arrive. The stub exists before the service starts and is closed after
 * Services.reset().
 */
package de.eltezo.verkehr

import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** "Vor dir" in the background: UnterwegsService on the A9 of the stand-in's example data. */
@RunWith(RobolectricTestRunner::class)
class UnterwegsTest {
    /**
     * Replaced by the latitude driveOnA9 returns; step() then advances it.
     */
    private var lat = 48.33
    private lateinit var stub: TrafficStub

    @Before fun start() {
        stub = TrafficStub()
        grantGps()
        UnterwegsService.start(app); Services.run()
        assertTrue(UnterwegsService.running)
    }

    @After fun end() { Services.reset(); stub.close() }

    /**
     * Read fresh on every call, so each check sees the latest redraw.
     */
    private fun line() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notif.ID_DRIVE)

    @Test fun notificationShowsTheWarningAheadAndFollowsTheApproach() {
        lat = driveOnA9 { Ahead.top != null }
        assertTrue(UnterwegsService.driving)
        waitFor("line redrawn") { line().title()?.startsWith("Vor dir: Stau in") == true }
        assertEquals("zwischen Allershausen und Pfaffenhofen · +15 Min", line().text())
        // Keeps every digit in the title, e.g. "Stau in 23 km" gives 23; any other digit in the
        // title would be merged in.
        val km = { line().title()!!.filter { it.isDigit() }.toInt() }   // "Vor dir: Stau in 23 km"
        // 167 m every 5 s is 33.4 m/s, about 120 km/h; twelve steps cover roughly 2 km.
        val step = { lat += north(167.0); pass(Duration.ofSeconds(5)); gpsFix(lat, 11.6, 120f) }   // 120 km/h
        step()
        val first = km()
        repeat(11) { step() }
        // Polled because the redraw can lag behind the fix.
        waitFor("line follows the approach") { km() < first }
    }

    @Test fun gpsPausesAfterFifteenStillMinutes() {
        gpsFix(lat, 11.6, 0f)
        // Fourteen still minutes must not yet pause GPS; sixteen must.
        pass(Duration.ofMinutes(14)); gpsFix(lat, 11.6, 0f)
        assertTrue(line().text() != "Steht · GPS aus, bis du losfährst")
        pass(Duration.ofMinutes(2)); gpsFix(lat, 11.6, 0f)
        assertEquals("Steht · GPS aus, bis du losfährst", line().text())
    }
}
