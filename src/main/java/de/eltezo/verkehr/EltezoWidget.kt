/*
 * Draws a home-screen widget that shows a grid of motorway status tiles and a logbook strip, with
 * every value read from the private preferences file "widget". The app hands in its data through
 * setAppData, which stores it under "app". fetch gathers the entries of all placed widgets, loads
 * their state over HTTP and writes it with a timestamp under "cache". render and tileViews then
 * build RemoteViews from the per-widget "cfg_<id>", the cache and the app data. The flags "busy"
 * and "err" pass fetch progress and failure to render. Refreshes come from updates, taps, a
 * 10-minute alarm and app or push calls, and each is gated by cache age.
 */
package de.eltezo.verkehr

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Startbildschirm-Widget: Grid aus Autobahn-Kacheln (über WidgetListService)
 * plus Fahrtenbuch-Streifen. Alle Anzeigedaten kommen aus SharedPreferences;
 * die App-Daten reicht die App über setAppData() herein.
 */
class EltezoWidget : AppWidgetProvider() {

    /**
     * Renders every widget id on its own, so an exception in one widget does not stop the others.
     * It then re-arms the alarm and the worker through schedule, and fetches only when the cache
     * is at least a minute old.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) try { render(ctx, mgr, id) } catch (e: Exception) {}
        schedule(ctx)
        // Cache jünger als 1 min → kein Abruf.
        if (cacheAge(ctx) < 60_000L) return
        // goAsync hält den Receiver am Leben, bis der Abruf durch ist.
        val pending = goAsync()
        // The done callback runs on the executor thread after fetch and renderAll. Only then is
        // the goAsync result finished, so the broadcast stays alive for the whole network call.
        refresh(ctx) { pending.finish() }
    }

    /**
     * super.onReceive comes first so the standard widget broadcasts still reach onUpdate,
     * onDeleted and the other callbacks. Only the two custom actions are handled below.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        when (intent.action) {
            A_AUTO -> {
                // The alarm fired but no widget exists any more, so schedule cancels the alarm and
                // turns the worker plan off.
                if (ids(ctx).isEmpty()) { schedule(ctx); return }
                // The alarm repeats about every 10 minutes. A 4-minute threshold skips the fetch
                // when another path refreshed the cache shortly before.
                if (cacheAge(ctx) < 240_000L) return
                val pending = goAsync()
                refresh(ctx) { pending.finish() }
            }
            A_REFRESH -> {
                // busy is stored before renderAll, so the header and tiles show "lädt …" at once.
                // fetch resets it in its finally block, or right away when there is nothing to
                // fetch.
                sp(ctx).edit().putBoolean("busy", true).apply()
                renderAll(ctx)
                val pending = goAsync()
                refresh(ctx) { pending.finish() }
            }
        }
    }

    /**
     * The layout depends on the widget's maximum height, so a resize triggers a fresh render.
     */
    override fun onAppWidgetOptionsChanged(
        ctx: Context, mgr: AppWidgetManager, id: Int, newOptions: Bundle
    ) {
        try { render(ctx, mgr, id) } catch (e: Exception) {}
    }

    /**
     * schedule checks ids() again. When none are left, it cancels the alarm and plans the worker
     * off.
     */
    override fun onDisabled(ctx: Context) {
        schedule(ctx)
    }

    override fun onDeleted(ctx: Context, appWidgetIds: IntArray) {
        // Only the per-widget configuration is removed. The shared cache and the app data stay for
        // any remaining widgets.
        sp(ctx).edit().apply { appWidgetIds.forEach { remove("cfg_$it") } }.apply()
    }

    // ── Konfiguration ─────────────────────────────────────────────────────
    data class Cfg(val mode: Int = 0, val own: List<String> = emptyList(), val bg: Int = 0)

    /** Eine Autobahn der Watchlist; dir leer = ganze Autobahn. */
    data class Fav(val aid: String, val dir: String = "", val label: String = "") {
        /**
         * Serves as the lookup key into the cached roads and as the key for removing duplicates.
         * For example, Fav("A9", "dir:nord") gives "A9|dir:nord", while Fav("A9") gives just "A9".
         */
        val key: String
            get() = if (dir.isEmpty()) aid else "$aid|$dir"
    }

    /**
     * All widget state is held statically here and in the preferences, so every provider instance
     * and every caller sees the same values.
     */
    companion object {
        private const val SP = "widget"
        const val A_REFRESH = "de.eltezo.verkehr.widget.REFRESH"
        const val A_AUTO = "de.eltezo.verkehr.widget.AUTO"
        /**
         * A single worker thread runs refresh jobs one after another, in the order they were
         * submitted.
         */
        private val exec: ExecutorService = Executors.newSingleThreadExecutor()

        private val C_GREEN = Color.parseColor("#4CD97B")
        private val C_YELLOW = Color.parseColor("#FFD60A")
        private val C_GREY = Color.parseColor("#8F9AA8")
        private val C_LIGHT = Color.parseColor("#C9D3DD")
        private val C_RED = Color.parseColor("#FF7B7B")
        private val C_ORANGE = Color.parseColor("#FFB35C")
        private val C_CYAN = Color.parseColor("#5FDDF0")

        /**
         * Uses the application context, so callers with different contexts all reach the same
         * preferences file.
         */
        private fun sp(ctx: Context): SharedPreferences =
            ctx.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE)

