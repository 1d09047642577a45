/*
 * Creates the app's notification channels and posts short hint notifications that open
 * MainActivity when tapped. hint calls channels itself before posting, so callers need no setup
 * order. open builds the tap target, and hint passes id+200 as its request code, so each
 * notification id gets its own PendingIntent.
 */
package de.eltezo.verkehr

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object Notif {
    const val CH_TRIP = "trip"
    const val CH_DRIVE = "background"
    const val CH_CAM = "dashcam"
    const val CH_REM = "reminders"
    const val CH_TRAFFIC = "traffic"     // Tanken + Verkehr (eigen stummschaltbar)
    const val CH_ASK = "ask"             // "Noch unterwegs?"
    const val CH_HINT = "hints"          // kurze Hinweise ("Fahrt aufgezeichnet")
    /**
     * Posting with an id replaces the notification currently shown under that id, so successive
     * default hints (ID_HINT) replace each other.
     */
    const val ID_TRIP = 1
    const val ID_DONE = 2
    const val ID_HINT = 3
    const val ID_UNDO = 4
    const val ID_STILL = 5         // "Noch unterwegs?"
    const val ID_DRIVE = 6         // App läuft im Hintergrund

    /**
     * Safe to call repeatedly. For an existing channel, Android keeps the user's importance and
     * sound settings and only updates name and description.
     */
    fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CH_TRIP, "Fahrt-Aufzeichnung", NotificationManager.IMPORTANCE_LOW).apply {
                setDescription("Zeigt an, dass eine Fahrt aufgezeichnet wird oder die App auf das Losfahren wartet.")
                setShowBadge(false)
            })
        // Alten Kanal "drive" entfernen.
        runCatching { nm.deleteNotificationChannel("drive") }
        nm.createNotificationChannel(
            NotificationChannel(CH_DRIVE, "App im Hintergrund", NotificationManager.IMPORTANCE_LOW).apply {
                setDescription("Zeigt an, dass Strecko nach dem Verlassen weiterläuft – mit \u201eVor dir\u201c während der Fahrt, Stau melden und Beenden.")
                setShowBadge(false)
            })
        nm.createNotificationChannel(
            NotificationChannel(CH_CAM, "Dashcam", NotificationManager.IMPORTANCE_LOW).apply {
                setDescription("Zeigt an, dass die Dashcam läuft – mit Knopf zum Sichern.")
                setShowBadge(false)
            })
        nm.createNotificationChannel(
            NotificationChannel(CH_REM, "Erinnerungen", NotificationManager.IMPORTANCE_HIGH).apply {
                setDescription("Parkzeit, Wartung und andere Erinnerungen aus dem Fahrtenbuch.")
            })
        nm.createNotificationChannel(
            NotificationChannel(CH_TRAFFIC, "Verkehr & Tankpreise", NotificationManager.IMPORTANCE_HIGH).apply {
                setDescription("Stau, Unfälle und Sperrungen auf deinen Strecken, Tankpreis-Alarme.")
                enableVibration(true)
                // Wait 0 ms, vibrate 200, pause 100, vibrate 200.
                vibrationPattern = longArrayOf(0, 200, 100, 200)   // zwei kurze Stöße
            })
        nm.createNotificationChannel(
            NotificationChannel(CH_ASK, "Fragen zur Fahrt", NotificationManager.IMPORTANCE_HIGH).apply {
                setDescription("Zum Beispiel: Noch unterwegs? – wenn du länger stehst.")
            })
        nm.createNotificationChannel(
            NotificationChannel(CH_HINT, "Hinweise", NotificationManager.IMPORTANCE_DEFAULT).apply {
                setDescription("Zum Beispiel: Fahrt aufgezeichnet.")
            })
    }

    fun open(ctx: Context, url: String?, req: Int): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (url != null) i.putExtra("url", url)
        // UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the latest
        // url wins. If url is null, no "url" extra is set.
        return PendingIntent.getActivity(ctx, req, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** Kurzer Hinweis mit Tippziel. */
    fun hint(ctx: Context, title: String, text: String, id: Int = ID_HINT, url: String? = null, timeoutMs: Long = 0) {
        channels(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val b = Notification.Builder(ctx, CH_HINT)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(open(ctx, url, id + 200))
            .setAutoCancel(true)
        // timeoutMs of 0 or less means the hint stays until it is tapped or dismissed.
        if (timeoutMs > 0) b.setTimeoutAfter(timeoutMs)
        // If the system throws SecurityException, the hint is dropped silently.
        try { nm.notify(id, b.build()) } catch (_: SecurityException) {}
    }
}
