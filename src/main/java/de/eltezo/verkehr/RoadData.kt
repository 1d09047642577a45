/*
 * Loads the junction catalog, incident reports and fuel prices from the traffic API, and reports
 * drive-through observations back to it. The catalog goes through one single-thread executor: it
 * is downloaded, checked, written to junctions.json and parsed there, then published as a whole
 * map in roads. Short requests run on a separate two-thread pool, so they never wait behind a
 * catalog load. Each callback reaches the main thread through the ui Handler. Callers should call
 * ensure and wait for a true callback before reading roads, which stays null until a catalog has
 * been parsed.
 */
package de.eltezo.verkehr

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Holt und cached Kreuzungen, Meldungen und Spritpreise vom Server.
 * Netz immer auf eigenen Worker-Threads, UI-Delivery per Handler.
 */
object RoadData {

    /** read-mostly; Elemente immutable nach dem Build. */
    @Volatile var roads: Map<String, List<Junc>>? = null
        /**
         * Only ensure assigns this, and only after parsing has finished, so a reader sees null or
         * a fully built map, never a partial one.
         */
        private set

    /**
     * One thread, so two catalog loads never read or write junctions.json at the same time.
     */
    private val io = Executors.newSingleThreadExecutor()   // Einladen/Parsen
    /**
     * Runs at most two short requests at once; any further ones wait in the queue.
     */
    private val quick = Executors.newFixedThreadPool(2)    // Kurz-Anfragen (Meldungen/Tanken/Mitmessen)
    private val ui = Handler(Looper.getMainLooper())
    /**
     * True from just before a catalog load is queued until it ends; while set, other ensure calls
     * start no second load.
     */
    @Volatile private var loading = false

    private fun file(c: Context) = File(c.filesDir, "junctions.json")

    /** Kreuzungen nutzbar? Laedt beim ersten Mal (mit Cache, 7 Tage). */
    fun ensure(ctx: Context, cb: ((Boolean) -> Unit)? = null) {
        val app = ctx.applicationContext
        val nowMs = System.currentTimeMillis()
        val have = roads
        val f = file(app)
        // 604_800_000 ms = 7 × 24 × 3600 × 1000, i.e. seven days. A missing file also counts as
        // stale, even when a catalog is already in memory.
        val stale = !f.exists() || nowMs - f.lastModified() > 604_800_000L
        // Returns at once only if a catalog is in memory and the cache is still fresh.
        if (have != null && !stale) { cb?.invoke(true); return }
        if (loading) {
            // Does not wait for the running load to finish: after 4 s it reports the current
            // state, which can still be false if the load takes longer.
            if (cb != null) ui.postDelayed({ cb.invoke(roads != null) }, 4000)   // kurz warten
            return
        }
        loading = true
        io.execute {
            // Download UND Parsen im Worker-Thread: ein grosses JSON macht den Haupt-Thread
            // nicht kaputt (UI-Ruck + moegliche ANR). Der Fahr-Timer liest fertige Listen.
            var loaded: Map<String, List<Junc>>? = null
            try {
                if (stale) {
                    // 60 s read timeout, because the whole catalog arrives in one response.
                    val raw = get("$TRAFFIC_API?action=ml_get_junctions", 60000)
                    // An empty map counts as a failed download.
                    if (raw != null) loaded = parse(raw)?.takeIf { it.isNotEmpty() }
                    // nur gute Antworten persistieren (sonst kaputter Katalog bis 7 Tage cached)
                    if (loaded != null) f.writeText(raw!!)
                }
                // Reached when the download failed or was not needed, for example a fresh file
                // with nothing in memory. A stale file is still parsed here. If get throws
                // instead, the catch below skips this fallback.
                if (loaded == null && f.exists()) loaded = parse(f.readText())
            } catch (_: Exception) {}
            loading = false
            // A failed load keeps the previous map, so older data is never replaced by nothing.
            if (loaded != null) roads = loaded
            // Reports whether any catalog is available, not whether this particular load
            // succeeded.
            ui.post { cb?.invoke(roads != null) }
        }
    }

    /**
     * Expects {"roads": {key: [[a, b, "c", "d"], ...]}}. Entries that are not arrays are skipped,
     * missing numbers become NaN and missing strings become "". Returns null on invalid JSON or a
     * missing "roads" object. It can return an empty map, which only the download path rejects.
     */
    private fun parse(txt: String): Map<String, List<Junc>>? = try {
        val j = JSONObject(txt).optJSONObject("roads") ?: return null
        val map = HashMap<String, List<Junc>>()
        val ks = j.keys()
        while (ks.hasNext()) {
            val k = ks.next()
            val a = j.optJSONArray(k) ?: continue
            val list = ArrayList<Junc>(a.length())
            for (i in 0 until a.length()) {
                val jj = a.optJSONArray(i) ?: continue
                list.add(Junc(jj.optDouble(0), jj.optDouble(1), jj.optString(2, ""), jj.optString(3, "")))
            }
            map[k] = list
        }
        map
    } catch (_: Exception) { null }