        /**
         * Any failure from AppWidgetManager gives an empty array. Callers treat that as "no
         * widgets", which skips fetches and cancels the alarm.
         */
        fun ids(ctx: Context): IntArray = try {
            AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(ComponentName(ctx, EltezoWidget::class.java))
        } catch (e: Exception) {
            intArrayOf()
        }

        /**
         * A missing or unreadable entry gives the defaults: mode 0, no own list, background 0. The
         * stored "own" string is parsed again through parseAids, so only valid, de-duplicated ids
         * come back.
         */
        fun cfg(ctx: Context, id: Int): Cfg {
            val j = try {
                // The elvis return leaves cfg at once with defaults when the widget has never been
                // configured.
                JSONObject(sp(ctx).getString("cfg_$id", null) ?: return Cfg())
            } catch (e: Exception) {
                return Cfg()
            }
            return Cfg(j.optInt("mode", 0), parseAids(j.optString("own")), j.optInt("bg", 0))
        }

        /**
         * Stores "own" as a comma-joined string, for example ["A9","A6"] becomes "A9,A6", which
         * cfg reads back through parseAids.
         */
        fun saveCfg(ctx: Context, id: Int, c: Cfg) {
            sp(ctx).edit().putString("cfg_$id", JSONObject()
                .put("mode", c.mode)
                .put("own", c.own.joinToString(","))
                .put("bg", c.bg).toString()).apply()
        }

        /** "A9, a 6" → ["A9","A6"]; max 8 */
        fun parseAids(s: String?): List<String> {
            val out = mutableListOf<String>()
            // A digit run longer than three is cut at three digits, because the regex takes at
            // most three after the letter.
            Regex("[Aa]\\s*(\\d{1,3})").findAll(s ?: "").forEach {
                // toInt drops leading zeros, so "a 07" and "A7" both become "A7" and count as one
                // entry.
                val a = "A" + it.groupValues[1].toInt()
                // Duplicates are ignored, and after eight distinct ids any further matches are
                // dropped.
                if (a !in out && out.size < 8) out += a
            }
            return out
        }

        // ── gespiegelte App-Daten ─────────────────────────────────────────

        private fun appData(ctx: Context): JSONObject =
            try {
                // Unreadable JSON gives an empty object, so every reader just sees missing keys.
                JSONObject(sp(ctx).getString("app", "{}") ?: "{}")
            } catch (e: Exception) {
                JSONObject()
            }

        /**
         * Returns the logbook section "lb" of the app data, or null when the app has not sent one.
         */
        fun lbData(ctx: Context): JSONObject? = appData(ctx).optJSONObject("lb")

