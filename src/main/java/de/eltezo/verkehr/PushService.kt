package de.eltezo.verkehr

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/**
 * Empfaengt Push ueber Firebase Cloud Messaging und zeigt sie als
 * Android-Benachrichtigung an.
 *
 * Pro Meldung ein eigener Tag, also eine eigene Mitteilung. Nach einer
 * Meldung wird das Widget neu gezeichnet.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Prefs(this).fcmToken = token
        Diag.log(this, "Push: neuer Schlüssel vom Push-Dienst")
        MainActivity.event("fcm", "{}")
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // Der Payload steckt als JSON in data["p"] und geht an show().
        // Fehlt `p` oder ist er kein gueltiges JSON, bauen wir das Objekt aus
        // notification+data.
        var d: JSONObject? = null
        val p = msg.data["p"]
        if (p != null) {
            // Invalid JSON is ignored, and the fallback below is built instead.
            try { d = JSONObject(p) } catch (_: Exception) {}
        }
        val obj = d ?: JSONObject().also { o ->
            msg.notification?.let {
                o.put("title", it.title ?: "")
                o.put("body", it.body ?: "")
            }
            // Title and body from notification win over data keys of the same name.
            for ((k, v) in msg.data) if (!o.has(k)) o.put(k, v)
        }
        // With neither title nor body, nothing is shown and the widget is not refreshed.
        if (obj.optString("title").isEmpty() && obj.optString("body").isEmpty()) return
        show(this, obj)
        // Nach einer Meldung das Widget neu zeichnen. Erinnerungen,
        // Bug-Meldungen und fuel-Tags sind kein Meldung-Update.
        val dataType = obj.optJSONObject("data")?.optString("type") ?: ""
        if (dataType != "reminder" && dataType != "bug" &&
            !obj.optString("tag").startsWith("fuel")) {
            EltezoWidget.refreshFromPush(this)
        }
    }

    companion object {
        // Mindestabstand zwischen zwei vibrierenden Mitteilungen.
        private const val VIBRATE_COOLDOWN = 60 * 1000L

        /** Registriert dieses Geraet beim Push-Dienst.
         *  Holt den aktuellen Schluessel und meldet ihn nur, wenn er sich gegenueber
         *  dem gespeicherten geaendert hat. */
        fun refreshToken(ctx: Context) {
            try {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                    if (!t.isSuccessful) {
                        Diag.log(ctx, "Push: Anmeldung fehlgeschlagen (${t.exception?.javaClass?.simpleName ?: "?"})")
                        return@addOnCompleteListener
                    }
                    val tok = t.result ?: return@addOnCompleteListener
                    val pr = Prefs(ctx)
                    // The token is stored and reported only when it differs from the saved one.
                    if (tok != pr.fcmToken) {
                        pr.fcmToken = tok
                        Diag.log(ctx, "Push: Gerät beim Push-Dienst angemeldet")
                        MainActivity.event("fcm", "{}")
                    }
                }
            } catch (e: Exception) {
                // Firebase nicht verfuegbar — nur protokollieren.
                Diag.log(ctx, "Push: Firebase nicht verfügbar (${e.javaClass.simpleName})")
            }
        }

        private fun ownUrl(raw: String?): String {
            // Nur eigene Hosts zulassen und daraus Pfad + Query + Fragment machen;
            // sonst bleibt es bei /?app_mode=1.
            var u = "/?app_mode=1"
            if (raw.isNullOrBlank()) return u
            try {
                // A relative path gets the own host prepended, so it passes the host check below.
                val t = if (raw.startsWith("/")) "https://verkehr.example-traffic.example$raw" else raw
                val pu = Uri.parse(t)
                val h = (pu.host ?: "").lowercase()
                if (h == Uri.parse("https://verkehr.example-traffic.example").host ||
                    Regex("^(www\\.)?example-traffic\\.example$").matches(h)) {
                    // This strips a leading /verkehr segment: "/verkehr/x" becomes "/x" and
                    // "/verkehr" becomes "/". "/verkehrsinfo" stays unchanged.
                    var path = Regex("^/verkehr(/|$)").replace(pu.encodedPath ?: "/", "/")
                    if (path.isEmpty()) path = "/"
                    val q = pu.encodedQuery?.let { "?$it" } ?: ""
                    val f = pu.encodedFragment?.let { "#$it" } ?: ""
                    u = "$path$q$f"
                }
            } catch (_: Exception) { /* u bleibt Pfad-Standard */ }
            return u
        }

        fun show(ctx: Context, d: JSONObject) {
            Notif.channels(ctx)
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            val title = d.optString("title").ifEmpty { "Verkehrsmeldung" }
            val body  = d.optString("body")
            val sub   = d.optJSONObject("data") ?: JSONObject()
            // Aid und Karten-Link: zuerst auf oberster Ebene, sonst aus "data".
            val aid = d.optString("aid").ifEmpty { sub.optString("aid") }
            val mapsUrl = d.optString("mapsUrl").ifEmpty { sub.optString("mapsUrl") }
            // eine Benachrichtigung PRO Meldung: stabiler tag je Meldung.
            // Fehlt der tag, nach Aid staffeln.
            val tag = d.optString("tag").ifEmpty { "verkehr-${aid.ifEmpty { "meldung" }}" }
            var deep = ownUrl(d.optString("url"))
            // Bei einer A/B-Aid per aid exakt diese Meldung oeffnen.
            if (aid.matches(Regex("^[AB]\\d+[a-z]?$", RegexOption.IGNORE_CASE)) &&
                !deep.contains("aid=")) {
                // This is skipped if the URL already has aid=. Example: "/?app_mode=1" with aid
                // "A12" becomes "/?app_mode=1&aid=A12".
                deep += (if (deep.contains("?")) "&" else "?") + "aid=" + Uri.encode(aid)
            }
            // Masking keeps the hash in 0..4095, so ids fall in 7000..11095. The map action uses
            // 57000+hash and the open action id+60000 (67000..71095), which keeps the three
            // request-code ranges apart.
            val hash = tag.hashCode() and 0x0fff
            val id = hash + 7000

            // Vibrations-Drossel: hoechstens eine vibrierende Mitteilung pro Cooldown.
            val sp = ctx.getSharedPreferences("ml", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // The check is strictly greater than 60000 ms. The first call passes, since the stored
            // value defaults to 0. If the clock goes backwards, the difference is negative and the
            // notification stays silent.
            val fire = now - sp.getLong("lastVibrate", 0L) > VIBRATE_COOLDOWN
            // The time is stored only when the notification vibrates, so silent ones never extend
            // the cooldown.
            if (fire) sp.edit().putLong("lastVibrate", now).apply()

            val b = NotificationCompat.Builder(ctx, Notif.CH_TRAFFIC)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(Notif.open(ctx, deep, id))
                .setAutoCancel(true)
                .setSilent(!fire)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
            // Zeitstempel der Meldung (Unix-Sekunden), falls mitgeliefert.
            d.optLong("timestamp").takeIf { it > 0 }?.let { ts ->
                b.setWhen(ts * 1000L).setShowWhen(true)
            }
            // Karten-Link -> eigene Aktions-Schaltflaeche.
            if (mapsUrl.startsWith("https://")) {
                val mi = Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val mp = PendingIntent.getActivity(ctx, 57000 + hash, mi,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                b.addAction(0, "🗺️ Karte", mp)
            }
            b.addAction(0, "📱 Öffnen", Notif.open(ctx, deep, id + 60000))
            // Notifications are keyed by tag plus id, so equal ids from different tags don't
            // replace each other. A SecurityException only skips this notification, and the bubble
            // is still updated.
            try { nm.notify(tag, id, b.build()) } catch (_: SecurityException) {}
            // Meldung fuer die Bubble merken.
            try { Bubble.rememberPush(ctx, title, body, deep) } catch (_: Exception) {}
        }
    }
}