    /** Antwort von fetch(): HTTP-Code, Text (nur bei 200) oder Fehlergrund. */
    private class Resp(val code: Int, val body: String?, val err: String?)

    /** Wie get(), aber mit Grund bei Fehlschlag (fuer nutzer-sichtbare Erklaerung). */
    private fun fetch(u: String, timeout: Int): Resp {
        /**
         * Unlike get, this never throws. UnknownHostException and SocketTimeoutException come
         * before the general IOException catch because they are subclasses of it and would
         * otherwise never be reached.
         */
        var c: HttpURLConnection? = null
        return try {
            c = (URL(u).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = timeout
                setRequestProperty("User-Agent", "RouteHelper-App")
            }
            val code = c.responseCode
            // Any non-200 code gives a null body and a null err, so the caller has to check code.
            val body = if (code == 200)
                c.inputStream.bufferedReader().use { it.readText() } else null
            Resp(code, body, null)
        } catch (e: UnknownHostException) {
            Resp(0, null, "Keine Internetverbindung.")
        } catch (e: SocketTimeoutException) {
            Resp(0, null, "Der Server antwortet gerade nicht – bitte gleich nochmal.")
        } catch (e: IOException) {
            Resp(0, null, "Keine Verbindung zum Server.")
        } catch (e: Exception) {
            Resp(0, null, "Keine Verbindung zum Server.")
        } finally { c?.disconnect() }
    }

    /** Text bei HTTP 200, sonst null; Netzfehler werden weitergeworfen. */
    @Throws(IOException::class)
    private fun get(u: String, timeout: Int): String? {
        var c: HttpURLConnection? = null
        return try {
            c = (URL(u).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = timeout
                setRequestProperty("User-Agent", "RouteHelper-App")
            }
            // A non-200 response returns null without reading the body. Connection errors reach
            // the caller.
            if (c.responseCode != 200) null
            else c.inputStream.bufferedReader().use { it.readText() }
        } finally { c?.disconnect() }
    }

    /** POST an die Verkehrs-API: HTTP-Code und Text (nur bei 200); Netzfehler werden weitergeworfen. */
    @Throws(IOException::class)
    fun post(action: String, body: String): Pair<Int, String?> {
        // action is inserted into the URL without encoding, and body must already be form-encoded
        // by the caller.
        val c = (URL("$TRAFFIC_API?action=$action").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 15000
            requestMethod = "POST"; doOutput = true
            setRequestProperty("User-Agent", "RouteHelper-App")
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        try {
            // The body is written before responseCode is read, because reading the code sends the
            // request.
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            return code to (if (code == 200) c.inputStream.bufferedReader().use { it.readText() } else null)
        } finally { c.disconnect() }
    }

    /** Meldungen (Stau/Gefahr) fuer eine Ansage-ID – Ergebnis per UI-Thread. */
    fun incidents(aid: String, cb: (List<RoadCore.Inc>?) -> Unit) {
        quick.execute {
        var result: List<RoadCore.Inc>? = null
        // result stays null on any error or when "ok" is not true. An ok reply without items gives
        // an empty list, so the caller can tell "none" from "failed".
        try {
            val txt = get("$TRAFFIC_API?action=ml_ahead&aid=" +
                URLEncoder.encode(aid, "UTF-8"), 15000)
            val j = txt?.let { JSONObject(it) }
            if (j?.optBoolean("ok") == true) {
                val arr = j.optJSONArray("items")
                val out = ArrayList<RoadCore.Inc>()
                if (arr != null) for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Items without a "p" position array are skipped.
                    val p = o.optJSONArray("p") ?: continue
                    out.add(RoadCore.Inc(
                        o.optString("head", "Meldung"), o.optString("sev", "warning"),
                        if (o.isNull("delay")) null else o.optInt("delay"),
                        if (o.isNull("len")) null else o.optString("len"),
                        o.optString("where", ""), o.optString("dir", ""),
                        p.optDouble(0), p.optDouble(1),
                        o.optString("id", ""), o.optString("kind", "")
                    ))
                }
                result = out
            }
        } catch (_: Exception) {}
        ui.post { cb(result) }
        }
    }

    /** Tankstelle mit Preis und Entfernung fuer "Guenstig tanken". */
    class Station(
        val name: String, val street: String, val place: String,
        val lat: Double, val lon: Double, val price: Double, val distKm: Double
    )