        /** Heute · Woche · Fahrten-Zahl. Fahrten, die nach dem letzten Sync
         *  abgeschlossen wurden, werden lokal dazugezählt. */
        fun lbStats(ctx: Context): LbStats? {
            // Returns null when there is no logbook section or no "st" stats inside it. render
            // then falls back to the synced "week" text.
            val lb = lbData(ctx) ?: return null
            val st = lb.optJSONObject("st") ?: return null
            // Without "dm", the synced strings are shown as they are, and locally finished trips
            // are not added.
            if (!st.has("dm")) {
                return LbStats(st.optString("d", "–"), st.optString("w", "–"), st.optInt("n", 0))
            }
            val vehId = lb.optJSONObject("veh")?.optString("id") ?: ""
            // Local midnight of today, used as the lower bound for the day total.
            val start = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // Wochenbeginn = Montag
            val weekStart = Calendar.getInstance().apply {
                timeInMillis = start
                // DAY_OF_WEEK counts Sunday=1 to Saturday=7, so (dow+5)%7 gives the days since
                // Monday. Monday (2) gives 0, Wednesday (4) gives 2, and Sunday (1) gives 6.
                add(Calendar.DAY_OF_YEAR, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
            }.timeInMillis
            // The synced day meters count only when their day start "d0" equals today's midnight.
            // Otherwise they belong to an earlier day, and the total starts from 0.
            var dm = if (st.optLong("d0") == start) st.optDouble("dm", 0.0) else 0.0
            // The synced week start may differ from the computed Monday by less than 2 hours, such
            // as a one-hour clock shift, and still counts as this week. Otherwise the week meters
            // and the trip count start from 0.
            val weekTracked = Math.abs(st.optLong("wk") - weekStart) < 7_200_000L
            var wm = if (weekTracked) st.optDouble("wm", 0.0) else 0.0
            var n = if (weekTracked) st.optInt("n", 0) else 0
            // Trips finished after this sync time are not yet in the synced totals. The loop below
            // adds them.
            val sync = st.optLong("sync", 0)
            val trips = try {
                JSONArray(Prefs(ctx).doneTrips)
            } catch (e: Exception) {
                JSONArray()
            }
            for (i in 0 until trips.length()) {
                val t = trips.optJSONObject(i) ?: continue
                // Skips trips already counted by the sync (at ≤ sync) and trips of any vehicle
                // other than the one currently shown.
                if (t.optLong("at") <= sync || t.optString("veh") != vehId) continue
                val end = t.optLong("end")
                val m = t.optDouble("m", 0.0)
                // Trips are assigned by end time. A trip ending today adds to both the day and the
                // week total, but only the week increments the count.
                if (end >= start) dm += m
                if (end >= weekStart) { wm += m; n++ }
            }
            return LbStats(km(dm), km(wm), n)
        }

        /**
         * Below 10 km one decimal is shown, otherwise a rounded whole number with German grouping.
         * For example, 4 321 m gives "4,3 km", 12 600 m gives "13 km", and 1 234 567 m gives
         * "1.235 km".
         */
        fun km(meters: Double): String = (meters / 1000).let {
            if (it < 10) String.format(Locale.GERMANY, "%.1f km", it)
            else String.format(Locale.GERMANY, "%,d km", Math.round(it))
        }

        /**
         * d and w are already formatted distance strings. n is the number of trips this week.
         */
        data class LbStats(val d: String, val w: String, val n: Int)

        /** Favoriten aus den App-Daten: bevorzugt "favs" (mit Richtung und Name),
         *  sonst die ältere Liste "fav" nur mit Autobahn-Nummern. Max. 8. */
        fun appFavs(ctx: Context): List<Fav> {
            /**
             * Despite its name, lb holds the whole app data here, not the logbook section.
             */
            val lb = appData(ctx)
            val out = mutableListOf<Fav>()
            /**
             * A present "favs" array wins even when it is empty. The older "fav" list is read only
             * when "favs" is missing altogether.
             */
            lb.optJSONArray("favs")?.let { a ->
                for (i in 0 until a.length()) {
                    val f = a.optJSONObject(i) ?: continue
                    val aid = f.optString("aid")
                    var dir = f.optString("dir")
                    // Entries whose aid is not "A" plus 1–3 digits are dropped. An invalid
                    // direction such as "dir:AB" (upper case) falls back to "", meaning the whole
                    // motorway.
                    if (Regex("^A\\d{1,3}$").matches(aid)) {
                        if (!Regex("^(pair|dir):[a-z0-9_]{3,80}$").matches(dir)) dir = ""
                        // Name begrenzt auf 60 Zeichen
                        out.add(Fav(aid, dir, f.optString("label").take(60)))
                    }
                }
            } ?: run {
                val fav = lb.optJSONArray("fav") ?: JSONArray()
                for (i in 0 until fav.length()) { val aid = fav.optString(i); if (Regex("^A\\d{1,3}$").matches(aid)) out.add(Fav(aid)) }
            }
            /**
             * distinctBy keeps the first entry for each key, and only then is the list cut to
             * eight.
             */
            return out.distinctBy { it.key }.take(8)
        }

        /** Übernimmt die App-Daten; neu geladen wird nur, wenn sich die
         *  Favoriten geändert haben oder der Cache älter als 1 min ist. */
        fun setAppData(ctx: Context, json: String) {
            // Favourite keys are taken before the write so the change check below can compare
            // them.
            val before = appFavs(ctx).map { it.key }
            // apply updates the in-memory preferences at once, so the appFavs call below already
            // reads the new data.
            sp(ctx).edit().putString("app", json).apply()
            // With no widget placed, the data is only stored and nothing is rendered or fetched.
            if (ids(ctx).isEmpty()) return
            renderAll(ctx)
            val after = appFavs(ctx).map { it.key }
            // List equality depends on order, so reordering favourites also triggers a fetch.
            // Otherwise a fetch happens only when the cache is older than one minute.
            if (after != before || cacheAge(ctx) > 60_000L) refresh(ctx)
        }

        /** Eigene Auswahl des Widgets, sonst die Favoriten der App. */
        private fun favsFor(ctx: Context, c: Cfg): List<Fav> =
            if (c.own.isNotEmpty()) c.own.map { Fav(it) } else appFavs(ctx)

        /**
         * Holds "at" (fetch time in ms), "updated" (server timestamp) and "roads" (road objects by
         * key). Unreadable content gives an empty object.
         */
        private fun cache(ctx: Context): JSONObject =
            try {
                JSONObject(sp(ctx).getString("cache", "{}") ?: "{}")
            } catch (e: Exception) {
                JSONObject()
            }

        /**
         * Without "at" the age equals the whole epoch time in ms, so every threshold treats an
         * empty cache as outdated.
         */
        private fun cacheAge(ctx: Context): Long =
            System.currentTimeMillis() - cache(ctx).optLong("at", 0)

        // ── Refresh ───────────────────────────────────────────────────────

        fun refresh(ctx: Context, done: (() -> Unit)? = null) {
            // The application context is captured because the job runs after the calling receiver
            // or component may be gone.
            val app = ctx.applicationContext
            // ein Thread für alle Abrufe → keine überlappenden Netz-Calls
            exec.execute {
                // Errors are swallowed, so renderAll and done still run. done must always be
                // called, or a goAsync result would never be finished.
                try { fetch(app) } catch (e: Exception) {}
                try { renderAll(app) } catch (e: Exception) {}
                done?.invoke()
            }
        }

        /**
         * Queues the refresh on the executor, but only when widgets exist and the cache is at
         * least maxAge old.
         */
        fun refreshIfOld(ctx: Context, maxAge: Long) {
            if (ids(ctx).isEmpty() || cacheAge(ctx) < maxAge) return
            refresh(ctx)
        }

        /**
         * Unlike refreshIfOld, this runs fetch and renderAll on the caller's thread. Because it
         * does network work, it must not be called from the main thread.
         */
        fun refreshNow(ctx: Context, maxAge: Long) {
            if (ids(ctx).isEmpty() || cacheAge(ctx) < maxAge) return
            fetch(ctx.applicationContext)
            renderAll(ctx.applicationContext)
        }

        // ── Alarm: nur wenn ≥1 Widget da ist ──────────────────────────────

        fun schedule(ctx: Context) {
            // Computed once, so the worker plan and the alarm follow the same widget count.
            val none = ids(ctx).isEmpty()
            // Hintergrund-Worker nur, solange Widgets existieren.
            WidgetWorker.plan(ctx, !none)
            val am = ctx.getSystemService(AlarmManager::class.java) ?: return
            // A fixed request code and the same intent give the same PendingIntent each time.
            // cancel and a new repeating alarm therefore always affect one single alarm.
            val pi = PendingIntent.getBroadcast(ctx, 9101,
                Intent(ctx, EltezoWidget::class.java).setAction(A_AUTO),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // With no widgets the alarm is cancelled.
            if (none) { am.cancel(pi); return }
            // ELAPSED_REALTIME does not wake the device. The first broadcast is due 10 minutes
            // from now, and the system may shift inexact repeats. Failures are ignored.
            try {
                // alle 10 min
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 600_000L, 600_000L, pi)
            } catch (_: Exception) {}
        }

        /**
         * Runs synchronously like refreshNow, but swallows errors and skips the fetch when the
         * cache is under one minute old.
         */
        fun refreshFromPush(ctx: Context) {
            if (ids(ctx).isEmpty() || cacheAge(ctx) < 60_000L) return
            try {
                fetch(ctx.applicationContext)
                renderAll(ctx.applicationContext)
            } catch (e: Exception) {}
        }

        /** Lädt die Lage aller angezeigten Autobahnen (max. 8) in den Cache. */
        private fun fetch(ctx: Context) {
            // LinkedHashSet removes duplicates across widgets and keeps first-seen order. take(8)
            // below therefore sends the first eight keys in widget order.
            val keys = LinkedHashSet<String>()
            for (id in ids(ctx)) {
                val c = cfg(ctx, id)
                // Mode 2 widgets show only the logbook and add no roads.
                if (c.mode != 2) for (f in favsFor(ctx, c)) keys.add(f.key)
            }
            val p = sp(ctx)
            // A refresh tap has set busy already; with nothing to fetch it is cleared here.
            if (keys.isEmpty()) { p.edit().putBoolean("busy", false).apply(); return }
            // Set again here, because automatic and app-triggered refreshes reach fetch without
            // the tap that sets it.
            p.edit().putBoolean("busy", true).apply()
            try {
                // Keys are joined with commas and URL-encoded, so the "|" and ":" inside Fav.key
                // survive as one query value.
                val con = URL("$TRAFFIC_API?action=ml_widget&f="
                    + URLEncoder.encode(keys.take(8).joinToString(","), "UTF-8"))
                    .openConnection() as HttpURLConnection
                con.connectTimeout = 5000
                con.readTimeout = 6000
                con.setRequestProperty("User-Agent", "RoadApp-Widget/1.0.53")
                con.setRequestProperty("Accept", "application/json")
                // A non-200 response gives a null body and is handled like a failed request.
                // disconnect runs in every case.
                val body = try {
                    if (con.responseCode == 200) con.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } else null
                } finally { con.disconnect() }
                val j = if (body != null) JSONObject(body) else null
                // Only a reply with ok:true replaces the cache. A failure keeps the old cache and
                // stores the error time that render uses for the offline state.
                if (j != null && j.optBoolean("ok")) {
                    val roads = JSONObject()
                    val arr = j.optJSONArray("roads") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val r = arr.optJSONObject(i) ?: continue
                        // Roads are indexed by "key", falling back to "aid". This matches the
                        // lookups by Fav.key and then by aid in listData and render.
                        roads.put(r.optString("key", r.optString("aid")), r)
                    }
                    // The new "at" resets cacheAge, and setting err to 0 ends the offline display.
                    p.edit().putString("cache", JSONObject()
                        .put("at", System.currentTimeMillis())
                        .put("updated", j.optString("updated"))
                        .put("roads", roads).toString())
                        .putLong("err", 0L).apply()
                } else {
                    p.edit().putLong("err", System.currentTimeMillis()).apply()
                }
            } catch (e: Exception) {
                p.edit().putLong("err", System.currentTimeMillis()).apply()
            } finally {
                // Runs after the cache or error write in every outcome, so busy is always cleared
                // once a fetch ends.
                p.edit().putBoolean("busy", false).apply()
            }
        }

        /**
         * Tries the four patterns in order, and the first that parses wins. For example, a value
         * with milliseconds and a "+02:00" offset matches the first pattern. The result is
         * formatted in the device's default time zone.
         */
        private fun hhmm(iso: String?): String {
            if (iso.isNullOrEmpty()) return ""
            // ISO-Zeitstempel → lokale Uhrzeit HH:mm
            for (p in arrayOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSX",
                "yyyy-MM-dd'T'HH:mm:ssX"
            )) {
                try {
                    val f = SimpleDateFormat(p, Locale.US)
                    f.timeZone = TimeZone.getTimeZone("UTC")
                    val date = f.parse(iso)
                    if (date != null) return SimpleDateFormat("HH:mm", Locale.GERMANY).format(date)
                } catch (e: Exception) {}
            }
            // Returns "" for unparsable input, which the header then shows as "–".
            return ""
        }

        /**
         * The head text is bold in headColor. A non-empty extra is appended after "  ·  " in the
         * light grey.
         */
        private fun mainLine(head: String, extra: String, headColor: Int): CharSequence {
            val b = SpannableStringBuilder(head)
            b.setSpan(ForegroundColorSpan(headColor), 0, head.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            b.setSpan(StyleSpan(Typeface.BOLD), 0, head.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (extra.isNotEmpty()) {
                val from = b.length
                b.append("  ·  ").append(extra)
                b.setSpan(ForegroundColorSpan(C_LIGHT), from, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return b
        }

        /**
         * With data=false only the frames are redrawn. The default also tells the grid adapters to
         * reload, so tiles pick up new cache content.
         */
        fun renderAll(ctx: Context, data: Boolean = true) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val all = ids(ctx)
            if (all.isEmpty()) return
            for (id in all) try { render(ctx, mgr, id) } catch (e: Exception) {}
            if (data) try { mgr.notifyAppWidgetViewDataChanged(all, R.id.w_grid) } catch (e: Exception) {}
        }

        // ── Kacheln: eine pro Eintrag ─────────────────────────────────────

        fun listData(ctx: Context, id: Int): List<Pair<Fav, JSONObject?>> {
            val c = cfg(ctx, id)
            // A mode 2 widget has no grid, so it gets an empty list.
            if (c.mode == 2) return emptyList()
            // A missing "roads" object gives an empty lookup, so every entry is paired with null.
            val roads = cache(ctx).optJSONObject("roads") ?: JSONObject()
            // Eintrag mit Richtung, sonst (ohne Richtung) die ganze Autobahn
            return favsFor(ctx, c).map { f -> f to (roads.optJSONObject(f.key) ?: if (f.dir.isEmpty()) roads.optJSONObject(f.aid) else null) }
        }

        private fun span(t: String, sc: Int, bold: Boolean): CharSequence =
            SpannableStringBuilder(t).apply {
                setSpan(ForegroundColorSpan(sc), 0, t.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (bold) setSpan(StyleSpan(Typeface.BOLD), 0, t.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

        /** EINE Kachel: Schild, große Zahl (Verzögerung/weitere Meldungen) und zwei Textzeilen. */
        fun tileViews(ctx: Context, f: Fav, d: JSONObject?): RemoteViews {
            val p = ctx.packageName
            val rv = RemoteViews(p, R.layout.widget_tile)
            val busy = sp(ctx).getBoolean("busy", false)
            val sev = d?.optString("sev") ?: ""
            // Only "critical" and "warning" count as disruptions. Other values such as "works" are
            // shown as clear, with an optional location line.
            val red = sev == "critical" || sev == "warning"

            rv.setTextViewText(R.id.w_t_aid, f.aid)
            // The sign background follows the severity. Anything other than critical or warning
            // uses the normal sign.
            rv.setInt(R.id.w_t_aid, "setBackgroundResource", when (sev) {
                "critical" -> R.drawable.w_sign_crit
                "warning"  -> R.drawable.w_sign_warn
                else       -> R.drawable.w_sign_ok
            })

            // A missing or empty head means no data for this tile.
            val head = d?.optString("head")?.takeIf { it.isNotEmpty() }
            val where = d?.optString("where") ?: ""
            val more = d?.optInt("more", 0) ?: 0
            var dm = d?.optInt("delay", 0) ?: 0
            // ohne "delay" die Minuten aus "+N Min" im Zusatztext lesen
            if (dm == 0) {
                // Used only when "delay" is missing or 0. For example, extra "Stau +12 Min" gives
                // dm = 12.
                Regex("\\+(\\d+)\\s*Min").find(d?.optString("extra") ?: "")?.let {
                    dm = it.groupValues[1].toInt()
                }
            }

            when {
                // Checked in this order: no data leaves the tile blank; a disruption with a delay
                // shows "+12 min", red when critical and orange for a warning; a disruption
                // without delay but with more reports shows "+3"; a disruption with neither stays
                // blank; everything else shows a green check.
                head  == null          -> rv.setTextViewText(R.id.w_t_big, "")
                red && dm > 0          -> rv.setTextViewText(R.id.w_t_big,
                    span("+$dm min", if (sev == "critical") C_RED else C_ORANGE, true))
                red && more > 0        -> rv.setTextViewText(R.id.w_t_big,
                    span("+$more", C_LIGHT, true))
                red                    -> rv.setTextViewText(R.id.w_t_big, "")
                else                   -> rv.setTextViewText(R.id.w_t_big,
                    span("✓", C_GREEN, true))
            }
            // Without data, the tile shows "lädt …" while busy or before the first successful
            // fetch ("at" is 0), and "keine Daten" otherwise.
            val l2: CharSequence = if (head == null)
                span(if (busy || cache(ctx).optLong("at") == 0L) "lädt …" else "keine Daten",
                    C_GREY, false)
            else if (red)
                // "+more" is appended only when the big number already shows the delay.
                span(head + if (dm > 0 && more > 0) "  +$more" else "", Color.WHITE, true)
            else
                span("frei", C_GREEN, true)
            // For a disruption the location is shown, or the extra text when there is none.
            // Roadworks show only the location, and every other case leaves the line empty.
            val l3: CharSequence = when {
                red        -> span(where.ifEmpty { d?.optString("extra") ?: "" }, C_GREY, false)
                sev == "works" -> span(where, C_GREY, false)
                else       -> ""
            }
            // When a label is set, the third line (l3) is not shown.
            if (f.label.isNotEmpty()) {
                // Favorit mit Namen: Name oben, Lage darunter
                rv.setTextViewText(R.id.w_t_l2, span(f.label, C_CYAN, true))
                rv.setTextViewText(R.id.w_t_l3, l2)
            } else {
                rv.setTextViewText(R.id.w_t_l2, l2)
                rv.setTextViewText(R.id.w_t_l3, l3)
            }

            // A relative path with the motorway and, if set, the URL-encoded direction. It is
            // merged as the "url" extra into the grid's template intent set up in render.
            val uri = "/?app_mode=1&aid=${f.aid}" + if (f.dir.isNotEmpty()) "&dir=" + Uri.encode(f.dir) else ""
            rv.setOnClickFillInIntent(R.id.w_tile, Intent().putExtra("url", uri))
            return rv
        }

        // ── RemoteViews bauen ──────────────────────────────────────────────

        private fun open(ctx: Context, url: String, req: Int): PendingIntent =
            Notif.open(ctx, url, req)

        /** Laufende Fahrt: (Startzeit, Strecke in m) oder null. */
        private fun liveTrip(ctx: Context): Pair<Long, Double>? {
            // Uses TripService's in-memory values while recording with a start time set.
            // Otherwise it asks TripStore; any error there means no live trip.
            if (TripService.state == TripService.RECORDING && TripService.liveStart > 0)
                // Returns the in-memory start and distance without touching TripStore.
                return TripService.liveStart to TripService.liveDistM
            return try {
                val st = TripStore(ctx)
                // No active trip in the store means no live trip.
                val a = st.active() ?: return null
                a.optLong("startTs") to st.distance(a.optString("id"))
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Builds the full view set for one widget from its configuration, the cache and the app
         * data, and pushes it to AppWidgetManager at the end.
         */
        fun render(ctx: Context, mgr: AppWidgetManager, id: Int) {
            val cfg = cfg(ctx, id)
            val rv = RemoteViews(ctx.packageName, R.layout.widget)

            // Layout nach Höhe (dp). Ohne Optionen → 180.
            val opt = try { mgr.getAppWidgetOptions(id) } catch (e: Exception) { null }
            // Missing options or a 0 height fall back to 180 dp.
            val h = opt?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) ?: 0
            val ht = if (h > 0) h else 180

            rv.setInt(R.id.w_root, "setBackgroundResource",
                if (cfg.bg == 1) R.drawable.w_bg_trans else R.drawable.w_bg_dark)

            // eigener Request-Code-Block pro Widget
            val gid = id % 20000 * 16
            rv.setOnClickPendingIntent(R.id.w_head, open(ctx, "/?app_mode=1", 600001 + gid))
            // The refresh tap sends A_REFRESH to this provider, where onReceive sets busy and
            // starts a fetch.
            rv.setOnClickPendingIntent(R.id.w_refresh, PendingIntent.getBroadcast(ctx, 600002 + gid,
                Intent(ctx, EltezoWidget::class.java).setAction(A_REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            val hasRoads = cfg.mode != 2

            // Fahrtenbuch im Modus 2 immer, im Modus 0 nur ab 150 dp oder ohne Favoriten.
            val favs = if (hasRoads) favsFor(ctx, cfg) else emptyList()
            // The logbook is always shown in mode 2. In mode 0 it needs at least 150 dp or an
            // empty favourite list, and any other mode, such as 1, never shows it. For example,
            // mode 0 at 120 dp with two favourites hides it.
            val showLb = !(cfg.mode != 2 && (cfg.mode != 0 || (ht < 150 && favs.isNotEmpty())))
            rv.setTextViewText(R.id.w_title,
                if (cfg.mode == 2) "Fahrtenbuch" else "Meine Autobahnen")
            val cache = cache(ctx)
            val busy = sp(ctx).getBoolean("busy", false)

            if (hasRoads) {
                rv.setViewVisibility(R.id.w_traffic, View.VISIBLE)
                rv.setViewVisibility(R.id.w_refresh, View.VISIBLE)
                // The intent's own URI is set as its data. Intent equality ignores extras, so
                // without this every widget would share one adapter instead of getting its own per
                // id.
                rv.setRemoteAdapter(R.id.w_grid, Intent(ctx, WidgetListService::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).apply {
                        data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                    })
                // The message view replaces the grid when the adapter delivers no items.
                rv.setEmptyView(R.id.w_grid, R.id.w_tmsg)
                val tpl = Intent(ctx, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // From API 31 the template must be mutable so each tile's fill-in "url" extra can
                // be merged into it.
                rv.setPendingIntentTemplate(R.id.w_grid, PendingIntent.getActivity(ctx,
                    600003 + gid, tpl, PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)))
                // The message depends only on whether the widget has its own selection, not on the
                // app's favourites.
                rv.setTextViewText(R.id.w_tmsg, if (cfg.own.isEmpty())
                    "Noch keine Autobahn angeheftet – in der App unter „Meine Autobahnen“ (lange auf eine Kachel drücken)."
                    else "Keine Autobahn gewählt.")
                rv.setOnClickPendingIntent(R.id.w_tmsg, open(ctx, "/?app_mode=1&tab=live", 600009 + gid))

                val upd = hhmm(cache.optString("updated"))
                // Abruf fehlgeschlagen und Cache älter als 20 min
                val offline = sp(ctx).getLong("err", 0) > 0 && cacheAge(ctx) > 1_200_000L
                // Cache älter als 40 min
                val stale = !offline && cache.optLong("at", 0) > 0 && cacheAge(ctx) > 2_400_000L
                // Only the bullet character is coloured: grey while loading, orange when offline
                // or outdated, green otherwise.
                val dot = SpannableStringBuilder("● ").apply {
                    setSpan(ForegroundColorSpan(
                        if (busy) C_GREY else if (offline || stale) Color.parseColor("#FF9F0A") else C_GREEN),
                        0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // Text priority is loading, then offline, then "Stand" when outdated, and
                // otherwise the plain time or "–".
                dot.append(when {
                    busy -> "lädt …"
                    offline -> if (upd.isEmpty()) "offline" else "$upd · offline"
                    stale && upd.isNotEmpty() -> "Stand $upd"
                    else -> upd.ifEmpty { "–" }
                })
                rv.setTextViewText(R.id.w_time, dot)
                rv.setViewVisibility(R.id.w_time, View.VISIBLE)

                // Zusammenfassung: Zahl der Störungen
                val roads = cache.optJSONObject("roads")
                // Uses the same lookup as listData. Entries without cached data are dropped, so
                // the count covers only roads that have data.
                val sevs = favs.mapNotNull { f ->
                    (roads?.optJSONObject(f.key)
                        ?: if (f.dir.isEmpty()) roads?.optJSONObject(f.aid) else null)?.optString("sev")
                }
                val bad = sevs.count { it == "critical" || it == "warning" }
                // The summary pill is hidden while loading or when none of the roads has data.
                if (sevs.isNotEmpty() && !busy) {
                    rv.setViewVisibility(R.id.w_sum, View.VISIBLE)
                    if (bad == 0) {
                        rv.setTextViewText(R.id.w_sum, "alles frei")
                        rv.setTextColor(R.id.w_sum, C_GREEN)
                        rv.setInt(R.id.w_sum, "setBackgroundResource", R.drawable.w_pill_ok)
                    } else {
                        // A single critical road turns the whole pill red; warnings alone turn it
                        // orange.
                        val crit = sevs.any { it == "critical" }
                        rv.setTextViewText(R.id.w_sum,
                            if (bad == 1) "1 Störung" else "$bad Störungen")
                        rv.setTextColor(R.id.w_sum, if (crit) Color.parseColor("#FF8A8A") else C_ORANGE)
                        rv.setInt(R.id.w_sum, "setBackgroundResource",
                            if (crit) R.drawable.w_pill_red else R.drawable.w_pill_warn)
                    }
                } else rv.setViewVisibility(R.id.w_sum, View.GONE)
            } else {
                // A mode 2 widget hides the whole traffic part, including the refresh button.
                rv.setViewVisibility(R.id.w_traffic, View.GONE)
                rv.setViewVisibility(R.id.w_refresh, View.GONE)
                rv.setViewVisibility(R.id.w_time, View.GONE)
                rv.setViewVisibility(R.id.w_sum, View.GONE)
            }

            // ---- Logbuch-Streifen ----
            rv.setViewVisibility(R.id.w_lb, if (showLb) View.VISIBLE else View.GONE)
            if (showLb) {
                val lb = lbData(ctx)
                val veh = lb?.optJSONObject("veh")
                val live = liveTrip(ctx)
                // Counts as live when the recorder reports RECORDING or when liveTrip found a
                // running trip, even without a start time.
                val isLive = TripService.state == TripService.RECORDING || live != null

                rv.setOnClickPendingIntent(R.id.w_lb,
                    open(ctx, "/?app_mode=1&open=logbook", 600010 + gid))
                rv.setInt(R.id.w_lb, "setBackgroundResource",
                    if (isLive) R.drawable.w_card_live else R.drawable.w_card)
                // Optional parts start hidden, and the branches below switch on only what they
                // fill.
                rv.setViewVisibility(R.id.w_clock, View.GONE)
                rv.setViewVisibility(R.id.w_stats, View.GONE)
                rv.setViewVisibility(R.id.w_lb3, View.GONE)
                rv.setViewVisibility(R.id.w_join, View.GONE)
                rv.setViewVisibility(R.id.w_lb_ic, View.VISIBLE)

                // Both the logbook data and a vehicle are needed for the vehicle view and the trip
                // button.
                if (lb != null && veh != null) {
                    val vname = veh.optString("name", "Fahrzeug")
                    if (isLive) {
                        rv.setViewVisibility(R.id.w_lb_ic, View.GONE)
                        rv.setTextViewText(R.id.w_lb1,
                            SpannableStringBuilder("● ").apply {
                                setSpan(ForegroundColorSpan(
                                    Color.parseColor("#EF4444")),
                                    0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                append(span("Fahrt läuft · $vname",
                                    Color.parseColor("#FF8A8A"), true))
                            })
                        // The chronometer runs on elapsedRealtime, so the wall-clock start is
                        // converted. A trip that started 25 minutes ago gives a base 1 500 000 ms
                        // before now, and the clock shows 25:00.
                        if (live != null && live.first > 0) {
                            rv.setViewVisibility(R.id.w_clock, View.VISIBLE)
                            // Chronometer-Basis aus der Wanduhr-Startzeit
                            rv.setChronometer(R.id.w_clock, SystemClock.elapsedRealtime() -
                                (System.currentTimeMillis() - live.first), null, true)
                            val wall = SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(live.first))
                            val cont = TripService.contSince > 0 && TripService.contJoined
                            // Distance is shown in km with one decimal. For example, 12 345 m
                            // started at 14:05 gives "12,3 km · seit 14:05 Uhr".
                            rv.setTextViewText(R.id.w_lb2,
                                "%.1f km · seit %s Uhr".format(Locale.GERMANY,
                                    live.second / 1000, wall) + if (cont) " · ↪ fortgesetzt" else "")
                        } else rv.setTextViewText(R.id.w_lb2, "wird aufgezeichnet")
                        rv.setTextColor(R.id.w_lb2, C_LIGHT)
                        // Angebot, mit der vorigen Fahrt zusammenzufügen
                        if (TripService.state == TripService.RECORDING && TripService.contSince > 0
                            && !TripService.contJoined) {
                            // Shown only while recording with a continuation time set that has not
                            // been joined yet.
                            val cw = SimpleDateFormat("HH:mm", Locale.GERMANY)
                                .format(Date(TripService.contSince))
                            rv.setViewVisibility(R.id.w_join, View.VISIBLE)
                            rv.setTextViewText(R.id.w_join, "↪ Mit Fahrt seit $cw Uhr zusammenfügen")
                            // The tap starts TripService as a foreground service with the action
                            // "join".
                            rv.setOnClickPendingIntent(R.id.w_join, PendingIntent.getForegroundService(
                                ctx, 600012 + gid, Intent(ctx, TripService::class.java).setAction("join"),
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                        }
                    } else {
                        rv.setTextViewText(R.id.w_lb1, vname)
                        rv.setTextViewText(R.id.w_lb2, lb.optString("where").ifEmpty { "–" })
                        rv.setTextColor(R.id.w_lb2, C_LIGHT)
                        // Null when the logbook has no "st" stats. The branch below then falls
                        // back to the synced week string.
                        val st = lbStats(ctx)
                        if (st != null) {
                            val n = st.n
                            // In mode 0 below 330 dp, the one-line summary appears only from 200
                            // dp, and below that no stats are shown. Mode 2, or 330 dp and more,
                            // uses the three-cell stats grid. For example, 250 dp in mode 0 gives
                            // "Heute 4,3 km · Woche 13 km · 2 Fahrten".
                            if (ht < 330 && cfg.mode != 2) {
                                if (ht >= 200) {
                                    rv.setViewVisibility(R.id.w_lb3, View.VISIBLE)
                                    rv.setTextViewText(R.id.w_lb3,
                                        "Heute ${st.d} · Woche ${st.w} · $n ${if (n == 1) "Fahrt" else "Fahrten"}")
                                }
                            } else {
                                rv.setViewVisibility(R.id.w_stats, View.VISIBLE)
                                rv.setTextViewText(R.id.w_s1, st.d)
                                rv.setTextViewText(R.id.w_s2, st.w)
                                rv.setTextViewText(R.id.w_s3, "$n")
                            }
                        } else if (ht >= 230) {
                            rv.setViewVisibility(R.id.w_lb3, View.VISIBLE)
                            rv.setTextViewText(R.id.w_lb3, "Diese Woche " + lb.optString("week", "–"))
                        }
                    }
                    // The action decides what the button does: "end" while live, and "start"
                    // otherwise.
                    rv.setViewVisibility(R.id.w_trip, View.VISIBLE)
                    val svc = Intent(ctx, TripService::class.java)
                    if (isLive) {
                        svc.action = "end"
                        rv.setTextViewText(R.id.w_trip, "■ Beenden")
                        rv.setTextColor(R.id.w_trip, Color.WHITE)
                        rv.setInt(R.id.w_trip, "setBackgroundResource", R.drawable.w_btn_stop)
                    } else {
                        svc.action = "start"
                        // Passes the vehicle id and name so the service can tie the new trip to
                        // this vehicle.
                        svc.putExtra("vehicleId", veh.optString("id")).putExtra("name", vname)
                        rv.setTextViewText(R.id.w_trip, "▶ Fahrt")
                        rv.setTextColor(R.id.w_trip, Color.parseColor("#00151A"))
                        rv.setInt(R.id.w_trip, "setBackgroundResource", R.drawable.w_btn)
                    }
                    rv.setOnClickPendingIntent(R.id.w_trip, PendingIntent.getForegroundService(
                        ctx, 600011 + gid, svc,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                } else {
                    rv.setTextViewText(R.id.w_lb1, "Fahrtenbuch")
                    // A missing logbook means the app has never sent its data. A logbook without a
                    // vehicle means none has been created yet.
                    rv.setTextViewText(R.id.w_lb2, if (lb == null)
                        "Einmal die App öffnen – dann steht hier dein Fahrzeug"
                        else "Noch kein Fahrzeug angelegt")
                    rv.setTextColor(R.id.w_lb2, C_LIGHT)
                    rv.setViewVisibility(R.id.w_trip, View.GONE)
                }
            }

            // Pushes the complete view set, replacing whatever this widget showed before.
            mgr.updateAppWidget(id, rv)
        }
    }
}
