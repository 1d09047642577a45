package de.eltezo.verkehr

import android.app.AlarmManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test fun reminderFiresThroughReceiverAndRemovedOneDoesNot() {
        val (_, bridge) = openPage()
        val due = now() + 60_000
        bridge.remind("park:1", due.toDouble(), "Parkzeit", "Noch 5 Minuten", "/?app_mode=1&open=park")
        bridge.remind("wartung:1", due.toDouble(), "Wartung", "Ölwechsel", "/?app_mode=1")
        bridge.unremind("wartung:")
        assertEquals(1, alarms.size)
        assertTrue(alarms[0].triggerAtMs >= due)

        alarms[0].operation!!.send()   // the alarm goes off
        idle()
        val n = notifications().single()
        assertEquals("Parkzeit", n.title())
        assertEquals("Noch 5 Minuten", n.text())
        assertEquals("/?app_mode=1&open=park", shadowOf(n.contentIntent).savedIntent.getStringExtra("url"))
    }

    @Test fun bootSetsStoredAlarmsAgain() {
        Reminders.set(app, "park:1", now() + 60_000, "Parkzeit", "", "")
        val am = app.getSystemService(AlarmManager::class.java)!!
        am.cancel(alarms[0].operation!!)   // a restart loses the alarm
        assertEquals(0, alarms.size)
        ReminderReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, alarms.size)
    }
}