    /**
     * "Guenstig tanken" – Spritpreise in der Umgebung.
     * Menschliche Meldung bei Fehler (Erklaerung statt nur Stern). Ergebnis per UI-Thread.
     */
    fun fuel(ctx: Context, lat: Double, lon: Double, type: String,
             cb: (List<Station>?, String?) -> Unit) {
        val app = ctx.applicationContext
        quick.execute {
            var result: List<Station>? = null
            var why: String? = null
            val logW = "Blase: Tanken"
            try {
                // auf 2 Nachkommastellen gerundet (~1-km-Raster)
                val qlat = "%.2f".format(Locale.US, lat)
                val qlon = "%.2f".format(Locale.US, lon)
                val url = "$TRAFFIC_API?action=ml_bubble_fuel&lat=$qlat&lon=$qlon" +
                    "&type=${URLEncoder.encode(type, "UTF-8")}"
                val r = fetch(url, 25000)
                when {
                    r.err != null -> {
                        why = r.err
                    }
                    // HTTP 400 is read as the action not being set up on the server.
                    r.code == 400 -> {
                        why = "Günstig tanken ist auf dem Server noch nicht eingerichtet."
                    }
                    r.code != 200 || r.body == null -> {
                        why = "Der Server hat einen Fehler gemeldet (${r.code}). Bitte später nochmal."
                    }
                    else -> {
                        val j = JSONObject(r.body)
                        if (!j.optBoolean("ok")) {
                            why = j.optString("msg", "Gerade keine Preise.")
                        } else {
                            val arr = j.optJSONArray("items")
                            val out = ArrayList<Station>()
                            if (arr != null) for (i in 0 until arr.length()) {
                                val o = arr.optJSONObject(i) ?: continue
                                // The server sends longitude as "lng". A missing coordinate
                                // becomes NaN.
                                val slat = o.optDouble("lat"); val slon = o.optDouble("lng")
                                out.add(Station(
                                    o.optString("brand").ifEmpty { o.optString("name", "Tankstelle") },
                                    o.optString("street"), o.optString("place"),
                                    slat, slon, o.optDouble("price"),
                                    RoadCore.distKm(lat, lon, slat, slon)))
                            }
                            result = out
                        }
                    }
                }
                // Only failures are logged. An ok reply with no stations gives an empty list and
                // no log entry.
                if (result == null) Diag.log(app, "$logW nicht geladen – ${r.err ?: "HTTP ${r.code}"}${if (why != null) " ($why)" else ""}")
            } catch (_: Exception) {
                // Also catches a body that is not valid JSON.
                why = "Unerwartete Antwort vom Server."
                Diag.log(app, "$logW – Antwort nicht lesbar")
            }
            // Exactly one of result and why is non-null when the callback runs.
            ui.post { cb(result, why) }
        }
    }

    /** Mitmessen: meldet eine Durchfahrt (nur mit Opt-in) an den Server und merkt sie lokal. */
    fun obsSend(ctx: Context, r: PassWatch.Result) {
        val app = ctx.applicationContext
        val pr = Prefs(app)
        // Without opt-in, nothing is sent or stored locally.
        if (!pr.contribute) return   // nur mit Opt-in
        // The date uses the device's default time zone. Locale.US keeps the digits ASCII.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Date())
        // Tages-Token: HMAC ueber Meldungs-ID und Datum
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(
            pr.obsSecret().toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // HMAC-SHA256 over "<id>|<day>", keyed with obsSecret. The 32 bytes become 64 hex
        // characters, and only the first 32 are kept, so the token changes each day.
        val tok = mac.doFinal("${r.id}|$day".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.substring(0, 32)
        val body = "inc=" + URLEncoder.encode(r.id, "UTF-8") +
            "&aid=" + URLEncoder.encode(r.aid, "UTF-8") +
            "&res=${r.res}&kmh=${r.kmh.coerceIn(0, 250)}&tok=$tok" +
            "&src=${if (TripService.state == TripService.RECORDING) "t" else "u"}"
        // Lesbares Ergebnis fuer lokales Protokoll und Diagnose
        val resLbl = when (r.res) { 1 -> "frei"; 2 -> "zäh"; else -> "Stau" }
        quick.execute {
            var code = 0
            try {
                // If post throws, code stays 0 and the log says "nicht gesendet (0)".
                code = post("ml_obs_add", body).first
            } catch (_: Exception) {}
            // lokal merken, auch wenn das Senden scheitert
            pr.obsLogAdd(r.aid, r.head, resLbl)
            Diag.log(app, "Mitmessen: ${r.aid} ${r.head} – $resLbl durchfahren (Ø ${r.kmh} km/h) → ${if (code == 200) "gesendet" else "nicht gesendet ($code)"}")
        }
    }
}
