/*
 * Keeps reminders as one JSON object in private SharedPreferences and arms one AlarmManager
 * broadcast per key towards ReminderReceiver. set stores the entry, then schedules it; remove
 * drops exact or prefix matches and cancels their alarms. fire deletes the entry and posts the
 * notification, and rescheduleAll re-arms every stored entry. The public methods that touch the
 * store are synchronized, because each rewrites the whole JSON string.
 */
package de.eltezo.verkehr

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

/**
 * Lokale Erinnerungen über den AlarmManager mit nativem Benachrichtigungskanal.
 * Gespeichert als {key:{due,title,body,url}} in eigenen SharedPrefs.
 */
object Reminders {
    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences("rem", Context.MODE_PRIVATE)

    /**
     * A missing or unparsable stored string yields an empty object, so the next save overwrites
     * whatever was stored.
     */
    private fun all(ctx: Context): JSONObject =
        try { JSONObject(sp(ctx).getString("all", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }

    private fun save(ctx: Context, o: JSONObject) =
        sp(ctx).edit().putString("all", o.toString()).apply()

    private fun pi(ctx: Context, key: String): PendingIntent {
        val intent = Intent(ctx, ReminderReceiver::class.java).putExtra("key", key)
        // requestCode deterministisch → Canceln/Neusetzen trifft denselben Alarm
        return PendingIntent.getBroadcast(ctx, key.hashCode(),
            intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Kann exakte Alarme setzen? (ab API 31 per Sonderberechtigung) */
    fun exact(ctx: Context): Boolean {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return false
        // Below API 31 exact alarms need no special permission.
        return if (Build.VERSION.SDK_INT >= 31) am.canScheduleExactAlarms() else true
    }

    @Synchronized
    @Throws(JSONException::class)
    fun set(ctx: Context, key: String, due: Long, title: String, body: String, url: String) {
        val o = all(ctx)
        // An existing key is overwritten, and its alarm is re-armed through the same
        // PendingIntent.
        o.put(key, JSONObject().put("due", due).put("title", title).put("body", body).put("url", url))
        save(ctx, o)
        schedule(ctx, key, due)
    }

    /** key = exakter Schlüssel oder Präfix mit ":" am Ende. */
    @Synchronized
    fun remove(ctx: Context, key: String) {
        val o = all(ctx)
        val am = ctx.getSystemService(AlarmManager::class.java)
        // The keys are copied first so that removing entries does not disturb the iteration.
        for (k in o.keys().asSequence().toList()) {
            // Example: "trip:" matches "trip:1" and "trip:2", while "trip" matches only "trip".
            val hit = if (key.endsWith(":")) k.startsWith(key) else k == key
            if (hit) { o.remove(k); am?.cancel(pi(ctx, k)) }
        }
        save(ctx, o)
    }

    private fun schedule(ctx: Context, key: String, due: Long) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Frühestens 5 Sekunden ab jetzt, damit bereits fällige Erinnerungen noch kommen
        val at = max(due, System.currentTimeMillis() + 5000)
        try {
            if (exact(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(ctx, key))
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(ctx, key))
        } catch (_: SecurityException) {
            // If exact scheduling throws a SecurityException, an inexact alarm is set instead.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(ctx, key))
        }
    }

    /** Alle gespeicherten Erinnerungen neu setzen. */
    @Synchronized
    fun rescheduleAll(ctx: Context) {
        val o = all(ctx)
        // An entry without "due" gets 0 from optLong, so it fires 5 seconds from now.
        for (k in o.keys()) schedule(ctx, k, o.getJSONObject(k).optLong("due"))
    }

    /** Alarm feuert: Benachrichtigung zeigen, Eintrag erledigt entfernen. */
    @Synchronized
    fun fire(ctx: Context, key: String) {
        val o = all(ctx)
        val r = o.optJSONObject(key) ?: return
        o.remove(key); save(ctx, o)
        Notif.channels(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // key.hashCode() and 0xFFFF lies in 0..65535, so the request code is 1000..66535. An empty
        // url is passed as null.
        val n = Notification.Builder(ctx, Notif.CH_REM).setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(r.optString("title"))
            .setContentText(r.optString("body"))
            .setStyle(Notification.BigTextStyle().bigText(r.optString("body")))
            .setContentIntent(Notif.open(ctx, r.optString("url").ifEmpty { null },
                1000 + (key.hashCode() and 0xFFFF)))
            .setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER).build()
        // The notification id is 5000..70535. A SecurityException is dropped and the entry is
        // already deleted, so that reminder is lost.
        try { nm.notify(5000 + (key.hashCode() and 0xFFFF), n) }
        catch (_: SecurityException) {}
    }
}
