/*
 * Keeps the app alive as a foreground service and watches GPS only as closely as driving needs.
 * Each GPS fix goes through DriveDetect, which decides between driving and standing. Driving
 * switches updates to every 2 s and feeds Ahead, while standing uses 10 s updates. After 15 idle
 * minutes GPS is removed until the significant-motion sensor or a 5-minute timer calls resume. The
 * ongoing notification is built from line(), and refresh() redraws it only when its text changes.
 * The companion object lets other code start, stop, redraw or flash a short message through the
 * shared running, driving and inst fields.
 */
package de.eltezo.verkehr

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.RemoteViews
import androidx.core.content.ContextCompat

/**
 * Vordergrund-Dienst: hält die App im Hintergrund am Laufen, GPS nur
 * während der Fahrt. Steht das Handy 15 Min., pausiert GPS, bis
 * Bewegung erkannt wird (oder alle 5 Min. geprüft wird).
 */
class UnterwegsService : Service(), LocationListener {

    /**
     * Every delayed post (flash expiry, timer wake-up, motion trigger) goes through this handler,
     * so onDestroy can drop all of them with one removeCallbacksAndMessages call.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val det = DriveDetect()
    private var lm: LocationManager? = null
    private var motion: TriggerEventListener? = null
    /**
     * listening and fast record the current GPS request so listen() can skip a request that is
     * already active, and pause() clears listening so the next listen() requests again.
     */
    private var listening = false
    private var fast = false
    private var paused = false
    /**
     * Holds "badge|title|text" of the last built notification; refresh() compares against it to
     * avoid redrawing unchanged content.
     */
    private var shown = ""

    // Töne des Abzeichens
    private val T_ACC = 0
    /**
     * Tones pick both the badge background and its text colour in badge(); any unknown value falls
     * back to the T_ACC look.
     */
    private val T_OK = 1
    private val T_WARN = 2
    private val T_RED = 3

    override fun onBind(i: Intent?): IBinder? = null

    companion object {
        const val A_START = "de.eltezo.verkehr.drive.START"
        const val A_QUIT = "de.eltezo.verkehr.drive.QUIT"
        const val A_STAU = "de.eltezo.verkehr.drive.STAU"
        const val A_PLUS = "de.eltezo.verkehr.drive.PLUS"

        /**
         * Set only on the first successful start in onStartCommand and cleared in onDestroy, so
         * start() and stop() can ignore repeated calls.
         */
        @Volatile var running = false; private set
        // Ob gerade eine Fahrt erkannt ist.
        @Volatile var driving = false; private set
        /**
         * Null whenever no instance runs, so update() and flash() then only store data and redraw
         * nothing.
         */
        @Volatile private var inst: UnterwegsService? = null
        /**
         * Not volatile. line() shows flashMsg only while less than 60 000 ms have passed since
         * flashAt.
         */
        private var flashMsg: String? = null
        private var flashState = 1
        private var flashAt = 0L

        /** Soll der Hintergrund-Dienst hier laufen? */
        fun wanted(ctx: Context): Boolean {
            // A TripService.state other than IDLE means the trip service is active, and this
            // service then stays off. Location permission and the bgRun setting are also required.
            if (TripService.state != TripService.IDLE) return false
            if (ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) return false
            return Prefs(ctx).bgRun
        }

        fun start(ctx: Context) {
            if (running) return
            if (!wanted(ctx)) return
            // If Android refuses the start, the exception is only logged, and running stays false.
            try {
                ContextCompat.startForegroundService(ctx,
                    Intent(ctx, UnterwegsService::class.java).setAction(A_START))
            } catch (e: Exception) {
                Diag.log(ctx, "Hintergrund: Start nicht möglich " +
                    "(${e.javaClass.simpleName})")
            }
        }

        fun stop(ctx: Context) {
            if (!running) return
            try { ctx.stopService(Intent(ctx, UnterwegsService::class.java)) }
            catch (_: Exception) {}
        }

        /** Die Mitteilung von anderswo neu zeichnen lassen. */
        fun update(ctx: Context) {
            // The instance is captured now, but refresh runs later on the main thread, where the
            // notification and shown are touched.
            inst?.let { s -> Handler(Looper.getMainLooper()).post { s.refresh() } }
        }

        /** Einmal Bescheid sagen, bis eine Minute lang. state: 0 wird
         *  gemeldet, 1 gemeldet, sonst nicht geklappt. */
        fun flash(ctx: Context, msg: String, state: Int = 1) {
            // Setting flashAt restarts the 60 s window even if a message is already shown; the
            // redraw then schedules its own expiry check.
            flashMsg = msg; flashState = state
            flashAt = System.currentTimeMillis()
            update(ctx)
        }
    }

