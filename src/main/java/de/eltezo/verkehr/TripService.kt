/*
 * Runs the trip log's foreground location service as a state machine: IDLE, then ARMED when
 * Bluetooth connects to a vehicle, then RECORDING once GPS shows a departure, then back to IDLE.
 * Intents from notification buttons, the app, the widget and Bluetooth events all arrive in
 * onStartCommand, which dispatches on the action. GPS fixes arrive in onLocationChanged on the
 * main looper. While armed they drive detect; while recording they feed record, stillFix and
 * stopFix. Handler timers cover the 3 h arm timeout, the 90 s end after a disconnect and the 30 s
 * stillness tick. stopAll is the one teardown path; it releases GPS, the wake lock and the
 * foreground notification.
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
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vordergrund-Dienst für die Fahrtenbuch-Aufzeichnung:
 *  Bluetooth ans Fahrzeug → warten → Losfahren erkennen → Punkte im Hintergrund
 *  speichern → 90 s kein Bluetooth mehr = Ende → Fahrt abschließen.
 */
class TripService : Service(), LocationListener {

    // prozessweiter Zustand: höchstens eine Aufzeichnung, von UI und Widget direkt lesbar
    companion object {
        /**
         * The state value changes only in arm (ARMED), beginTrip and restoreTrip (RECORDING) and
         * stopAll (IDLE), so every way out of a recording or a wait passes through stopAll.
         */
        const val IDLE = 0
        const val ARMED = 1
        const val RECORDING = 2
        @Volatile var state = IDLE
        @Volatile var tripId: String? = null
        @Volatile var armedName: String? = null
        @Volatile var armedVehicleId: String? = null
        // Weiterfahrt nach einer Pause: Beginn der vorigen Fahrt
        @Volatile var contSince = 0L      // 0 = kein Hinweis
        @Volatile var contJoined = false  // Benutzer bestätigt: Teilfahrten zusammenführen
        // Live-Werte der laufenden Aufzeichnung (für die UI)
        @Volatile var liveStart = 0L      // Beginn (inkl. zusammengeführter erster Fahrt)
        /**
         * Metres shown as live distance. When a joined continuation exists it is contPrevM +
         * distM, for example 12000 + 3500 = 15500. updateNotif resets it to 0 whenever the service
         * is not recording.
         */
        @Volatile var liveDistM = 0.0
        @Volatile var liveVeh = ""
        // gerade abgeschlossene Fahrt
        @Volatile var doneAt = 0L
        @Volatile var doneText = ""
        // letzte brauchbare GPS-Position (Genauigkeit < 100 m)
        @Volatile var lastFix: Fix? = null
        // letzte Bewegung ab 8 km/h
        @Volatile var moveV = 0.0
        /**
         * moveT and moveV are set only by fixes with accuracy under 100 m and speed of at least 8
         * km/h (speed m/s × 3.6; 2.5 m/s = 9 km/h qualifies). stopAll clears moveT and lastFix but
         * leaves moveV.
         */
        @Volatile var moveT = 0L

        // Stillstand-Nachfrage
        @Volatile var stillSince = 0L   // 0 = keine Nachfrage offen

        // erkannter Halt und seine Einordnung in der Blase
        @Volatile var stopKind = ""     // stau|pause|wait|load – "" = offen
        /**
         * Set to the time of the oldest sample in the 110 s window that triggered the stop. 0
         * means no stop is active. While it is nonzero, stopFix only checks whether the stop has
         * ended.
         */
        @Volatile var stopSince = 0L    // Beginn des erkannten Halts
        /**
         * Becomes true once the 5-minute bubble prompt has been raised for the current stop, so
         * the prompt fires at most once per stop. It is cleared when the stop ends or a new one
         * starts.
         */
        @Volatile var stopPopped = false

        /**
         * Intent actions that onStartCommand dispatches on. Extras read alongside them include
         * addr, vehicleId, name, id, k and the hasCont/contSince/contM/contJoin group for
         * A_UPDATE.
         */
        const val A_START = "start"
        const val A_STOP = "stop"
        const val A_RENOTIFY = "renotify"   // Mitteilung wurde weggewischt
        const val A_ARM = "arm"
        const val A_DISARM = "disarm"
        const val A_SNOOZE = "snooze"
        const val A_UNSNOOZE = "unsnooze"
        const val A_GO = "go"
        const val A_END = "end"
        const val A_RESTORE = "restore"
        const val A_UPDATE = "update"
        const val A_JOIN = "join"
        const val A_UNJOIN = "unjoin"
        const val A_STILL_GO = "still_go"
        const val A_STILL_END = "still_end"
        const val A_STOP_KIND = "stop_kind"

        /**
         * Builds an explicit intent for this service, lets fill add extras, and starts it as a
         * foreground service. If the start call throws, it returns false instead of propagating
         * the exception to the caller.
         */
        fun send(ctx: Context, action: String, fill: Intent.() -> Unit = {}): Boolean {
            val intent = Intent(ctx, TripService::class.java).setAction(action)
            intent.fill()
            return try {
                ContextCompat.startForegroundService(ctx, intent)
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Snapshot for the UI. Null fields are written as JSONObject.NULL so every key is always
         * present. Each field is read separately, so a state change during the call can mix old
         * and new values.
         */
        fun stateJson(): String = JSONObject()
            .put("state", when (state) { ARMED -> "armed"; RECORDING -> "recording"; else -> "idle" })
            .put("tripId", tripId ?: JSONObject.NULL)
            .put("armed", armedName ?: JSONObject.NULL)
            .put("vehicleId", armedVehicleId ?: JSONObject.NULL)
            .toString()
    }

    /**
     * All timers post to the main looper, the same thread that runs location callbacks and
     * onStartCommand, so instance fields are only touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * store and prefs are assigned in onCreate, which the platform runs before any onStartCommand,
     * so every later access finds them initialised.
     */
    private lateinit var store: TripStore
    private lateinit var prefs: Prefs
    /**
     * Stays null if the system service is unavailable; listen then returns without registering,
     * and no GPS data arrives.
     */
    private var lm: LocationManager? = null
    private var wake: PowerManager.WakeLock? = null

    // Bluetooth-Adresse und Fahrzeug beim Warten aufs Losfahren
    private var armedAddr: String? = null
    /**
     * Vehicle id given with the ARM intent. It passes to beginTrip and into showUndo, so a snoozed
     * wait can be re-armed with the same vehicle.
     */
    private var armedVeh: String? = null
    /**
     * Arm time, used only to log how many seconds the first GPS fix took.
     */
    private var armedSince = 0L
    /**
     * Counts every fix while armed, including inaccurate ones. While it is 0 the notification
     * shows the "searching GPS" text.
     */
    private var gpsFixes = 0
    /**
     * If this is more than 30 s old, the armed notification switches back to "searching GPS".
     */
    private var gpsLastAt = 0L        // letzter GPS-Empfang (beim Warten)
    /**
     * Kilometres per hour from the last accepted detection fix, measured or estimated. It is only
     * displayed in the armed notification.
     */
    private var gpsSpeedKmh = -1.0    // letzte Geschwindigkeit, -1 = unbekannt
    /**
     * Set from isProviderEnabled when listening starts, then by the provider enable/disable
     * callbacks. When true, the armed notification warns first, ahead of any GPS status.
     */
    private var gpsOff = false        // Standortdienst am Handy ausgeschaltet?
    /** Erkennungsfenster: Punkte der letzten 3 Min. */
    private val det = ArrayDeque<Fix>()
    /**
     * Guards requestLocationUpdates, so arm, restoreTrip and beginTrip can all call listen without
     * registering twice.
     */
    private var listening = false

    // laufende Aufzeichnung
    private var tripAddr: String? = null
    /**
     * Vehicle name shown in notifications and in the done text. It is changed by A_UPDATE.
     */
    private var vehName = ""
    /**
     * "bt" for trips started while armed or detected from Bluetooth, "app" otherwise. A_UPDATE
     * only moves tripAddr to the new vehicle for "app" trips.
     */
    private var src = "app"
    /**
     * The time of the first seed fix when beginTrip has seeds, so a detected trip starts at the
     * end of the last stand rather than at detection time. Otherwise it is the current time.
     */
    private var startTs = 0L
    /**
     * Metres counted by count for this trip segment only. Any joined continuation distance lives
     * separately in contPrevM.
     */
    private var distM = 0.0
    /**
     * Anchor for distance counting. It only moves when a step is counted, so small jitter never
     * accumulates.
     */
    private var lastCounted: Fix? = null
    /**
     * Latest fix with accuracy ≤ 60 m. endNative writes it as the parking position into the
     * continuation hint.
     */
    private var lastGood: Fix? = null

    // Zusammenführen: das Fahrzeug, dem diese Fahrt gehört (für den Hinweis
    // nach dem nächsten Abstellen) + Stand einer bestätigten Teil-Fahrt
    private var curVeh: String? = null
    /**
     * Distance in metres of the earlier trip that this one may be joined to, taken from the hint's
     * distM or from A_UPDATE.
     */
    private var contPrevM = 0.0
    /**
     * Set as soon as checkCont runs or the app sends hasCont, so the continuation check happens at
     * most once per trip.
     */
    private var contChecked = false   // Prüfung für diese Fahrt schon erledigt?

    // Stillstand: Ankerpunkt und Zeitpunkt, ab dem wieder gefragt werden darf
    private var stillAnchor: Fix? = null
    /**
     * Start of the current stillness period: a move of more than 150 m sets it to that fix's time,
     * and startStill sets it to now. A_STILL_END ends the trip here.
     */
    private var stillT = 0L
    /**
     * Time before which stillCheck does not ask again; 0 means no snooze. Any real movement clears
     * it.
     */
    private var stillSnooze = 0L

    // Halt-Erkennung: gleitendes Fenster der letzten 2,5 Min. (Geschwindigkeiten),
    // Ort des Halts und Ruhezeit nach einem Halt am eigenen Platz
    private val stopWin = ArrayList<SpeedSample>()
    /**
     * stopLat and stopLon are where the stop began; stopFix measures the ended-stop distance from
     * here.
     */
    private var stopLat = 0.0
    private var stopLon = 0.0
    /**
     * Time until which no new stop is detected after a stop at an own place. That is 5 minutes
     * after the stop was recognised there.
     */
    private var stopQuiet = 0L

    // nach 3 h ohne Losfahren das Warten aufgeben
    private val armTimeout = Runnable {
        // Checks the state because the runnable may already be queued when the state changes.
        // beginTrip and stopAll also remove it.
        if (state == ARMED) {
            Diag.log(this, "3 h verbunden ohne Losfahren → Warten beendet")
            stopAll()
        }
    }
    // 90 s nach der Bluetooth-Trennung: Ende beim Zeitpunkt der Trennung
    private val endRunnable = Runnable {
        // Ends the trip at the saved disconnect time. Without one, the time falls back to now
        // minus 90 s, because this runnable normally runs 90 s after the disconnect.
        val ts = prefs.loadDisconnect()?.optLong("ts") ?: 0L
        Diag.log(this, "Bluetooth seit 90 s getrennt → Fahrt beendet")
        endNative(if (ts <= 0) System.currentTimeMillis() - 90_000 else ts)
    }

    /**
     * Ende aus der gespeicherten Bluetooth-Trennung planen: 90 s nach der
     * Trennung, eine ältere Trennung beendet sofort. false, wenn keine passende
     * Trennung gespeichert ist.
     */
    private fun scheduleEndFromDisconnect(): Boolean {
        // Only a disconnect of this trip's own address (case-insensitive) that happened after
        // startTs counts. Example: disconnect at T with now = T+30 s gives a delay of 60 s; at now
        // = T+5 min the delay is negative, so the trip ends at T immediately. Any earlier pending
        // end is removed first, so only one is ever queued.
        val addr = tripAddr ?: return false
        val pending = prefs.loadDisconnect() ?: return false
        if (!pending.optString("addr").equals(addr, true)) return false
        val ts = pending.optLong("ts")
        if (ts <= startTs) return false
        val delay = ts + 90_000 - System.currentTimeMillis()
        handler.removeCallbacks(endRunnable)
        if (delay <= 0) {
            Diag.log(this, "Bluetooth war seit dem Abstellen getrennt → Fahrt endet dort")
            endNative(ts)
        } else {
            handler.postDelayed(endRunnable, delay)
        }
        return true
    }

    /**
     * Nach einem Neustart des Dienstes durch Android die offene Fahrt fortsetzen.
     * War sie über 2 h ohne neue Punkte, endet sie beim letzten Punkt.
     */
    private fun restoreTrip(): Boolean {
        // Continues only when idle and the store reports an open trip. If its last activity is
        // more than 2 h old (7,200,000 ms), the trip is closed at that last activity instead and
        // the method returns false.
        if (state != IDLE) return false
        val active = store.active() ?: return false
        val id = active.getString("id")
        val lastActivity = store.lastActivity(id)
        if (System.currentTimeMillis() - lastActivity > 2 * 60 * 60 * 1_000L) {
            store.end(id, lastActivity)
            Diag.log(this, "Alte Fahrt ohne neue Punkte beim letzten Punkt beendet")
            MainActivity.event("trip-end", JSONObject().put("id", active.getString("id")).toString())
            return false
        }
        // Reloads the recording fields from the stored trip. The distance comes from the store's
        // recorded points instead of starting again from 0.
        tripId = active.getString("id")
        src = active.optString("src", "app")
        vehName = active.optString("vehicleName")
        liveVeh = vehName
        startTs = active.optLong("startTs")
        distM = store.distance(tripId!!)
        curVeh = active.optString("vehicleId").ifEmpty { null }
        contSince = active.optLong("contSince", 0)
        contPrevM = active.optDouble("contM", 0.0)
        contJoined = active.optBoolean("join", false)
        // A stored continuation means the decision has already been made, so checkCont must not
        // offer it again.
        contChecked = contSince > 0  // schon entschieden → kein erneuter Zusammenfügen-Hinweis
        // Prefers the address stored with the trip and falls back to the address configured for
        // its vehicle.
        tripAddr = active.optString("addr").ifEmpty { null } ?: prefs.addrForVehicle(active.optString("vehicleId").ifEmpty { null })
        // Sets RECORDING before the wake lock, GPS and notification start, because updateNotif and
        // buildNotif choose their content by state.
        state = RECORDING
        acquireWake()
        listen()
        updateNotif(true)
        startStill()
        Diag.log(this, "Dienst von Android neu gestartet → Fahrt läuft weiter")
        // Reapplies a disconnect saved while the service was down, so the trip still ends where
        // Bluetooth dropped.
        scheduleEndFromDisconnect()
        return true
    }

    /**
     * Sets up the store, prefs, notification channels and LocationManager once per service
     * instance, before any start command is handled.
     */
    override fun onCreate() {
        super.onCreate()
        store = TripStore(this)
        prefs = Prefs(this)
        Notif.channels(this)
        lm = getSystemService(LocationManager::class.java)
    }

    /**
     * stopAll passes this to stopSelfResult, which stops the service only if no newer start
     * command has arrived since.
     */
    private var lastStartId = 0

    /**
     * Order matters. RENOTIFY is handled before going foreground. Every other start must call
     * startFg first, because a foreground-started service has to promote itself. Then an open trip
     * is restored (except for A_START, which begins its own). A start that leaves the service IDLE
     * ends in stopAll. A sticky restart arrives with a null intent and reaches the else branch.
     */
    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        val a = i?.action
        // A swiped-away notification is posted again while active. When idle, the service just
        // stops itself for this start id.
        if (a == A_RENOTIFY) {
            // Mitteilung wurde weggewischt → wieder anzeigen
            if (state != IDLE) {
                Diag.log(this, "Mitteilung weggewischt → wieder angezeigt (${if (state == RECORDING) "Fahrt läuft" else "warte aufs Losfahren"})")
                updateNotif(true)
            } else stopSelfResult(startId)
            return START_STICKY
        }
        // Vordergrund-Start kann scheitern (z. B. ohne Standort-Erlaubnis) → aufräumen
        if (!startFg()) { Diag.log(this, "Dienst durfte nicht starten (${a ?: "Neustart"})"); stopAll(); return START_NOT_STICKY }
        // Neustart durch Android: offene Fahrt wiederherstellen
        if (state == IDLE && a != A_START) restoreTrip()
        // Each branch checks the current state itself. An action that does not fit the state is
        // ignored, and the final IDLE check tears the service down if needed.
        when (a) {
            // A connect while recording only matters if it is the trip's own device. Without
            // permission only a hint appears. Otherwise the service arms for the device.
            A_ARM -> {
                cancelUndo()
                val now = i?.getStringExtra("addr")
                when {
                    // A reconnect of the trip's device within the 90 s cancels the pending end and
                    // clears the saved disconnect, so a later drop starts a new countdown.
                    state == RECORDING -> if (now != null && (now.equals(armedAddr, true) || now.equals(tripAddr, true))) {
                        handler.removeCallbacks(endRunnable); prefs.saveDisconnect(null, 0)
                        Diag.log(this, "Bluetooth wieder da → Fahrt läuft weiter")
                    }
                    // State stays as it was. If that is IDLE, the closing stopAll shuts the
                    // service down again.
                    !hasLocation() -> {
                        Diag.log(this, "Bluetooth verbunden, aber keine Standort-Erlaubnis")
                        Notif.hint(this, "Fahrt kann nicht starten", "Die App darf den Standort nicht nutzen. Bitte in der App unter Mehr → Einstellungen → Android-App die Erlaubnisse prüfen.")
                    }
                    else -> {
                        // A repeated connect of the already armed address keeps the detection
                        // window and the 3 h timeout. Only the names are refreshed.
                        val same = state == ARMED && now == armedAddr
                        // schon bereit für dieses Gerät: Warten nicht neu beginnen
                        armedAddr = now; armedVeh = i?.getStringExtra("vehicleId"); armedName = i?.getStringExtra("name")
                        armedVehicleId = armedVeh
                        if (!same) arm()
                        Diag.log(this, "Bluetooth verbunden (${armedName ?: "Fahrzeug"}) → warte aufs Losfahren" + if (same) " (war schon bereit)" else "")
                    }
                }
                // Posted in every case, so the notification reflects the outcome, including the
                // unchanged recording.
                updateNotif(true)
            }
            // Covers three cases: ending a wait, starting the 90 s end countdown for the trip's
            // device, or ignoring a disconnect from an unrelated device.
            A_DISARM, A_SNOOZE -> {
                val now = i?.getStringExtra("addr")
                // A snooze always ends a wait. A disconnect ends it only if it has no address or
                // the armed one (compared case-sensitively here).
                val stopped = state == ARMED && (a == A_SNOOZE || now == null || now == armedAddr)
                if (stopped) {
                    Diag.log(this, when (a) { A_SNOOZE -> "„Diesmal nicht aufzeichnen“ → Warten beendet"; else -> "Bluetooth getrennt, bevor es losging" })
                    // Captures the armed data before stopAll clears it, so the undo notification
                    // can re-arm with it.
                    val u = if (a == A_SNOOZE) Triple(armedAddr, armedVeh, armedName) else null
                    stopAll()
                    u?.let { showUndo(it.first, it.second, it.third) } ?: cancelUndo()
                } else if (state == RECORDING && a == A_DISARM && tripAddr != null && (now == null || now.equals(tripAddr, true))) {
                    // 90 s → Ende, falls Bluetooth nicht wieder verbindet
                    Diag.log(this, "Bluetooth getrennt → Fahrt endet in 90 s, falls es nicht wieder verbindet")
                    // Only the first disconnect time is kept. A disconnect at 10:00 followed by
                    // another at 10:00:40 still ends the trip at 10:00.
                    if (prefs.loadDisconnect() == null && now != null) prefs.saveDisconnect(now, System.currentTimeMillis())
                    // If no matching disconnect is saved (for example the intent had no address),
                    // the end falls back to 90 s from now.
                    if (!scheduleEndFromDisconnect()) { handler.removeCallbacks(endRunnable); handler.postDelayed(endRunnable, 90_000) }
                } else if (state == RECORDING && a == A_DISARM) {
                    Diag.log(this, "Bluetooth getrennt – gehört nicht zum Fahrzeug dieser Fahrt, Fahrt läuft weiter")
                } else if (state == IDLE && a == A_DISARM) cancelUndo()
            }
            // Re-arms only from IDLE with location permission, using the data the undo
            // notification carried.
            A_UNSNOOZE -> { cancelUndo()
                if (state == IDLE && hasLocation()) { armedAddr = i?.getStringExtra("addr"); armedVeh = i?.getStringExtra("vehicleId"); armedName = i?.getStringExtra("name"); armedVehicleId = armedVeh; arm(); updateNotif(true)
                    Diag.log(this, "„Rückgängig“ → warte wieder aufs Losfahren (${armedName ?: "Fahrzeug"})") } }
            // Continues a saved wait younger than 3 h (10,800,000 ms). Older or missing data
            // leaves the service IDLE, and it stops.
            A_RESTORE -> {
                if (state == IDLE) prefs.loadArmed()?.let {
                    if (System.currentTimeMillis() - it.optLong("ts") < 3 * 60 * 60 * 1000 && hasLocation()) {
                        armedAddr = it.optString("addr"); armedVeh = it.optString("vehicleId").ifEmpty { null }; armedName = it.optString("name").ifEmpty { null }; armedVehicleId = armedVeh; arm(); updateNotif(true)
                        Diag.log(this, "Dienst von Android neu gestartet → warte weiter aufs Losfahren")
                    }
                }
            }
            // Manual start from the armed notification. The seed is at most the newest detection
            // fix, so startTs is that fix's time, or now if there is none.
            A_GO -> if (state == ARMED) {
                Diag.log(this, "„Jetzt starten“ in der Mitteilung")
                beginTrip(newId(), armedVeh, armedName, "bt", det.toList().takeLast(1))
            }
            // Manual end at the current time.
            A_END -> if (state == RECORDING) { Diag.log(this, "„Fahrt beenden“ in der Mitteilung"); endNative(System.currentTimeMillis()) }
            // Fahrt im Fahrtenbuch gestartet
            A_START -> {
                // A trip start makes any pending undo of a snooze pointless.
                cancelUndo()
                // The app supplies the trip id; if none comes, a new one is generated.
                val id = i?.getStringExtra("id") ?: newId()
                // A repeated start for the trip already being recorded changes nothing.
                if (state == RECORDING && tripId == id) {}
                else {
                    // andere Fahrt noch offen → beenden
                    if (state == RECORDING) tripId?.let { store.end(it, System.currentTimeMillis()) }
                    // A start while armed counts as "bt", so beginTrip uses the connected
                    // Bluetooth address.
                    val s = if (state == ARMED) "bt" else "app"
                    Diag.log(this, "Fahrt im Fahrtenbuch gestartet" + if (s == "bt") " (Bluetooth verbunden)" else "")
                    beginTrip(id, i?.getStringExtra("vehicleId"), i?.getStringExtra("name"), s, emptyList())
                }
            }
            // Fahrzeug der laufenden Fahrt geändert
            A_UPDATE -> { if (i?.getStringExtra("id") != null && i.getStringExtra("id") == tripId) {
                vehName = i.getStringExtra("name") ?: vehName; liveVeh = vehName
                // Bluetooth-Fahrten behalten die Adresse, an der sie begonnen haben;
                // bei App-Fahrten zieht die Adresse mit dem Fahrzeug mit.
                if (src != "bt") tripAddr = prefs.addrForVehicle(i.getStringExtra("vehicleId"))
                // Persists the vehicle change in the store before curVeh is updated for the next
                // continuation hint.
                store.setVehicle(i.getStringExtra("id")!!, i.getStringExtra("vehicleId"), vehName)
                curVeh = i.getStringExtra("vehicleId")?.ifEmpty { null }
                // Weiterfahrt-Daten aus der App übernehmen
                if (i.getBooleanExtra("hasCont", false)) {
                    // Marks the check as done so checkCont cannot override the app's decision.
                    contChecked = true
                    contSince = i.getLongExtra("contSince", 0); contPrevM = i.getDoubleExtra("contM", 0.0)
                    // A join is only kept together with a positive contSince. Without one, the
                    // trip stays separate.
                    contJoined = contSince > 0 && i.getBooleanExtra("contJoin", false)
                    store.setCont(i.getStringExtra("id")!!, contSince, contPrevM, contJoined)
                }
                // Forced, so the notification switches between its continuation variants
                // immediately.
                updateNotif(true)
                // Widget zeigt die Weiterfahrt an
                if (i.getBooleanExtra("hasCont", false)) EltezoWidget.renderAll(this, false)
            } }
            // Stillstand beantwortet: „Ja, weiter" → später wieder fragen, „Fahrt beenden" → Ende am Stillstandsbeginn
            A_STILL_GO -> if (state == RECORDING) {
                // frühestens nach doppelter Stillstandszeit (mind. 10 Min.) wieder fragen
                val max = maxOf(prefs.stillMin, 5)
                // Re-asks after twice the stillness time, with at least 5 minutes as base.
                // stillMin 7 gives 14 minutes; stillMin 3 gives 10.
                stillSnooze = System.currentTimeMillis() + max * 2 * 60_000L
                Diag.log(this, "Stillstand: „Ja, weiter“ → frage frühestens in ${max * 2} Min. wieder")
                // Also clears stillSince, so stillCheck treats the prompt as answered.
                cancelStill()
                MainActivity.event("still-ok", "{}")
                Bubble.sync(this)
            }
            A_STILL_END -> if (state == RECORDING) {
                // Ends at the start of the stillness period, so the idle minutes are not part of
                // the trip. Without stillT it ends now.
                val at = stillT.takeIf { it > 0 } ?: System.currentTimeMillis()
                Diag.log(this, "Stillstand: „Fahrt beenden“ → Ende beim Beginn des Stillstands")
                cancelStill(); endNative(at)
            }
            // einen Halt im Nachhinein eingeordnet (Blase)
            A_STOP_KIND -> if (state == RECORDING) {
                // Kind sent by the bubble.
                val k = i?.getStringExtra("k").orEmpty()
                // Accepts only these four kinds. Anything else changes nothing.
                if (k in listOf("stau", "pause", "wait", "load")) {
                    // The answer is stamped with the current time, not with stopSince.
                    val at = System.currentTimeMillis()
                    stopKind = k
                    tripId?.let { store.addStopAns(it, at, k) }
                    Diag.log(this, "Blase: Halt als „$k“ eingeordnet")
                    MainActivity.event("stop-kind", JSONObject().put("at", at).put("k", k).toString())
                    Bubble.sync(this)
                }
            }
            // „Zusammenfügen“ → eine Fahrt seit der Pause; „Doch eigene Fahrt“ → getrennt
            A_JOIN, A_UNJOIN -> if (state == RECORDING && contSince > 0) {
                // True for A_JOIN, false for A_UNJOIN.
                val join = a == A_JOIN
                // Acts only on a real change, so repeated taps do not persist, log or redraw
                // again.
                if (join != contJoined) {
                    contJoined = join
                    tripId?.let { store.setCont(it, contSince, contPrevM, join) }
                    Diag.log(this, if (join) "„Zusammenfügen“ (Mitteilung/Widget) → eine Fahrt seit der Pause" else "„Eigene Fahrt“ (Mitteilung) → nicht zusammengefügt")
                    MainActivity.event("trip-join", JSONObject().put("id", tripId).put("join", join).toString())
                    updateNotif(true)
                    EltezoWidget.renderAll(this, false)
                }
            }
            // Fahrt im Fahrtenbuch beendet: lokale Daten löschen
            A_STOP -> {
                // Deletes the named trip's local data even when it is not the one running.
                i?.getStringExtra("id")?.let { store.delete(it) }
                // Stops recording only for a missing id or the current trip. stopAll does not call
                // store.end here.
                if (state == RECORDING && (i?.getStringExtra("id") == null || i.getStringExtra("id") == tripId)) {
                    Diag.log(this, "Fahrt im Fahrtenbuch beendet")
                    stopAll()
                }
            }
            else -> if (state == IDLE) {
                // Neustart ohne Auftrag: ein Warten der letzten 3 h fortsetzen
                prefs.loadArmed()?.let {
                    // Same 3 h limit as A_RESTORE.
                    if (System.currentTimeMillis() - it.optLong("ts") < 3 * 60 * 60 * 1000 && hasLocation()) {
                        armedAddr = it.optString("addr"); armedVeh = it.optString("vehicleId").ifEmpty { null }; armedName = it.optString("name").ifEmpty { null }; armedVehicleId = armedVeh; arm(); updateNotif(true)
                        Diag.log(this, "Dienst von Android neu gestartet → warte weiter aufs Losfahren")
                    }
                }
            }
        }
        // Any start that leaves the service IDLE tears down here, so an idle service never stays
        // in the foreground.
        if (state == IDLE) stopAll()
        return START_STICKY
    }

    /**
     * Checks fine location only. A refusal by startForeground is handled separately in startFg.
     */
    private fun hasLocation() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Notification id ID_TRIP is reused by updateNotif. From API 29 the location foreground type
     * is passed. If the call throws, a hint asks for always-on location, and false makes
     * onStartCommand tear down.
     */
    private fun startFg(): Boolean {
        val n = buildNotif()
        return try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(Notif.ID_TRIP, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            else startForeground(Notif.ID_TRIP, n); true
        } catch (e: Exception) {
            Notif.hint(this, "Fahrt-Aufzeichnung nicht möglich", "Bitte in der App den Standort auf „Immer erlauben“ stellen.")
            false
        }
    }

    // ---- Warten aufs Losfahren ----

    private fun arm() {
        // Starts a fresh detection window and GPS status for each new wait.
        state = ARMED; det.clear(); armedSince = System.currentTimeMillis()
        gpsFixes = 0; gpsLastAt = 0L; gpsSpeedKmh = -1.0; gpsOff = false
        // Warten merken, damit ein Neustart des Dienstes es fortsetzen kann
        prefs.saveArmed(armedAddr, armedVeh, armedName)
        // nach 3 h ohne Losfahren aufgeben
        handler.removeCallbacks(armTimeout); handler.postDelayed(armTimeout, 3 * 3600_000L)
        // A failed registration is only logged. The wait and its timeout stay in place.
        listen()
        if (!listening) Diag.log(this, "GPS ließ sich nicht einschalten")
        Bubble.sync(this) // Blase zeigen
    }

    /**
     * Registers only once and only with permission. Callbacks arrive on the main looper like every
     * other handler task. Provider state is read after registering so gpsOff matches the current
     * setting.
     */
    private fun listen() {
        if (listening || !hasLocation()) return
        val l = lm ?: return
        try {
            // 1 s / 0 m – die Erkennung braucht dichte Punkte
            l.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
            listening = true
            gpsOff = !l.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (gpsOff) Diag.log(this, "Standort (GPS) ist am Handy ausgeschaltet")
        } catch (e: Exception) { Diag.log(this, "GPS-Fehler: ${e.javaClass.simpleName}") }
    }

    /**
     * Removal errors are ignored. listening is cleared so a later listen can register again.
     */
    private fun unlisten() {
        if (!listening) return
        try { lm?.removeUpdates(this) } catch (e: Exception) {}
        listening = false
    }

    /**
     * Keeps the CPU running while recording. The 12 h timeout (43,200,000 ms) lets the lock lapse
     * even if stopAll is never reached.
     */
    private fun acquireWake() {
        if (wake?.isHeld == true) return
        val pm = getSystemService(PowerManager::class.java) ?: return
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "verkehr:trip")
            .apply { acquire(12 * 3600_000L) }   // nie endlos, falls Freigabe ausfällt
    }

