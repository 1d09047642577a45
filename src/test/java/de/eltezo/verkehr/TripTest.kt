/*
 * Exercises TripService under Robolectric by posting synthetic GPS fixes, advancing the clock and
 * sending service commands, then checks the result through the page bridge, TripStore,
 * TripService's state fields and posted notifications. Each fix moves the shared lat north by the
 * distance covered at the given speed in one second. Every command is followed by Services.run()
 * so the service has handled it before the next assertion, and Services.reset() runs after each
 * test.
 */
package de.eltezo.verkehr

import android.app.Notification
import android.bluetooth.BluetoothDevice
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TripTest {
    /**
     * Grows with each fix() call; JUnit builds a new instance per test, so every test starts again
     * at 48.0.
     */
    private var lat = 48.0

    @Before fun gps() = grantGps()

    @After fun end() = Services.reset()

    /** One GPS fix a second later, moving north at kmh. */
    private fun fix(kmh: Float) {
        // The clock moves first so each fix gets a later timestamp; kmh / 3.6 is the metres
        // covered in that second, e.g. 36 km/h gives 10 m.
        pass(Duration.ofSeconds(1))
        lat += north(kmh / 3.6)
        gpsFix(lat, 11.0, kmh)
    }

    /**
     * Null when no such notification is posted, which the tests use to check that the prompt is
     * absent.
     */
    private fun stillPrompt(): Notification? = notifications().firstOrNull { it.title()?.startsWith("Noch unterwegs?") == true }
    private fun tap(n: Notification, label: String) {
        // first() throws if no action has that label; idle() delivers the fired intent before
        // Services.run() lets the service handle it.
        n.actions.first { it.title == label }.actionIntent.send(); idle(); Services.run()
    }
    private fun startTrip(id: String, vehicleId: String = "") {
        TripService.send(app, TripService.A_START) { putExtra("id", id); putExtra("vehicleId", vehicleId) }
        // Runs the queued start so the trip is recording before the test posts fixes.
        Services.run()
    }

    @Test fun tripFromPageIsRecordedSyncedJoinedAndEnded() {
        val (_, bridge) = openPage()
        assertTrue(bridge.tripStarted("""{"id":"t1","vehicleId":"v1","name":"Golf"}"""))
        Services.run()
        assertEquals("recording", JSONObject(bridge.state()).getString("state"))
        repeat(3) { fix(50f) }
        fun fixes() = JSONObject(bridge.sync()).getJSONArray("trips").getJSONObject(0).getJSONArray("fixes")
        assertEquals(3, fixes().length())
        bridge.ack("t1", 2)
        // After ack("t1", 2) the first fix still returned must carry 3 in its first field, so
        // fixes up to 2 are no longer synced.
        assertEquals(3, fixes().getJSONArray(0).getInt(0))
        val since = now()   // the previous part began earlier; the clock here starts near 0
        bridge.tripUpdate("""{"id":"t1","vehicleId":"v1","name":"Golf","contSince":$since,"contM":12000,"contJoin":true}""")
        Services.run()
        val meta = TripStore(app).list().single()
        // The stored trip keeps contSince as given and records the join flag.
        assertEquals(since, meta.getLong("contSince")); assertTrue(meta.getBoolean("join"))
        bridge.tripEnded("t1"); Services.run()
        assertEquals("idle", JSONObject(bridge.state()).getString("state"))
        assertEquals(0, JSONObject(bridge.sync()).getJSONArray("trips").length())
    }

    @Test fun bluetoothArmsDepartureStartsDisconnectEnds() {
        val addr = "00:11:22:33:44:55"
        Prefs(app).btMap = """[{"addr":"$addr","vehicleId":"v1","name":"Golf"}]"""
        val dev = ShadowBluetoothDevice.newInstance(addr)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev))
        idle(); Services.run()
        assertEquals(TripService.ARMED, TripService.state)
        repeat(8) { fix(0f) }          // parked
        // 15 one-second fixes at 36 km/h cover 150 m after eight stationary ones.
        repeat(15) { fix(36f) }        // drives off
        assertEquals(TripService.RECORDING, TripService.state)
        repeat(5) { fix(50f) }

        // Taken before the disconnect, because endTs must be the moment the device went away, not
        // when the trip later ends.
        val gone = now()
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev))
        idle(); Services.run()
        pass(Duration.ofSeconds(85))
        // The trip stays open 85 s after the disconnect but is closed by 95 s.
        assertEquals(TripService.RECORDING, TripService.state)
        pass(Duration.ofSeconds(10))
        assertEquals(TripService.IDLE, TripService.state)
        val trip = TripStore(app).list().single()
        assertEquals("bt", trip.getString("src"))
        assertEquals(gone, trip.getLong("endTs"))
        assertTrue(notifications().any { it.title() == "✓ Fahrt aufgezeichnet" })
    }

    @Test fun stillPromptAnswersGoOnThenEndAtStillnessStart() {
        startTrip("t2")
        fix(0f)
        val stillStart = now()
        pass(Duration.ofMinutes(9))
        // Nine still minutes give no prompt; after eleven the prompt is up.
        assertNull(stillPrompt())
        pass(Duration.ofMinutes(2))
        tap(stillPrompt()!!, "Ja, weiter")
        assertNull(stillPrompt())
        assertEquals(TripService.RECORDING, TripService.state)
        // 21 more minutes, 32 after the last fix, bring the prompt back even though it was
        // answered.
        pass(Duration.ofMinutes(21))
        tap(stillPrompt()!!, "Fahrt beenden")
        assertEquals(TripService.IDLE, TripService.state)
        // The trip ends at the last still fix, not at the tap.
        assertEquals(stillStart, TripStore(app).list().single().getLong("endTs"))
    }

    @Test fun stopIsClassifiedAsKind() {
        startTrip("t3")
        repeat(14) { fix(60f) }
        // Each round is 9 s plus the 1 s inside fix(), so 13 rounds make 130 s at 4 km/h.
        repeat(13) { pass(Duration.ofSeconds(9)); fix(4f) }   // slow for over two minutes
        assertTrue(TripService.stopSince > 0)
        TripService.send(app, TripService.A_STOP_KIND) { putExtra("k", "stau") }; Services.run()
        assertEquals("stau", TripService.stopKind)
        val ans = TripStore(app).list().single().getJSONArray("stopAns").getJSONObject(0)
        assertEquals("stau", ans.getString("k"))
    }

    @Test fun continuationIsOfferedAndJoined() {
        // The hint's timestamps subtract up to 90 minutes from now(); moving two hours ahead keeps
        // them positive.
        pass(Duration.ofHours(2))
        val p = Prefs(app)
        p.contHint = JSONObject().put("vehicleId", "v1").put("lat", lat).put("lon", 11.0)
            .put("endTs", now() - 30 * 60_000).put("since", now() - 90 * 60_000).put("distM", 12_000.0).toString()
        // Same vehicle as the hint and the same position, so the trip qualifies as a continuation.
        startTrip("t4", "v1")
        fix(30f)
        val offer = notifications().first { it.title()?.startsWith("Fahrt läuft") == true }
        assertTrue(offer.text()!!.contains("Weiterfahrt"))
        tap(offer, "↪ Zusammenfügen")
        assertTrue(TripService.contJoined)
        assertTrue(TripStore(app).list().single().getBoolean("join"))
        val joined = notifications().first { it.title()?.startsWith("Fahrt läuft") == true }
        assertTrue(joined.text()!!.contains("nach Pause fortgesetzt"))
    }
}