    override fun onStartCommand(i: Intent?, f: Int, id: Int): Int {
        // A_STAU and A_PLUS are handled only when the service is running. Otherwise they fall
        // through and act like a start request.
        when (i?.action) {
            A_QUIT -> { // „Beenden“ aus der Mitteilung
                Diag.log(this, "Hintergrund: „Beenden“ aus der Mitteilung")
                MainActivity.closeApp()
                stopSelf(); return START_NOT_STICKY
            }
            A_STAU -> if (running) {
                Bubble.quickReport(this, "stau", "Stau"); return START_NOT_STICKY
            }
            A_PLUS -> if (running) {
                Bubble.openReport(this); return START_NOT_STICKY
            }
        }
        // This is rechecked here because a start intent can arrive after the trip service began or
        // permission was revoked.
        if (!wanted(this)) { stopSelf(); return START_NOT_STICKY }
        // Vorder-Dienst – verweigert Android den Start, landet es in Diag
        // und nicht im Absturz.
        try {
            // From API 29 the location type is declared, which Android needs before a foreground
            // service may use location.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(Notif.ID_DRIVE, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            else startForeground(Notif.ID_DRIVE, build())
        } catch (e: Exception) {
            Diag.log(this, "Hintergrund: Android erlaubt den Start gerade nicht " +
                "(${e.javaClass.simpleName})")
            stopSelf(); return START_NOT_STICKY
        }
        // Later start commands only re-post the notification. The detector and the GPS request are
        // set up only the first time.
        if (!running) {
            running = true; driving = false; inst = this
            // Fahrt wird erst erkannt, nicht gleich angenommen.
            det.reset(System.currentTimeMillis())
            lm = getSystemService(LocationManager::class.java)
            listen(false)
            Diag.log(this, "Hintergrund: App läuft weiter (GPS nur während der Fahrt)")
            RoadData.ensure(this)
            refresh()
        }
        // START_NOT_STICKY means Android does not recreate the service after killing it; start()
        // must be called again.
        return START_NOT_STICKY
    }

    // --- Leiste + Mitteilung ----------------------------------------

    /** Der Satz, den die Leiste gerade trägt – daraus wird die Mitteilung. */
    private class NLine(val badge: String, val tone: Int,
                        val title: String, val text: String)

    /**
     * Priority order: a fresh flash, then driving with a known Ahead.aid, then paused, then the
     * default line. For example, a flash sent 59 s ago still wins, but at 60 s it falls through.
     */
    private fun line(): NLine {
        val fm = flashMsg
        if (fm != null && System.currentTimeMillis() - flashAt < 60_000L) {
            return when (flashState) {
                0 -> NLine("Melden", T_ACC, fm, "Einen Moment …")
                1 -> NLine("Gemeldet", T_OK, "Danke!", fm)
                else -> NLine("Nicht gemeldet", T_WARN, "Hat nicht geklappt", fm)
            }
        }
        val a = Ahead.aid
        if (driving && a != null) {
            val p = Ahead.top
            if (p == null)
                return NLine("$a · frei", T_OK, "Auf deiner Strecke frei",
                    "nächste 30 km auf deiner Fahrbahn, laut Autobahn GmbH")
            // A critical severity or a headline containing stau, sperr or unfall (any case) gives
            // a red badge; anything else gives the warning tone.
            val schwer = p.inc.sev == "critical" ||
                p.inc.head.contains(Regex("stau|sperr|unfall", RegexOption.IGNORE_CASE))
            // Joins the location and a positive delay. An empty where with a 12-minute delay gives
            // "+12 Min". With neither present, the fixed source text is used.
            val t2 = listOfNotNull(p.inc.where.ifEmpty { null },
                (p.inc.delay?.takeIf { it > 0 }?.let { "+$it Min" }))
                .joinToString(" · ").ifEmpty { "laut Autobahn GmbH" }
            return NLine("$a · ${p.inc.head} in ${RoadCore.dist(p.distM)}",
                if (schwer) T_RED else T_WARN,
                "Vor dir: ${p.inc.head} in ${RoadCore.dist(p.distM)}", t2)
        }
        if (paused)
            return NLine("Pausiert", T_ACC, "Strassenblick läuft im Hintergrund",
                "Steht · GPS aus, bis du losfährst")
        return NLine(if (MainActivity.isLive()) "Läuft" else "Läuft im Hintergrund", T_ACC,
            "Strassenblick läuft im Hintergrund",
            "Auf der Autobahn steht hier, was vor dir liegt")
    }