    /**
     * Always drops the reference, so acquireWake creates a new lock next time.
     */
    private fun releaseWake() {
        try { if (wake?.isHeld == true) wake?.release() } catch (e: Exception) {}
        wake = null
    }

    // ---- GPS ----

    override fun onLocationChanged(loc: Location) {
        // Stamps each fix with the device clock rather than the location's own time. Missing
        // accuracy becomes 999 m, which every threshold rejects, and missing speed or bearing
        // becomes -1.
        val f = Fix(System.currentTimeMillis(), loc.latitude, loc.longitude,
            if (loc.hasAccuracy()) loc.accuracy else 999f,
            if (loc.hasSpeed()) loc.speed else -1f, if (loc.hasBearing()) loc.bearing else -1f)
        // nur brauchbare Punkte als letzte Position und Bewegung merken
        if (f.acc < 100f) {
            // Only fixes with accuracy under 100 m update the shared last position.
            lastFix = f
            // Speed is stored in m/s, and × 3.6 converts it to km/h.
            if (f.spd >= 0f && f.spd * 3.6 >= 8.0) {
                moveT = f.t
                moveV = f.spd * 3.6
            }
        }
        // Fixes are ignored while IDLE apart from the shared values above.
        when (state) {
            ARMED -> detect(f)
            RECORDING -> {
                // record runs first, so distM is current before the live values are computed.
                // Ahead errors are swallowed so they cannot break recording.
                record(f); stillFix(f); stopFix(f)
                try { Ahead.onFix(this, f) } catch (e: Exception) {}
                // Anzeigewerte – bei zusammengefügter Fahrt ab der ersten Teilfahrt
                if (state == RECORDING) {
                    // Rechecks the state because stillFix or stopFix may lead elsewhere. Joined
                    // trips show the earlier start, for example contSince 10:00 instead of startTs
                    // 11:30.
                    liveStart = if (contSince > 0 && contJoined) contSince else startTs
                    liveDistM = if (contSince > 0 && contJoined) contPrevM + distM else distM
                }
            }
        }
    }