    // Abzeichen: Text, Hintergrund und Schriftfarbe je nach Ton.
    private fun badge(v: RemoteViews, l: NLine) {
        v.setTextViewText(R.id.n_badge, l.badge)
        v.setInt(R.id.n_badge, "setBackgroundResource", when (l.tone) {
            T_OK -> R.drawable.w_pill_ok
            T_WARN -> R.drawable.w_pill_warn
            T_RED -> R.drawable.w_pill_red
            else -> R.drawable.n_badge_acc
        })
        v.setTextColor(R.id.n_badge, when (l.tone) {
            T_OK -> 0xFF22A855.toInt()
            T_WARN -> 0xFFD98A00.toInt()
            T_RED -> 0xFFE5484D.toInt()
            else -> 0xFF00B8D4.toInt()
        })
    }

    /**
     * Each action has its own request code, so the pending intents stay distinct.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same code.
     */
    private fun act(action: String, req: Int): PendingIntent = PendingIntent.getService(this, req,
        Intent(this, UnterwegsService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    // Mit erlaubter Blase meldet „+“ über die Blase, sonst geht's aufs Formular.
    private fun plusIntent(): PendingIntent = if (Prefs(this).bubble && Bubble.allowed(this))
        act(A_PLUS, 9306)
    else Notif.open(this, "/?app_mode=1&open=melden", 9304)

    private fun build(): Notification {
        // The "background" channel must exist before the builder uses it.
        Notif.channels(this)
        val l = line()
        // The key is stored at build time, so the first build in startForeground also seeds the
        // comparison in refresh().
        shown = "${l.badge}|${l.title}|${l.text}"
        // zwei Aufbauten: zugeklappt die schlichte Leiste mit + und Aus,
        // aufgeklappt mit Titel, Stau-Knopf, Melden und Beenden.
        val small = RemoteViews(packageName, R.layout.notif_bg).apply {
            badge(this, l)
            setTextViewText(R.id.n_text, l.text)
            setOnClickPendingIntent(R.id.n_plus, plusIntent())
            setOnClickPendingIntent(R.id.n_off, act(A_QUIT, 9305))
        }
        val big = RemoteViews(packageName, R.layout.notif_bg_big).apply {
            badge(this, l)
            setTextViewText(R.id.n_title, l.title)
            setTextViewText(R.id.n_text, l.text)
            setOnClickPendingIntent(R.id.n_stau, act(A_STAU, 9303))
            setOnClickPendingIntent(R.id.n_more, plusIntent())
            setOnClickPendingIntent(R.id.n_quit, act(A_QUIT, 9305))
        }
        return Notification.Builder(this, Notif.CH_DRIVE)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(l.title).setContentText(l.text)
            .setStyle(Notification.DecoratedCustomViewStyle())
            .setCustomContentView(small)
            .setCustomBigContentView(big)
            .setContentIntent(Notif.open(this, null, 9302))
            .setOngoing(true)
            .setOnlyAlertOnce(true)   // nachziehen, nie erneut klingeln
            .build()
    }

    /** Zeichnet die Mitteilung nur neu, wenn sich ihr Inhalt geändert hat. */
    fun refresh() {
        if (!running) return
        val l = line()
        // An unchanged line returns before the delayed post below, which ends the chain of expiry
        // checks.
        if ("${l.badge}|${l.title}|${l.text}" == shown) return
        try {
            // build() runs before notify, so shown is already updated even if notify throws.
            getSystemService(NotificationManager::class.java)
                ?.notify(Notif.ID_DRIVE, build())
        } catch (_: SecurityException) {
        }
        // Ablauf des Kurzzeit-Hinweises nachziehen
        if (flashMsg != null) ui.postDelayed({ refresh() }, 61_000L)
    }

    // --- Ortung ---------------------------------------------------

    private fun listen(fastNow: Boolean) {
        val l = lm ?: return
        // When the mode differs, the old request is removed first so that only one interval stays
        // registered.
        if (listening && fast == fastNow) return
        try {
            if (listening) l.removeUpdates(this)
            // With a minimum distance of 0, updates come by time alone: every 2 s when fast, every
            // 10 s otherwise.
            l.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                if (fastNow) 2000L else 10_000L, 0f, this, Looper.getMainLooper())
            // The flags are set only when the request succeeds, so a failed request is retried on
            // the next listen().
            listening = true; fast = fastNow
        } catch (e: Exception) {
            Diag.log(this, "Hintergrund: GPS-Fehler ${e.javaClass.simpleName}")
        }
    }

    private fun pause() {
        try { lm?.removeUpdates(this) } catch (_: Exception) {}
        // Clearing listening forces resume()'s listen(false) to register again.
        listening = false; paused = true
        // Bewegungssensor weckt GPS, sobald sich das Handy bewegt –
        // ohne Sensor wird alle 5 Min. geprüft.
        val sm = getSystemService(SensorManager::class.java)
        val s = sm?.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
        if (sm != null && s != null) {
            // Significant motion is a one-shot trigger sensor: it fires once and then disarms, so
            // a single resume follows.
            val l = object : TriggerEventListener() {
                override fun onTrigger(e: TriggerEvent) {
                    ui.post { resume("Bewegung erkannt") }
                }
            }
            motion = l
            try { sm.requestTriggerSensor(l, s) } catch (_: Exception) {}
        } else {
            // The paused check stops a timer that fires after an earlier resume from resuming
            // again.
            ui.postDelayed({ if (paused) resume("Prüfung alle 5 Min.") }, 5 * 60_000L)
        }
        Diag.log(this, "Hintergrund: 15 Min. ohne Bewegung – GPS pausiert")
        refresh()  // die Zeile sagt es auch
    }

    private fun resume(why: String) {
        // Guards against a late trigger or timer once the service has stopped or already resumed.
        if (!running || !paused) return
        paused = false; motion = null
        // Resetting the detector means driving must be detected afresh, rather than carried over
        // from the state before the pause.
        det.reset(System.currentTimeMillis())
        listen(false)
        Diag.log(this, "Hintergrund: GPS wieder an ($why)")
        refresh()
    }

    override fun onLocationChanged(loc: Location) {
        // Läuft schon eine Fahrt im Vordergrund-Dienst, hört dieser Dienst auf
        if (TripService.state != TripService.IDLE) { stopSelf(); return }
        val now = System.currentTimeMillis()
        // Missing accuracy becomes 999 so the check below drops the fix. Missing speed or bearing
        // becomes -1 to mark the value unknown.
        val fix = Fix(now, loc.latitude, loc.longitude,
            if (loc.hasAccuracy()) loc.accuracy else 999f,
            if (loc.hasSpeed()) loc.speed else -1f,
            if (loc.hasBearing()) loc.bearing else -1f)
        if (fix.acc > 100) return   // zu grob
        TripService.lastFix = fix
        // For example, 5 m/s becomes 18 km/h, which is at least 8, so moveT and moveV are updated.
        // An unknown speed stays at -1 and never counts as movement.
        val kmh = if (fix.spd >= 0) fix.spd * 3.6 else -1.0
        if (kmh >= 8) { TripService.moveT = fix.t; TripService.moveV = kmh }
        val ev = det.step(now, fix.lat, fix.lon, kmh)
        driving = det.driving
        // A nonzero ev marks a change between driving and standing. Only then are the GPS
        // interval, the bubble and the line adjusted.
        if (ev != 0) {
            Diag.log(this, if (driving) "Hintergrund: Fahrt erkannt" else "Hintergrund: steht")
            if (!driving) Ahead.reset()
            // Driving switches to 2 s updates; standing goes back to 10 s.
            listen(driving)
            Bubble.sync(this)  // Blase gemäß Fahrt / Stillstand
            refresh()          // Zeile an den neuen Stand anpassen
        }
        if (driving) {
            // was liegt vor uns auf der Strecke
            try { Ahead.onFix(this, fix) } catch (_: Exception) {}
        } else {
            // This is reached only while standing. pause() removes the updates, so no further
            // fixes arrive to call it again.
            if (det.idleMs(now) > 15 * 60_000L) pause()
        }
    }

    /**
     * Swiping the app from recents ends the service.
     */
    override fun onTaskRemoved(root: Intent?) { stopSelf() }

    override fun onDestroy() {
        // restlos abräumen: Ortung, Bewegungssensor, Takte
        try { lm?.removeUpdates(this) } catch (_: Exception) {}
        // Cancelling here matters only if the sensor has not fired yet.
        motion?.let {
            try { getSystemService(SensorManager::class.java)?.cancelTriggerSensor(it, null) }
            catch (_: Exception) {}
        }
        motion = null; listening = false
        ui.removeCallbacksAndMessages(null)
        // Voraus zurücksetzen, außer der Vordergrund-Dienst fährt gerade
        if (running && TripService.state == TripService.IDLE) Ahead.reset()
        running = false; driving = false; inst = null
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        // Runs after running and driving are cleared, so Bubble.sync sees the state without the
        // service.
        Bubble.sync(this)  // Blase an den Stand ohne Dienst anpassen
        super.onDestroy()
    }

    /**
     * Empty because only location changes matter here. The older status callback is still
     * overridden for Android below 10.
     */
    override fun onProviderEnabled(p: String) {}
    override fun onProviderDisabled(p: String) {}
    @Deprecated("Android < 10") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
}