    /**
     * Both provider callbacks force a notification update, so the armed status text changes
     * immediately.
     */
    override fun onProviderEnabled(p: String) { gpsOff = false; Diag.log(this, "Standort wieder eingeschaltet"); updateNotif(true) }
    override fun onProviderDisabled(p: String) { gpsOff = true; Diag.log(this, "Standort am Handy ausgeschaltet"); updateNotif(true) }
    @Deprecated("Deprecated in Java") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}

    /** Losfahren erkennen: ab dem Ende des letzten Stands mindestens 10 s,
     *  60 m und im Schnitt 8 km/h → Fahrt beginnt. */
    private fun detect(raw: Fix) {
        // Counts and timestamps every fix for the status text before filtering by accuracy.
        val now = System.currentTimeMillis()
        gpsFixes++
        if (gpsFixes == 1) Diag.log(this, "Erstes GPS-Signal nach ${(now - armedSince) / 1000} s (±%.0f m)".format(Locale.GERMANY, raw.acc))
        // Updated for every fix, including inaccurate ones, so the notification shows GPS as
        // found.
        gpsLastAt = now
        // ungenaue Punkte nur für die Mitteilung, nicht fürs Erkennungsfenster
        if (raw.acc > 60f) { if (now - lastNotif > 15_000) updateNotif(true); return }
        // Fills in missing speed from the previous window point. For example, 30 m in 2 s gives 15
        // m/s (54 km/h). Gaps outside 0.5–10 s leave the speed at -1.
        val f = if (raw.spd < 0f) {
            val prv = det.lastOrNull()
            val dt = if (prv != null) (raw.t - prv.t) / 1000.0 else 0.0
            // fehlende Geschwindigkeit aus der Strecke zum vorigen Punkt schätzen (0,5–10 s Abstand)
            val dtEcht = dt >= 0.5 && dt < 10.001
            // The null assertion holds because dtEcht needs dt ≥ 0.5, which only happens when prv
            // exists.
            if (dtEcht) raw.copy(spd = (hav(prv!!, raw) / dt).toFloat()) else raw
        } else raw
        // Only shown in the notification; -1 means unknown.
        gpsSpeedKmh = if (f.spd >= 0f) f.spd * 3.6 else -1.0
        // The notification is refreshed at most every 15 s while armed.
        if (now - lastNotif > 15_000) updateNotif(true)
        // Only fixes with accuracy ≤ 60 m enter the window.
        det.addLast(f)
        // Keeps 180 s relative to the newest fix's time, so the window follows the fix timestamps
        // and not the handler clock.
        while (det.isNotEmpty() && f.t - det.first().t > 180_000) det.removeFirst()
        // Snapshot used for both the departure index and the seed sublist.
        val pts = det.toList()

        // Fahrtbeginn: Ende des letzten Stands
        val i = departIndex(pts)

        // The departure point is the newest low-speed point of the latest stand, or the window's
        // oldest point.
        val v0 = pts[i]
        // Duration from the departure point to the newest fix.
        val durS = (f.t - v0.t) / 1000.0
        var dist = 0.0
        // Distance summed segment by segment from the departure point to the newest fix.
        for (x in i + 1 until pts.size) dist += hav(pts[x - 1], pts[x])
        // Example: 90 m in 15 s is 6 m/s, or 21.6 km/h, and passes.
        val avgKmh = if (durS > 0) dist / durS * 3.6 else 0.0
        // All three thresholds are needed: 10 s, 60 m and 8 km/h average. A single jumpy fix over
        // a short time fails the duration or distance check.
        if (durS < 10 || dist < 60 || avgKmh < 8.0) return

        // Cleared before beginTrip so no later fix can detect the same departure again.
        det.clear()
        Diag.log(this, "Losfahren erkannt (Bluetooth, Ø %.0f km/h über %.0f m in %.0f s) → Fahrt startet"
            .format(Locale.GERMANY, avgKmh, dist, durS))
        // Seeds the trip from the departure point, so its start time and first distance come from
        // the stand's end.
        beginTrip(newId(), armedVeh, armedName, "bt", pts.subList(i, pts.size))
    }

    /**
     * Index, ab dem die Fahrt beginnt: letzter Punkt des jüngsten Stands, der
     * mindestens 5 s unter 5 km/h lag; sonst 0.
     */
    private fun departIndex(pts: List<Fix>): Int {
        // Walks backwards. lowStart holds the newest index of the current run below 5 km/h, and a
        // fix with unknown speed breaks the run. Example with 1 s spacing and speeds
        // [3,2,1,1,1,1,20,30] km/h: index 5 opens the run, index 0 is 5 s older, so the result is
        // 5. Without such a run the result is 0.
        var i = 0
        var lowStart = -1
        for (ix in pts.indices.reversed()) {
            val low = pts[ix].spd >= 0 && pts[ix].spd * 3.6 < 5.0
            if (low) { if (lowStart < 0) lowStart = ix
                if (pts[lowStart].t - pts[ix].t >= 5_000) { i = lowStart; break } }
            else lowStart = -1
        }
        return i
    }

    // ---- Fahrt läuft ----

    private fun beginTrip(id: String, vId: String?, vName: String?, source: String, seed: List<Fix>) {
        // Ends the wait bookkeeping: no timeout, no saved wait to restore and no stale disconnect
        // that could end the new trip.
        handler.removeCallbacks(armTimeout)
        prefs.saveArmed(null, null, null)
        prefs.saveDisconnect(null, 0)

        // Adresse: bei Bluetooth-Fahrten die gerade verbundene, sonst die des Fahrzeugs
        val addr = (if (source == "bt") armedAddr else null) ?: prefs.addrForVehicle(vId) ?: armedAddr
        // A Bluetooth trip takes the connected address. Otherwise the vehicle's configured address
        // is used, with armedAddr as the last fallback.
        tripAddr = addr
        // The store receives the seed fixes with the trip's start.
        store.begin(id, vId, vName, source, seed, addr)

        // startTs is the first seed's time, so a detected trip starts when the stand ended.
        tripId = id; src = source; vehName = vName ?: ""; liveVeh = vehName; curVeh = vId?.ifEmpty { null }; startTs = seed.firstOrNull()?.t ?: System.currentTimeMillis()
        // Resets the counters so nothing from an earlier trip carries over.
        distM = 0.0; lastCounted = null; lastGood = null

        // Zusammenführen zurücksetzen
        contSince = 0; contPrevM = 0.0; contJoined = false; contChecked = false
        // Startpunkte mitzählen
        for (f in seed) count(f)
        // The first seed fix accurate to 40 m can run the continuation check right away. Otherwise
        // record runs it on a later fix.
        seed.firstOrNull { it.acc <= 40f }?.let { checkCont(it) }

        // RECORDING is set after seeding, so the notification and the first location callback
        // already see the trip.
        state = RECORDING; acquireWake(); listen(); startStill()
        updateNotif(true)
        // Tells the app about the new trip with its id and source.
        MainActivity.event("trip-start", JSONObject().put("id", id).put("src", source).toString())
        // Widget sofort aktualisieren
        EltezoWidget.renderAll(this)
    }

    /**
     * Skips fixes worse than 40 m. The first accepted fix only becomes the anchor. A step counts
     * if it is at least 10 m and speed is unknown or above 0.8 m/s (2.88 km/h). Only then does the
     * anchor move, so jitter while standing adds nothing, while slow creep adds up until it covers
     * 10 m.
     */
    private fun count(f: Fix) {
        if (f.acc > 40f) return
        val a = lastCounted ?: run { lastCounted = f; return }
        val d = hav(a, f)
        if (d >= 10.0 && (f.spd < 0f || f.spd > 0.8)) { distM += d; lastCounted = f }
    }

    /**
     * Each fix is stored first. The index the store returns goes to the app together with the fix.
     */
    private fun record(f: Fix) {
        val id = tripId ?: return
        val n = store.add(id, f)
        count(f)
        // lastGood uses a looser 60 m limit than counting (40 m).
        if (f.acc <= 60f) lastGood = f
        // Runs at most once, on the first sufficiently accurate fix.
        if (!contChecked && f.acc <= 40f) checkCont(f)
        MainActivity.pushFix(id, n, f)
        // Non-forced, so the notification still updates at most every 30 s.
        if (System.currentTimeMillis() - lastNotif > 30_000) updateNotif(false)
    }

    // ---- Zusammenführen gleich nach dem Anfahren ----

    /** Prüft die zuletzt abgestellte Fahrt: gleiches Fahrzeug, Pause ≤ 3 h, Abstand
     *  ≤ 300 m und kein eigener Platz → „Zusammenfügen“ anbieten. */
    private fun checkCont(f: Fix) {
        // Set first, so every early return still counts as checked. An empty or malformed hint
        // returns quietly.
        contChecked = true
        val h = try { JSONObject(prefs.contHint) } catch (e: Exception) { return }
        val vId = h.optString("vehicleId").ifEmpty { null } ?: return
        // Only the same vehicle qualifies.
        if (vId != curVeh) return
        // The pause is this trip's start minus the previous trip's end. It may be up to 60 s
        // negative (overlap) and at most 3 h.
        val gapMs = startTs - h.optLong("endTs")
        if (gapMs < -60_000 || gapMs > 3 * 3600_000) return
        // The new trip must start within 300 m of the previous parking position.
        if (hav(h.optDouble("lat"), h.optDouble("lon"), f.lat, f.lon) > 300) return
        // eigene Plätze (Zonen [lat, lon, radius]) sind nie eine Weiterfahrt
        try {
            val home = JSONArray(prefs.contPlaces)
            for (k in 0 until home.length()) {
                val z = home.optJSONArray(k) ?: continue
                // A zone without a radius gets 150 m. A malformed list is skipped, so it does not
                // prevent the offer.
                if (hav(z.optDouble(0), z.optDouble(1), f.lat, f.lon) <= z.optDouble(2, 150.0)) return
            }
        } catch (e: Exception) {}
        // The offer goes back to the previous trip's start and distance. If that trip was itself
        // joined, these already include the earlier part.
        contSince = h.optLong("since"); contPrevM = h.optDouble("distM", 0.0)
        contJoined = false
        // A hint without a start time offers nothing.
        if (contSince <= 0) return
        // Stored as not yet joined, so a restart restores the offer with the same decision.
        tripId?.let { store.setCont(it, contSince, contPrevM, false) }
        Diag.log(this, "Weiterfahrt nach %d min Pause erkannt → „Zusammenfügen“ angeboten".format(Locale.GERMANY, maxOf(0L, gapMs / 60_000)))
        // Forced, so the join button appears immediately.
        updateNotif(true); EltezoWidget.renderAll(this, false)
    }

    // ---- Stillstand-Nachfrage ----
    // Nach der eingestellten Zahl Minuten ohne Bewegung nachfragen. Die Fahrt
    // läuft bis zum ausdrücklichen Beenden weiter.

    private fun startStill() {
        // Straßendaten vorab laden
        RoadData.ensure(this)
        // The stillness clock starts now with no anchor, so the first accurate fix becomes the
        // anchor. The 30 s tick is restarted without duplicates.
        stillAnchor = null; stillT = System.currentTimeMillis(); stillSnooze = 0; stillSince = 0
        handler.removeCallbacks(stillTick); handler.postDelayed(stillTick, 30_000)
    }

    /**
     * Ignores fixes worse than 80 m. The clock restarts only when the position has moved more than
     * 150 m from the anchor, so drift while parked does not reset it. Real movement also clears
     * the snooze and an open prompt.
     */
    private fun stillFix(f: Fix) {
        if (f.acc > 80f) return
        val a = stillAnchor
        if (a == null || hav(a, f) > 150) {     // echt bewegt → Uhr zurück
            stillAnchor = f; stillT = f.t; stillSnooze = 0
            // offene Nachfrage nach Bewegung sofort entfernen
            if (stillSince > 0) { stillSince = 0; cancelStill(); Bubble.sync(this) }
        }
    }

    /**
     * Reschedules itself every 30 s and stops once the service is no longer recording.
     */
    private val stillTick = object : Runnable {
        override fun run() {
            if (state != RECORDING) return
            stillCheck()
            handler.postDelayed(this, 30_000)
        }
    }

    /**
     * A setting of 0 or less disables the prompt.
     */
    private fun stillCheck() {
        val min = prefs.stillMin
        if (min <= 0 || stillT <= 0) return
        val now = System.currentTimeMillis()
        // Whole minutes since the stillness started.
        val mins = ((now - stillT) / 60_000).toInt()
        // offene Nachfrage: Minutenangabe aktualisieren, solange die App nicht sichtbar ist
        if (stillSince > 0) { if (!MainActivity.isLive()) { showStill(mins, false); Bubble.sync(this) }; return }
        // Example with stillMin 10 and stillT 10:00: the prompt is possible from 10:10, and not
        // before stillSnooze.
        if (now - stillT < min * 60_000L || now < stillSnooze) return
        // bei sichtbarer App nicht nachfragen
        if (MainActivity.isLive()) return
        // Marks the prompt as open and remembers when the stillness began.
        stillSince = stillT
        Diag.log(this, "Seit $mins Min. kaum Bewegung → nachgefragt")
        showStill(mins, true)
        Bubble.sync(this); Bubble.popOpen(this)
    }

    /**
     * Posted with id ID_STILL on the CH_ASK channel. alert is true only for the first post; the
     * 30 s refreshes of the minute count stay silent.
     */
    private fun showStill(mins: Int, alert: Boolean) {
        Notif.channels(this)
        val text = "Seit $mins Min. kaum Bewegung (Stau? Pause?). Die Fahrt läuft weiter, bis du sie beendest."
        val n = Notification.Builder(this, Notif.CH_ASK).setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Noch unterwegs?" + if (vehName.isNotEmpty()) " · $vehName" else "")
            .setContentText(text).setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(Notif.open(this, "/?app_mode=1&open=logbook", 230))
            // alle 30 s aktualisiert → nur beim ersten Mal einen Ton
            .setOnlyAlertOnce(!alert)
            .setAutoCancel(false).setCategory(Notification.CATEGORY_REMINDER)
            .addAction(Notification.Action.Builder(null, "Ja, weiter", actionPi(A_STILL_GO, 21)).build())
            .addAction(Notification.Action.Builder(null, "Fahrt beenden", actionPi(A_STILL_END, 22)).build())
            .build()
        try { getSystemService(NotificationManager::class.java)?.notify(Notif.ID_STILL, n) } catch (e: SecurityException) {}
    }

    /**
     * Clears the open prompt flag and removes the notification, ignoring errors.
     */
    private fun cancelStill() {
        stillSince = 0
        try { getSystemService(NotificationManager::class.java)?.cancel(Notif.ID_STILL) } catch (e: Exception) {}
    }

    // ---- Halt-Erkennung (Stau, Pause, Warten, Laden) ----
    // Halt: seit mindestens 110 s mindestens 5 Punkte, Ø unter 12 km/h und
    // nie über 35 km/h. Vorbei: im Stau Ø über 30 km/h, sonst Ø über 20 km/h
    // und mehr als 80 m vom Halt entfernt. Nach 5 Min. lässt er sich in der
    // Blase einordnen; die Fahrt läuft weiter.
    private class SpeedSample(val time: Long, val lat: Double, val lon: Double, val kmh: Double)

    /**
     * Samples without speed are skipped. The window keeps 150 s relative to the newest fix.
     */
    private fun stopFix(f: Fix) {
        if (f.spd < 0f) return  // ohne Geschwindigkeit nicht verwertbar
        stopWin.add(SpeedSample(f.t, f.lat, f.lon, f.spd * 3.6))
        while (stopWin.isNotEmpty() && f.t - stopWin[0].time > 150_000) stopWin.removeAt(0)

        if (stopSince == 0L) {
            if (f.t < stopQuiet) return
            // genug Punkte über volle 110 s nötig
            val win = stopWin.firstOrNull { f.t - it.time <= 120_000 } ?: return
            // The oldest sample within the last 120 s must be at least 110 s old, so the data
            // actually spans that interval.
            if (f.t - win.time < 110_000) return
            val w = stopWin.filter { it.time >= win.time }
            // At least five samples are needed, so sparse GPS cannot trigger a stop.
            if (w.size < 5) return
            val avg = w.sumOf { it.kmh } / w.size
            // A stop needs an average under 12 km/h and no sample over 35 km/h. Example:
            // [5,8,10,6,9] km/h averages 7.6 and qualifies.
            if (avg >= 12.0 || w.maxOf { it.kmh } > 35.0) return
            // At an own place the stop is ignored, and detection sleeps for 5 minutes.
            if (atOwnPlace(f)) { stopQuiet = f.t + 5 * 60_000; return }   // eigener Platz (Garage etc.) → ruhig
            // The stop starts at the window's first sample, and its kind is open.
            stopSince = win.time; stopLat = win.lat; stopLon = win.lon; stopKind = ""; stopPopped = false
        } else {
            // Looks only at the last 40 s to decide whether the stop is over.
            val w = stopWin.filter { f.t - it.time <= 40_000 }
            val avg = if (w.isEmpty()) 0.0 else w.sumOf { it.kmh } / w.size
            val span = hav(stopLat, stopLon, f.lat, f.lon)
            // A traffic jam (stau) ends at an average above 30 km/h. Other stops also need more
            // than 80 m distance from where they began, so slow maneuvering does not end them.
            // Both cases need at least four samples.
            if ((if (stopKind == "stau") w.size >= 4 && avg > 30.0 else w.size >= 4 && avg > 20.0 && span > 80.0)) {
                stopSince = 0; stopKind = ""; stopPopped = false; Bubble.sync(this)
            } else if (stopKind.isEmpty() && !stopPopped && stillSince == 0L
                && f.t - stopSince >= 300_000) {
                // 5 Min. Halt → in der Blase einordnen lassen, nicht bei sichtbarer App
                if (!MainActivity.isLive()) { stopPopped = true; Diag.log(this, "Halt seit 5 Min. → in der Blase nachtragbar („Warum stehst du?“)"); Bubble.sync(this) }
            }
        }
    }

    /** Liegt der Punkt in einem eigenen Platz? Zonen als [lat, lon, radius], Radius sonst 150 m. */
    private fun atOwnPlace(f: Fix): Boolean = try {
        // Zones as [lat, lon, radius]. Malformed JSON counts as not at an own place.
        val places = JSONArray(prefs.contPlaces)
        (0 until places.length()).any { k ->
            val z = places.optJSONArray(k)
            z != null && hav(z.optDouble(0), z.optDouble(1), f.lat, f.lon) <= z.optDouble(2, 150.0)
        }
    } catch (e: Exception) { false }

    // ---- Ende & Aufräumen ----

    /** userTime = Ende der Fahrt (Zeitpunkt der Trennung, Beginn des Stillstands oder jetzt). */
    private fun endNative(userTime: Long) {
        // Without a trip id it only tears down.
        val id = tripId ?: run { stopAll(); return }
        // The end is never before startTs.
        store.end(id, maxOf(userTime, startTs))
        val g = lastGood
        // The hint and the km text use the joined values only when the user confirmed.
        val joined = contJoined && contSince > 0
        // Hinweis für eine mögliche Weiterfahrt nach der Pause
        prefs.contHint = if (g != null && curVeh != null) JSONObject().put("vehicleId", curVeh)
            .put("lat", g.lat).put("lon", g.lon).put("endTs", maxOf(userTime, startTs))
            .put("since", if (joined) contSince else startTs)
            .put("distM", if (joined) contPrevM + distM else distM).toString() else ""
        // Example for a joined trip: 12000 + 3500 m gives 15.5 km.
        val km = (if (joined) contPrevM + distM else distM) / 1000
        Diag.log(this, "Fahrt aufgezeichnet: %.1f km".format(Locale.GERMANY, km))
        // Only this segment's distM is stored here, not the joined total.
        prefs.addDone(id, curVeh, maxOf(userTime, startTs), distM)
        MainActivity.event("trip-end", JSONObject().put("id", id).toString())
        // The done summary and hint appear only while the app is not in the foreground.
        if (!MainActivity.isLive()) {
            val to = if (vehName.isNotEmpty()) " mit $vehName" else ""
            doneAt = System.currentTimeMillis()
            doneText = "%.1f km%s".format(Locale.GERMANY, km, to)
            // With odoAsk the hint opens the logbook to enter the odometer.
            if (prefs.odoAsk) Notif.hint(this, "✓ Fahrt aufgezeichnet – Kilometerstand?",
                "%.1f km%s. Tippe, um den Kilometerstand einzutragen.".format(Locale.GERMANY, km, to), Notif.ID_DONE,
                "/?app_mode=1&open=logbook")
            else Notif.hint(this, "✓ Fahrt aufgezeichnet", "%.1f km%s – sie wird beim nächsten Öffnen ins Fahrtenbuch übernommen.".format(Locale.GERMANY, km, to), Notif.ID_DONE)
        }
        // Teardown always follows ending.
        stopAll()
    }

    /**
     * Removes the end and arm timers first so they cannot fire after the reset. It then releases
     * GPS and the wake lock, clears all trip, wait, stillness and stop state, and leaves the
     * foreground. stopSelfResult with the latest start id stops the service unless a newer command
     * is waiting.
     */
    private fun stopAll() {
        handler.removeCallbacks(endRunnable)
        handler.removeCallbacks(armTimeout)
        unlisten(); releaseWake()
        contSince = 0L; contJoined = false; contPrevM = 0.0
        state = IDLE; tripId = null; tripAddr = null; armedAddr = null; armedVeh = null; armedName = null; armedVehicleId = null
        prefs.saveArmed(null, null, null)
        // Clearing the shared position and movement time here means the UI does not show stale
        // values after a trip.
        det.clear(); lastFix = null; moveT = 0L; liveVeh = ""
        handler.removeCallbacks(stillTick); cancelStill(); stillAnchor = null
        stopWin.clear(); stopSince = 0L; stopKind = ""; stopPopped = false
        Ahead.reset()
        Bubble.sync(this)   // Blase ausräumen
        // The notification is removed together with leaving the foreground; errors are ignored.
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Exception) {}
        if (MainActivity.inBackground()) UnterwegsService.start(this)
        // Stops only if lastStartId is still the latest start id.
        stopSelfResult(lastStartId)
        EltezoWidget.renderAll(this)
    }

    // ---- Benachrichtigung ----

    private var lastNotif = 0L
    /**
     * Limits widget redraws while recording to once per minute.
     */
    private var lastWidget = 0L

    /**
     * Swiping the notification away fires request code 16 with A_RENOTIFY, which posts it again
     * while active.
     */
    private fun buildNotif(): Notification {
        val b = Notification.Builder(this, Notif.CH_TRIP).setSmallIcon(R.drawable.ic_stat).setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(Notif.open(this, null, 1))
            // weggewischte Mitteilung wird über A_RENOTIFY wieder angezeigt
            .setDeleteIntent(PendingIntent.getService(this, 16,
                Intent(this, TripService::class.java).setAction(A_RENOTIFY),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        when (state) {
            ARMED -> {
                // Status priority: location off first, then no fix or none for 30 s, then speed if
                // known.
                val now = System.currentTimeMillis()
                var status = if (gpsOff) "Standort ist ausgeschaltet – so kann die Fahrt nicht von selbst starten."
                    else if (gpsFixes == 0 || now - gpsLastAt > 30_000) "Suche GPS-Signal … Die Fahrt startet von selbst, sobald du losfährst."
                    else if (gpsSpeedKmh >= 0)
                        "GPS bereit · %.0f km/h – die Fahrt startet beim Losfahren.".format(Locale.GERMANY, gpsSpeedKmh)
                    else "GPS bereit – die Fahrt startet beim Losfahren."
                b.setContentTitle("${armedName ?: "Fahrzeug"} verbunden").setContentText(status)
                    .setStyle(Notification.BigTextStyle().bigText(status))
                    .addAction(Notification.Action.Builder(null, "Jetzt starten", actionPi(A_GO, 13)).build())
                    .addAction(Notification.Action.Builder(null, "Diesmal nicht aufzeichnen", actionPi(A_SNOOZE, 12)).build())
            }
            RECORDING -> {
                // Local hour and minute for the start times.
                val df = SimpleDateFormat("HH:mm", Locale.GERMANY)
                b.setContentTitle("Fahrt läuft" + if (vehName.isNotEmpty()) " · $vehName" else "")
                // Three variants: a confirmed join, an unconfirmed continuation offer, or a plain
                // trip.
                if (contSince > 0 && contJoined) {
                    // Benutzer hat zusammengeführt → eine Fahrt seit der Pause
                    b.setContentText("%.1f km · seit %s Uhr · ↪ nach Pause fortgesetzt".format(Locale.GERMANY, (contPrevM + distM) / 1000, df.format(Date(contSince))))
                        .addAction(Notification.Action.Builder(null, "Fahrt beenden", actionPi(A_END, 11)).build())
                        // Zusammenfügen rückgängig machen
                        .addAction(Notification.Action.Builder(null, "Doch eigene Fahrt", actionPi(A_UNJOIN, 15)).build())
                } else if (contSince > 0) {
                    // Hinweis, Benutzer hat noch nicht bestätigt
                    val body = "%.1f km · seit %s Uhr – Weiterfahrt der Fahrt seit %s Uhr?"
                        .format(Locale.GERMANY, distM / 1000, df.format(Date(startTs)), df.format(Date(contSince)))
                    b.setContentText(body).setStyle(Notification.BigTextStyle().bigText(body))
                        .addAction(Notification.Action.Builder(null, "↪ Zusammenfügen", actionPi(A_JOIN, 14)).build())
                        .addAction(Notification.Action.Builder(null, "Fahrt beenden", actionPi(A_END, 11)).build())
                } else {
                    b.setContentText("%.1f km · seit %s Uhr".format(Locale.GERMANY, distM / 1000, df.format(Date(startTs))))
                        .addAction(Notification.Action.Builder(null, "Fahrt beenden", actionPi(A_END, 11)).build())
                }
            }
            else -> b.setContentTitle("Fahrtenbuch").setContentText("Wird vorbereitet …")
        }
        return b.build()
    }

    /** Mitteilung nach „Diesmal nicht aufzeichnen“ mit „Rückgängig“; verschwindet nach 10 Min. */
    private fun showUndo(addr: String?, veh: String?, name: String?) {
        // Carries the armed data because stopAll has already cleared it. The notification uses id
        // ID_UNDO, cancels itself on tap and expires after 10 minutes.
        val p = PendingIntent.getForegroundService(this, 17,
            Intent(this, TripService::class.java).setAction(A_UNSNOOZE)
                .putExtra("addr", addr).putExtra("vehicleId", veh).putExtra("name", name),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(this, Notif.CH_HINT).setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Warten beendet" + if (!name.isNullOrEmpty()) " · $name" else "")
            .setContentText("Diesmal wird keine Fahrt aufgezeichnet.")
            .setContentIntent(p).setAutoCancel(true).setOnlyAlertOnce(true)
            .setTimeoutAfter(10 * 60_000L)
            .addAction(Notification.Action.Builder(null, "Rückgängig", p).build())
            .build()
        try { getSystemService(NotificationManager::class.java)?.notify(Notif.ID_UNDO, n) } catch (e: SecurityException) {}
    }

    /**
     * Called on every new connect, trip start or disconnect while idle, so an outdated undo
     * disappears.
     */
    private fun cancelUndo() {
        try { getSystemService(NotificationManager::class.java)?.cancel(Notif.ID_UNDO) } catch (e: Exception) {}
    }

    /**
     * Each action uses its own request code, so the pending intents stay distinct, and
     * FLAG_UPDATE_CURRENT refreshes an existing one instead of creating another.
     */
    private fun actionPi(action: String, req: Int): PendingIntent =
        PendingIntent.getForegroundService(this, req,
            Intent(this, TripService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Mitteilung höchstens alle 30 s neu posten, außer bei force. */
    private fun updateNotif(force: Boolean) {
        // Forced calls bypass the 30 s limit and reset it.
        if (!force && System.currentTimeMillis() - lastNotif < 30_000) return
        lastNotif = System.currentTimeMillis()
        // A missing notification permission throws SecurityException; it is ignored.
        try { getSystemService(NotificationManager::class.java)?.notify(Notif.ID_TRIP, buildNotif()) } catch (e: SecurityException) {}
        Bubble.sync(this)   // Blasen-Anzeige nachziehen
        // Keeps the live values in step with the notification.
        if (state == RECORDING) {
            liveStart = if (contSince > 0 && contJoined) contSince else startTs
            liveDistM = if (contSince > 0 && contJoined) contPrevM + distM else distM
            // Widget höchstens einmal pro Minute neu zeichnen
            if (lastNotif - lastWidget >= 60_000) {
                // Uses lastNotif as the clock, so the widget only redraws when a notification
                // update actually happened.
                lastWidget = lastNotif
                try { EltezoWidget.renderAll(this, false) } catch (e: Exception) {}
                try { EltezoWidget.refreshIfOld(this, 180_000) } catch (e: Exception) {}
            }
        } else { liveStart = 0L; liveDistM = 0.0 }
    }

    /**
     * Binding is not supported; the service is driven only by intents.
     */
    override fun onBind(i: Intent?): IBinder? = null
    /**
     * Removes the end and arm timers, stops GPS and releases the wake lock. Companion state is
     * left as it is.
     */
    override fun onDestroy() { handler.removeCallbacks(endRunnable); handler.removeCallbacks(armTimeout); unlisten(); releaseWake(); super.onDestroy() }
}
