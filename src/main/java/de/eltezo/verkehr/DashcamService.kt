/*
 * Runs a dashcam as an Android foreground service. CameraX records back-camera video into a loop
 * directory in pieces of SEG_MS, and each piece's Finalize event starts the next one, while
 * enforceBudget deletes unprotected pieces to stay within the storage budget. A save (the button
 * action, saveNow or an impact from the acceleration sensor) creates an event that collects the
 * previous and current pieces, plus any pieces started within POST_MS after it. export then merges
 * them with MediaMuxer on a single IO thread and publishes the result to the gallery. Lens,
 * quality and rotation changes are applied only between pieces: callers set rebindPending and stop
 * the recording, and onRecEvent rebinds instead of starting a new piece. A stop likewise waits for
 * the piece to finalize before finishStop exports open events and tears everything down, while an
 * overlay effect stamps time, GPS speed and the info text into the video.
 */
package de.eltezo.verkehr

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.display.DisplayManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.text.TextPaint
import android.text.TextUtils
import android.view.Display
import android.view.OrientationEventListener
import android.view.Surface

import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraEffect
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.DynamicRange
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.effects.Frame
import androidx.camera.effects.OverlayEffect
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleService

import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.math.tan

import org.json.JSONObject

/**
 * Dashcam als Vordergrunddienst.
 *
 * Aufgenommen wird in Stücken (SEG_MS) in den App-eigenen Loopspeicher, dessen
 * Größe das Budget begrenzt; Auslöser (Knopf, Erschütterung, saveNow) markieren
 * die Stücke um den Zeitpunkt zum Sichern. Beim Sichern werden Stücke bei Bedarf
 * zusammengefügt und in die Galerie geschrieben. Zeit und Geschwindigkeit werden
 * per OverlayEffect ins Bild eingeblendet.
 */
class DashcamService : LifecycleService(), SensorEventListener, LocationListener {
    companion object {
        /**
         * onStartCommand dispatches on these action strings, and send and the notification buttons
         * put them into the service intent.
         */
        const val A_START = "start"
        const val A_STOP = "stop"
        const val A_SAVE = "save"
        const val A_SETTINGS = "settings"

        /**
         * Length of one loop piece: startSegment posts rotate with this delay, and rotate stops
         * the recording so that the Finalize event can start the next piece.
         */
        private const val SEG_MS = 60_000L
        /**
         * How long after a save trigger new pieces still join that save. It is also the minimum
         * gap between two impact triggers in onSensorChanged. Example: for a trigger at 12:00:10,
         * a piece started at 12:00:35 is added, but one started at 12:00:41 is not.
         */
        private const val POST_MS = 30_000L

        // Freier Speicher, den enforceBudget mindestens übrig lässt
        private const val MIN_FREE = 1_073_741_824L

        /**
         * Both startForeground and updateNotif use this id, so each update replaces the foreground
         * notification instead of adding a second one.
         */
        private const val ID_NOTIF = 5

        /**
         * Weak reference to the live instance, set in onCreate. onDestroy clears it only if it
         * still points at that instance, so the static saveNow can reach the service without
         * keeping it in memory.
         */
        private var self: WeakReference<DashcamService>? = null

        // Zustand für die Benutzerfläche
        @Volatile var running = false
        /**
         * True from the first successfully started piece until finishStop or onDestroy, and it
         * stays true between pieces. save and impact detection do nothing while it is false.
         */
        @Volatile var recording = false
        /**
         * Start time of the first piece of the session in milliseconds. startSegment sets it only
         * while it is 0, and finishStop resets it.
         */
        @Volatile var since = 0L
        /**
         * Free text that drawOverlay puts into the bar between the speed and the date. While it is
         * empty, only the speed and the time are drawn.
         */
        @Volatile var info = ""
        /**
         * A plain function named setInfo would clash with the JVM setter generated for info, so
         * JvmName exposes this one as putInfo.
         */
        @JvmName("putInfo") fun setInfo(text: String) { info = text }
        @Volatile var qualityNow = ""
        @Volatile var hot = false
        @Volatile var lastError = ""
        @Volatile var lastSaved = ""
        /**
         * Incremented by save for each new event and decremented, never below 0, when that event's
         * export task reports back on the main thread.
         */
        @Volatile var pendingSaves = 0
        @Volatile var savedSession = 0
        /**
         * Time of the last detected impact. onSensorChanged ignores further impacts for POST_MS
         * after it.
         */
        @Volatile var lastImpact = 0L
        @Volatile var fovNow = 0      // Blickwinkel des gewählten Objektivs
        @Volatile var fovMain = 0     // Blickwinkel, den die Hauptkamera allein hätte
        /**
         * Preview use case of the current camera binding, null after teardownCamera. dispL updates
         * its target rotation when the display turns.
         */
        @Volatile var preview: Preview? = null
        /** Wird aufgerufen, sobald die Kamera neu gebunden ist, und bei einem
         *  Start, während der Dienst schon läuft. */
        @Volatile var onPreview: (() -> Unit)? = null

        /**
         * Loop directory under the app's external files directory, falling back to the internal
         * files directory when getExternalFilesDir returns null. mkdirs runs on every call, so
         * callers can assume the directory exists.
         */
        fun loopDir(ctx: Context): File =
            File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "dashcam/loop").apply { mkdirs() }

        /** Schickt eine Aktion an den Dienst; false, wenn er nicht läuft oder
         *  Android den Start verweigert. */
        fun send(ctx: Context, action: String, fill: Intent.() -> Unit = {}): Boolean {
            // The fill lambda lets callers add extras to the intent, for example the discard flag
            // that the stop action reads.
            val intent = Intent(ctx, DashcamService::class.java).setAction(action)
            intent.fill()
            return try {
                // Only the start action may create the service, and it must do so as a foreground
                // service because start calls startForeground.
                if (action == A_START) ContextCompat.startForegroundService(ctx, intent)
                else {
                    // Other actions are delivered only to a running service, so a save or stop
                    // never creates a fresh instance through startService.
                    if (!running) return false
                    ctx.startService(intent)
                }
                true
            } catch (e: Exception) {
                // Android kann den Start verweigern – wir melden das statt abzustürzen.
                Diag.log(ctx, "Dashcam: Start nicht möglich (${(e.message ?: e.javaClass.simpleName).take(80)})")
                false
            }
        }

        /** Sichert sofort. Liefert den Namen der Sicherung oder "". */
        fun saveNow(kind: String): String = self?.get()?.let {
            if (recording) it.save(kind) else ""
        } ?: ""

        /**
         * Builds the UI snapshot from the static fields plus a directory scan. used is the summed
         * size of the .mp4 pieces in the loop directory, and budget converts the GB setting to
         * bytes with shl 30 (8 becomes 8,589,934,592).
         */
        fun stateJson(ctx: Context): String {
            val files = loopDir(ctx).listFiles()?.filter { it.name.endsWith(".mp4") } ?: emptyList()
            val used = files.sumOf { it.length() }
            val prefs = CamPrefs(ctx)
            return JSONObject()
                .put("running", running)
                .put("rec", recording)
                .put("since", since)
                .put("quality", qualityNow)
                .put("hot", hot)
                .put("free", loopDir(ctx).usableSpace)
                .put("used", used)
                .put("budget", prefs.budgetGb.toLong() shl 30)
                .put("pending", pendingSaves)
                .put("saved", savedSession)
                .put("last", lastSaved)
                .put("impact", lastImpact)
                .put("err", lastError)
                .put("fov", fovNow)
                .put("fovMain", fovMain)
                .toString()
        }
    }

    private lateinit var cp: CamPrefs
    private var provider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var rec: Recording? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var effect: OverlayEffect? = null
    private var drawThread: HandlerThread? = null

    /**
     * Handler on the main looper. rotate, rotCheck, tick, the delayed bind and the recording,
     * thermal and location callbacks all run on this thread, so the session fields they change are
     * not written concurrently.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Single-threaded executor, so export tasks and the discard delete queued by finishStop run
     * one after another in the order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * save takes both curFile and prevFile into a new event, and enforceBudget never deletes
     * curFile.
     */
    private var curFile: File? = null   // Stück, das gerade aufgenommen wird
    private var prevFile: File? = null  // letztes abgeschlossenes
    /**
     * Start of the current piece. rotCheck leaves a piece alone during its first 3 s.
     */
    private var curStart = 0L
    /**
     * onRecEvent writes the end time of each finalized piece under its file name, and
     * enforceBudget removes the entry when it deletes that piece.
     */
    private val segEnd = HashMap<String, Long>() // Dateiname → Ende des Stücks

    // Ausgelöste Sicherungen mit ihren Stücken
    private class Ev(val ts: Long, val name: String, val kind: String) {
        // Pieces of this save in start order: the previous and current piece from save, then the
        // pieces that startSegment adds while the POST_MS window is open.
        val files = ArrayList<File>()
        // Set as soon as export is queued. Only events with this flag still false protect their
        // pieces in isProtected and receive new pieces in startSegment.
        var exported = false
    }
    /**
     * Entries stay in this list after export, and every lookup filters on exported.
     */
    private val events = ArrayList<Ev>()

    /**
     * Index into the 720p/1080p/4K labels and qualityFor. It starts at cp.quality, the thermal
     * listener lowers it one step per severe report, and checkCool or the settings action restore
     * it.
     */
    private var qualityLevel = 1        // aktuelle Stufe (kann unter thermischem Druck sinken)
    /**
     * -1 until the first GPS fix that carries a speed. drawOverlay reads it on the overlay thread,
     * which is why it is volatile.
     */
    @Volatile private var speedKmh = -1 // letzte GPS-Geschwindigkeit
    @Volatile private var speedAt = 0L
    /**
     * Time of the last notification update, used by updateNotif to skip updates that come less
     * than 9 s apart.
     */
    private var lastNotif = 0L
    /**
     * Start time of the session. onSensorChanged ignores impacts during the first 10 s after it.
     */
    private var startedAt = 0L

    // Erschütterungssensor
    private var sm: SensorManager? = null
    /**
     * 0 means the phone does not count as cool. The thermal listener sets it once the status
     * reaches LIGHT or lower, and checkCool restores full quality 10 minutes after that.
     */
    private var coolSince = 0L   // seit wann das Handy als wieder kühl gilt

    // Zeit- und Datumseinblendung
    private val fmtTime = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY)
    /**
     * Names loop pieces and saves with one-second resolution, so names sort by start time.
     */
    private val fmtFile = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMANY)
    /**
     * Black at alpha 115 of 255, a see-through background for the text bar.
     */
    private val bar = Paint().apply { color = Color.argb(115, 0, 0, 0) }
    private val txt = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        setShadowLayer(3f, 0f, 1f, Color.BLACK)
    }

    /**
     * Runs every 10 s while running: it refreshes the notification (the 9 s throttle always lets
     * it through) and checks the cooling clock. It stops rescheduling itself once running is
     * false, and finishStop also removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            updateNotif()
            checkCool()
            main.postDelayed(this, 10_000)
        }
    }

    /** Beendet das laufende Stück nach SEG_MS; danach beginnt das nächste. */
    private val rotate = Runnable {
        // The stopping check keeps this from stopping a recording that stop has already stopped.
        // The stop leads to Finalize, then onRecEvent, then the next piece.
        if (recording && !stopping) rec?.stop()
    }

    // Bildausrichtung: das Video wird nach der Lage des Handys im Raum gedreht.
    @Volatile private var sensorRot = 0     // Drehung vom Sensor zur Zielrotation in Grad
    /**
     * Physical device rotation as a Surface constant, read by pickRotation. -1 means no reading
     * yet.
     */
    @Volatile internal var physRot = -1      // Lage des Handys im Raum (-1 keine Meldung)
    /**
     * Target rotation used for the current VideoCapture. pickRotation keeps it while the device
     * reports nothing better.
     */
    private var pinRot = -1                 // Zielrotation der laufenden Videoausgabe

    /**
     * Falls back to ROTATION_90 (landscape) when there is no display manager, no default display,
     * or a call throws.
     */
    private fun displayRotation(): Int {
        return try {
            val dm = getSystemService(DisplayManager::class.java) ?: return Surface.ROTATION_90
            dm.getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: Surface.ROTATION_90
        } catch (e: Exception) {
            Surface.ROTATION_90
        }
    }

    /** ROTATION_90/270 = quer. */
    private fun isLand(rot: Int) = rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270

    /** Bestimmt die Zielrotation des Videos aus der Lage des Handys. */
    private fun pickRotation(): Int {
        // Portrait examples: physRot 180 gives 180; physRot 0 gives 0; physRot 90 or -1 keeps 180
        // if pinRot is already 180 and gives 0 otherwise, so an upside-down video stays upside
        // down until the phone reports upright.
        val rot = physRot
        if (cp.portrait) {
            // Hochkant: 0, nur bei verkehrt gehaltenem Handy 180.
            if (rot != Surface.ROTATION_180 && (rot == Surface.ROTATION_0 || pinRot != Surface.ROTATION_180)) {
                return Surface.ROTATION_0
            }
            return Surface.ROTATION_180
        }
        // Quer: erst die aktuelle Lage, sonst die zuletzt gewählte, sonst die des
        // Displays, sonst 90°.
        return when {
            // Landscape example: physRot 270 gives 270, while physRot 0 with pinRot 90 keeps 90,
            // so holding the phone flat or upright does not flip the video.
            isLand(rot) -> rot
            isLand(pinRot) -> pinRot
            isLand(displayRotation()) -> displayRotation()
            else -> Surface.ROTATION_90
        }
    }

    private var orient: OrientationEventListener? = null
    /**
     * Keeps only the on-screen preview aligned with the display. The recorded video's orientation
     * comes from pinRot, which changes only through a rebind.
     */
    private val dispL = object : DisplayManager.DisplayListener {
        override fun onDisplayChanged(id: Int) {
            if (id != Display.DEFAULT_DISPLAY) return
            try { preview?.targetRotation = displayRotation() } catch (ignore: Exception) {}
        }

        override fun onDisplayAdded(id: Int) {}
        override fun onDisplayRemoved(id: Int) {}
    }

    /**
     * Wird das Handy andersherum gehalten, endet das laufende Stück und die
     * Kamera wird danach mit der neuen Ausrichtung gebunden.
     */
    internal val rotCheck = Runnable {
        // Does nothing while not recording, while stopping, or when a rebind is already pending,
        // so at most one rebind is queued.
        if (!recording || stopping || rebindPending) return@Runnable
        // The piece is cut only when the rotation pickRotation would choose differs from the one
        // the current binding uses.
        if (pickRotation() == pinRot) return@Runnable
        // A piece younger than 3 s is left alone, so orientation jitter right after a rebind
        // cannot cut pieces back to back.
        if (System.currentTimeMillis() - curStart <= 3_000) return@Runnable
        Diag.log(this, "Dashcam: Handy andersherum – Bild wird gedreht")
        // The rotate timer is removed and the recording stopped. The Finalize event then sees
        // rebindPending and calls bindUseCases, which picks the new pinRot.
        rebindPending = true
        main.removeCallbacks(rotate)
        rec?.stop()
    }

    /**
     * The listener is enabled only when the device can detect orientation. Otherwise orient stays
     * null and physRot keeps whatever value it had.
     */
    private fun startOrientation() {
        val l = OrientationListener(this)
        try {
            if (l.canDetectOrientation()) {
                l.enable()
                orient = l
            }
        } catch (ignore: Exception) {
        }
    }

    private fun stopOrientation() {
        try {
            orient?.disable()
        } catch (ignore: Exception) {
        }
        orient = null
        // Removes a queued rotation check so that it cannot cut a piece after the stop.
        main.removeCallbacks(rotCheck)
    }

    // Wärme: der Geräteschutz hat Vorrang vor der Bildqualität
    private val thermal = PowerManager.OnThermalStatusChangedListener { status ->
        if (!running) return@OnThermalStatusChangedListener
        // Example for SEVERE: at level 2 the quality drops to 1 (1080p). The recording is stopped
        // now, and the next Finalize rebinds at the lower quality. Each further SEVERE report
        // lowers it again until it reaches level 0.
        when {
            // Critical heat stops the session entirely, and pending saves are exported by
            // finishStop once the running piece is finalized.
            status >= PowerManager.THERMAL_STATUS_CRITICAL -> {
                // Das Handy ist zu heiß zum Aufnehmen
                Diag.log(this, "Dashcam: Handy zu heiß – gestoppt")
                fail("Handy zu heiß – Dashcam pausiert", null)
            }
            // Resetting coolSince here means checkCool's 10-minute cool period starts over from
            // the next LIGHT report.
            status >= PowerManager.THERMAL_STATUS_SEVERE && qualityLevel > 0 -> {
                hot = true
                coolSince = 0
                qualityLevel -= 1
                rebindPending = true
                rec?.stop()
                Diag.log(this, "Dashcam: Handy warm – Qualität gesenkt")
                tell(4008, "🌡 Handy wird warm",
                    "Bildqualität vorübergehend auf ${listOf("720p", "1080p", "4K")[qualityLevel]} gesenkt.")
            }
            // Only the first LIGHT-or-lower report sets the clock, so repeated reports do not
            // delay recovery. MODERATE, and SEVERE at level 0, fall into the else branch and reset
            // the clock.
            status <= PowerManager.THERMAL_STATUS_LIGHT -> {
                if (coolSince == 0L) coolSince = System.currentTimeMillis()
            }
            else -> coolSince = 0
        }
    }

    /**
     * True from stop() until finishStop. rotate, rotCheck, the settings action, startSegment and
     * the delayed bind all check it, so no new piece or rebind starts during teardown.
     */
    private var stopping = false
    /**
     * OR-ed in stop() so that a discard request arriving during a stop already under way still
     * applies. start resets it.
     */
    private var discardOnStop = false

    /**
     * Read and cleared by onRecEvent, which rebinds instead of starting the next piece. It is set
     * by rotCheck, the thermal listener, checkCool and the settings action.
     */
    private var rebindPending = false
    /**
     * Selector, zoom and field of view come from chooseLens, or from the main-camera fallback in
     * bindUseCases.
     */
    private var useSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    private var useZoom = 1f
    private var useFov = 0.0

    /**
     * Prepares self, the settings and the notification channels before any onStartCommand, so that
     * goForeground can post to its channel.
     */
    override fun onCreate() {
        super.onCreate()
        self = WeakReference(this)
        cp = CamPrefs(this)
        Notif.channels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            A_START -> start()
            // A missing discard extra means the loop pieces are kept.
            A_STOP -> stop(intent.getBooleanExtra("discard", false))
            A_SAVE -> {
                // The UI event goes out only when save returned a name, meaning the service is
                // recording.
                val name = save("button")
                if (name.isNotEmpty()) MainActivity.event("cam-saving",
                    JSONObject().put("name", name).put("kind", "button").toString())
            }
            // Re-reads the quality setting and cuts the piece. The new settings and lens choice
            // are bound when the Finalize event arrives.
            A_SETTINGS -> if (running && !stopping) {
                rebindPending = true
                qualityLevel = cp.quality
                rec?.stop()
            }
            // An intent without an action only stops an idle service.
            null -> if (!running) stopSelf()
        }
        // The system does not restart the service after it is killed.
        return START_NOT_STICKY
    }

    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * A second start only refreshes the preview callback. A missing camera permission records
     * lastError and ends the service before it goes to the foreground.
     */
    private fun start() {
        if (running) {
            onPreview?.invoke()   // Vorschau nachziehen, falls sie noch keine Bilder hat
            return
        }
        if (!granted(Manifest.permission.CAMERA)) {
            lastError = "Keine Erlaubnis für die Kamera"
            stopSelf()
            return
        }
        // Session counters and flags are reset here, because the companion fields survive from the
        // previous session.
        running = true
        stopping = false
        discardOnStop = false
        lastError = ""
        savedSession = 0
        pendingSaves = 0
        lastSaved = ""
        hot = false
        startedAt = System.currentTimeMillis()
        qualityLevel = cp.quality

        try {
            // Goes to the foreground before any sensor or camera work, and undoes running if
            // Android refuses.
            goForeground()
        } catch (e: Exception) {
            // Android kann den Vordergrunddienst verweigern
            lastError = "Android erlaubt den Start gerade nicht"
            Diag.log(this, "Dashcam: Vordergrund nicht möglich – ${e.message?.take(80) ?: ""}")
            running = false
            stopSelf()
            return
        }

        val q = listOf("720p", "1080p", "4K")[qualityLevel]
        Diag.log(this, "Dashcam gestartet ($q, ${cp.budgetGb} GB)")

        startSensors()
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                getSystemService(PowerManager::class.java)?.addThermalStatusListener(
                    ContextCompat.getMainExecutor(this), thermal)
            } catch (ignore: Exception) {
            }
        }
        // The first tick comes 10 s after start.
        main.postDelayed(tick, 10_000)
        try {
            getSystemService(DisplayManager::class.java)?.registerDisplayListener(dispL, main)
        } catch (ignore: Exception) {
        }
        startOrientation()

        // Kamera erst nach kurzer Wartezeit binden
        main.postDelayed({ if (running && !stopping) bind() }, 700)
    }

    /**
     * Declares foreground service types by API level. From API 30, camera is always declared,
     * location only with fine location granted, and microphone only when audio is enabled and
     * granted. On API 29 only the location type, or 0, is passed.
     */
    private fun goForeground() {
        val n = buildNotif()
        if (Build.VERSION.SDK_INT >= 30) {
            var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            if (granted(Manifest.permission.ACCESS_FINE_LOCATION))
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            // Mikro nur, wenn es genutzt wird
            if (cp.audio && granted(Manifest.permission.RECORD_AUDIO))
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            startForeground(ID_NOTIF, n, types)
        } else if (Build.VERSION.SDK_INT >= 29) {
            startForeground(ID_NOTIF, n,
                if (granted(Manifest.permission.ACCESS_FINE_LOCATION))
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                else 0)
        } else {
            startForeground(ID_NOTIF, n)
        }
    }

    /** Stoppt die Aufnahme; der Rest folgt in finishStop, sobald das Stück fertig ist. */
    private fun stop(discard: Boolean) {
        // stop on an idle service just ends it.
        if (!running) {
            stopSelf()
            return
        }
        discardOnStop = discardOnStop || discard
        if (stopping) return
        stopping = true
        main.removeCallbacks(rotate)
        val r = rec
        // With a recording active, finishStop waits for the Finalize event in onRecEvent. Without
        // one, it runs now.
        if (r != null) r.stop() else finishStop()
    }

    /**
     * Runs once per stop, after the last piece is finalized or right away when none was recording.
     */
    private fun finishStop() {
        recording = false
        // Es folgen keine Stücke mehr: offene Sicherungen jetzt exportieren
        events.filter { !it.exported }.forEach { export(it) }

        val discard = discardOnStop
        val ctx = this
        // Queued on io after the export tasks, so a discarding stop deletes the loop only after
        // those tasks have copied their pieces.
        io.execute {
            if (discard) loopDir(ctx).listFiles()?.forEach { it.delete() }
        }

        teardownCamera()
        stopSensors()
        stopOrientation()
        try {
            getSystemService(DisplayManager::class.java)?.unregisterDisplayListener(dispL)
        } catch (ignore: Exception) {
        }
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                getSystemService(PowerManager::class.java)?.removeThermalStatusListener(thermal)
            } catch (ignore: Exception) {
            }
        }
        main.removeCallbacks(tick)
        running = false
        stopping = false
        since = 0
        Diag.log(this, "Dashcam beendet${if (discard) " (Loop gelöscht)" else ""}")
        MainActivity.event("cam-stopped", JSONObject().put("err", lastError).toString())
        // Removes the foreground notification together with the foreground state, before the
        // service stops itself.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Handles destruction without a finishStop, stopping the recording if one is still marked
     * running. Open events are not exported on this path.
     */
    override fun onDestroy() {
        if (running) {
            try {
                rec?.stop()
            } catch (ignore: Exception) {
            }
            running = false
            recording = false
        }
        teardownCamera()
        stopSensors()
        stopOrientation()
        try {
            getSystemService(DisplayManager::class.java)?.unregisterDisplayListener(dispL)
        } catch (ignore: Exception) {
        }
        // Drops every pending runnable on the main handler (tick, rotate, rotCheck, the delayed
        // bind).
        main.removeCallbacksAndMessages(null)
        // shutdown refuses new tasks but lets already queued export tasks run to the end.
        io.shutdown()
        if (self?.get() === this) self = null
        super.onDestroy()
    }

    // ---- Kamera -------------------------------------------------------------

    private fun bind() {
        // The provider future completes on the main executor. The running check drops the result
        // if the session ended while waiting.
        val f = ProcessCameraProvider.getInstance(this)
        f.addListener({
            if (!running) return@addListener
            try {
                provider = f.get()
                bindUseCases(tryExtras = true)
            } catch (e: Exception) {
                fail("Kamera nicht verfügbar", e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Maps a quality level to a CameraX quality and target bitrate. Any level other than 0 or 2
     * maps to FHD at 12 Mbit/s.
     */
    private fun qualityFor(level: Int): Pair<Quality, Int> = when (level) {
        0 -> Quality.HD to 6_000_000
        2 -> Quality.UHD to 40_000_000
        else -> Quality.FHD to 12_000_000
    }

    /** Blickwinkel eines Objektivs in ° (0 = unbekannt). */
    @androidx.annotation.OptIn(ExperimentalCamera2Interop::class)
    private fun hfov(info: CameraInfo): Double {
        return try {
            val c2 = Camera2CameraInfo.from(info)
            val fl = c2.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                ?.minOrNull()?.toDouble() ?: 0.0
            val physical = c2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            val pixels = c2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
            val crop = c2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
            if (fl <= 0 || physical == null) 0.0 else {
                // Nur der aktive Teil des Sensors zählt für den Blickwinkel
                val ratio = if (pixels != null && crop != null && pixels.width > 0)
                    crop.width().toDouble() / pixels.width else 1.0
                Math.toDegrees(2.0 * atan((physical.width * ratio) / (2.0 * fl)))
            }
        } catch (e: Exception) { 0.0 }
    }

    /**
     * Applies a zoom ratio to an angle through its tangent. Example: 77.3° at zoom 0.5 gives
     * 2·atan(0.8 / 0.5) ≈ 116°. A non-positive base or zoom gives 0.
     */
    private fun withZoom(base: Double, zoom: Float): Double {
        if (base <= 0 || zoom <= 0f) return 0.0
        return Math.toDegrees(2.0 * atan(tan(Math.toRadians(base / 2.0)) / zoom))
    }

    /**
     * Wählt das rückseitige Objektiv mit dem weitesten Blickwinkel, das Video kann.
     */
    private fun chooseLens(p: ProcessCameraProvider) {
        // Starts from the default back camera each time. fovMain records the first back camera's
        // angle, and with the wide setting off that camera is used unchanged.
        useSelector = CameraSelector.DEFAULT_BACK_CAMERA
        useZoom = 1f
        useFov = 0.0
        val infos = try { p.availableCameraInfos } catch (e: Exception) { emptyList() }
        val back = try {
            CameraSelector.DEFAULT_BACK_CAMERA.filter(infos).firstOrNull()
        } catch (e: Exception) { null }
        val mainFov = back?.let { hfov(it) } ?: 0.0
        fovMain = mainFov.roundToInt()
        useFov = mainFov
        if (!cp.wide) return

        val report = ArrayList<String>()
        for (info in infos) {
            if (info.lensFacing != CameraSelector.LENS_FACING_BACK) continue
            val video = try {
                Recorder.getVideoCapabilities(info).getSupportedQualities(DynamicRange.SDR).isNotEmpty()
            } catch (e: Exception) { false }
            // The minimum zoom is clamped to 0.3–1, so lenses without zoom-out stay at 1.
            val minZoom = (info.zoomState.value?.minZoomRatio ?: 1f).coerceIn(0.3f, 1f)
            val ownFov = withZoom(hfov(info), minZoom)
            val zoomLabel = if (minZoom < 1f) " (${Math.round(minZoom * 10) / 10.0}×)" else ""
            report += "${ownFov.roundToInt()}°$zoomLabel${if (video) "" else " ohne Video"}"
            // A lens wins only if it records video and beats the current best by more than 2°. The
            // log line lists each back lens with its angle, zoom-out factor and whether it lacks
            // video.
            if (!video || ownFov <= useFov + 2) continue
            useSelector = info.cameraSelector
            useZoom = minZoom
            useFov = ownFov
        }
        Diag.log(this, "Dashcam: Objektive " + report.joinToString(", ") + " → ${useFov.roundToInt()}°")
    }

    // Aufnahme-Objekte wechseln nur an Ruhepunkten, nie mitten im Stück (finalize
    // → rebindPending → erst dann neu binden).
    private fun bindUseCases(tryExtras: Boolean, lensFallback: Boolean = false) {
        // Does nothing without a provider. It always unbinds everything first, because CameraX
        // cannot bind new use cases over the old ones for this lifecycle.
        val p = provider ?: return
        p.unbindAll()
        // On the fallback path chooseLens is skipped, so the failing wide lens is not picked
        // again.
        if (lensFallback) {
            // Weitwinkel ließ sich nicht binden – zurück zur Hauptkamera
            useSelector = CameraSelector.DEFAULT_BACK_CAMERA
            useZoom = 1f
            useFov = fovMain.toDouble()
        } else chooseLens(p)
        // The previous effect is closed before a new one is made, so only one overlay is attached
        // at a time.
        effect?.close()
        effect = null
        val displayRot = displayRotation()
        val (qual, bitrate) = qualityFor(qualityLevel)

        // Requests the chosen quality with a fallback strategy anchored at SD, for devices that
        // lack it.
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(qual, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)))
            .setTargetVideoEncodingBitRate(bitrate)
            .build()
        // Fixed for the whole binding. rotCheck compares later picks against it.
        pinRot = pickRotation()
        val interim = VideoCapture.Builder(recorder).setTargetRotation(pinRot)

        // Stabilisierung nur, wenn kein Weitwinkel gewählt ist
        val ultraWide = useFov > fovMain + 2
        if (tryExtras && !ultraWide) {
            interim.setVideoStabilizationEnabled(true)
        }

        val capture = interim.build()
        val prev = Preview.Builder().setTargetRotation(displayRot).build()

        val group = UseCaseGroup.Builder().addUseCase(prev).addUseCase(capture)
        if (tryExtras) try {
            // The overlay thread is reused across rebinds and quit only in teardownCamera.
            val t = drawThread ?: HandlerThread("dashcam-overlay").also { it.start(); drawThread = it }
            // Targets VIDEO_CAPTURE only, so the text is burned into the recording but not into
            // the preview. Effect errors are only logged.
            val eff = OverlayEffect(CameraEffect.VIDEO_CAPTURE, 0, Handler(t.looper)) { e ->
                Diag.log(this, "Dashcam: Einblendung aus (${(e.message ?: "").take(60)})")
            }
            eff.setOnDrawListener { frame -> drawOverlay(frame) }
            group.addEffect(eff)
            effect = eff
        } catch (e: Exception) {
            effect = null
        }

        try {
            // Schlägt das Binden fehl, geht es erst ohne Stabilisierung und
            // Einblendung, dann mit der Hauptkamera weiter.
            val cam = p.bindToLifecycle(this, useSelector, group.build())
            camera = cam
            videoCapture = capture
            preview = prev
            // Sensor-to-target rotation in degrees, which drawOverlay uses to keep the text
            // upright.
            sensorRot = try { cam.cameraInfo.getSensorRotationDegrees(pinRot) } catch (e: Exception) { 0 }
            // Surface rotation constants are 0–3, so multiplying by 90 gives degrees.
            Diag.log(this, "Dashcam: Video ${if (isLand(pinRot)) "quer" else "hochkant"} " +
                "(Lage ${pinRot * 90}°)")
            // A zoom below 1 selects the wider field of view of a logical multi-lens camera.
            if (useZoom < 1f) cam.cameraControl.setZoomRatio(useZoom)
            fovNow = useFov.roundToInt()
            qualityNow = listOf("720p", "1080p", "4K")[qualityLevel]
            // Posted, so the callback runs after bindUseCases has returned and the new preview is
            // set.
            main.post { onPreview?.invoke() }
            startSegment()
        } catch (e: Exception) {
            // Fallback chain: first drop stabilization and the overlay on the same lens, then go
            // back to the main camera with extras, then without them, and only then fail.
            if (tryExtras) {
                Diag.log(this, "Dashcam: ohne Stabilisierung/Einblendung neu verbunden " +
                    "(${(e.message ?: "").take(60)})")
                bindUseCases(tryExtras = false, lensFallback = lensFallback)
            } else if (!lensFallback && useSelector != CameraSelector.DEFAULT_BACK_CAMERA) {
                Diag.log(this, "Dashcam: Weitwinkel-Objektiv geht nicht – Hauptkamera " +
                    "(${(e.message ?: "").take(60)})")
                bindUseCases(tryExtras = true, lensFallback = true)
            } else {
                fail("Kamera konnte nicht starten", e)
            }
        }
    }

    /**
     * Clears every camera reference. rec is set to null without being stopped, because callers
     * finalize or stop the recording before this runs.
     */
    private fun teardownCamera() {
        try { provider?.unbindAll() } catch (ignore: Exception) {}
        try { effect?.close() } catch (ignore: Exception) {}
        effect = null
        camera = null
        videoCapture = null
        preview = null
        rec = null
        drawThread?.quitSafely()
        drawThread = null
    }

    /**
     * Records the message, reports it through tell and then performs a normal stop, so a piece
     * still recording is finalized and exported by finishStop.
     */
    private fun fail(msg: String, e: Exception?) {
        lastError = msg
        Diag.log(this, "Dashcam: $msg" + (e?.message?.let { " – ${it.take(80)}" } ?: ""))
        tell(4005, "📷 Dashcam gestoppt", msg)
        // stop() marks the session as stopping, so rotate and rotCheck ignore any callbacks still
        // pending during teardown, and finalizes a piece still recording before finishStop
        // exports it.
        stop(discard = false)
    }

    /**
     * The UI always gets a cam-note event. A system notification with the given id is added only
     * while the UI is not live.
     */
    private fun tell(id: Int, title: String, text: String) {
        val live = MainActivity.isLive()
        MainActivity.event("cam-note", JSONObject()
            .put("title", title).put("text", text).put("ts", System.currentTimeMillis())
            .put("live", live).toString())
        if (!live) Notif.hint(applicationContext, title, text, id, null, 120_000)
    }

    // ---- Aufnahme -----------------------------------------------------------

    private fun startSegment() {
        // Without a bound VideoCapture, or once stopping, no piece is started.
        val vc = videoCapture ?: return
        if (!running || stopping) return

        // Speicher knapp: erst alte Stücke löschen, sonst aufhören
        if (loopDir(this).usableSpace < 314_572_800L) {
            enforceBudget()
            if (loopDir(this).usableSpace < 314_572_800L) {
                fail("Speicher voll", null)
                return
            }
        }

        val now = System.currentTimeMillis()
        // Piece names come from the start time to the second, so they sort by time.
        val f = File(loopDir(this), fmtFile.format(Date(now)) + ".mp4")
        val options = FileOutputOptions.Builder(f).build()
        var pending = vc.output.prepareRecording(this, options)
        // Audio is recorded only when enabled in the settings and permitted, matching the
        // microphone type declared in goForeground.
        if (cp.audio && granted(Manifest.permission.RECORD_AUDIO)) pending = pending.withAudioEnabled()

        // The current piece becomes the previous one before the new file takes its place, so save
        // can include both.
        prevFile = curFile
        curFile = f
        curStart = now
        // Sicherungen, deren Nachlauf noch läuft, bekommen auch dieses Stück
        events.filter { !it.exported && it.ts + POST_MS > now }.forEach { ev ->
            if (!ev.files.contains(f)) ev.files += f
        }

        try {
            // The event callback runs on the main executor and captures f, so onRecEvent knows
            // which piece finished.
            rec = pending.start(ContextCompat.getMainExecutor(this)) { event -> onRecEvent(f, event) }
            recording = true
            if (since == 0L) since = now
            // Any earlier rotate timer is replaced, so exactly one cut is scheduled, SEG_MS after
            // this start.
            main.removeCallbacks(rotate)
            main.postDelayed(rotate, SEG_MS)
        } catch (e: Exception) {
            fail("Aufnahme konnte nicht starten", e)
        }
    }

    /**
     * Only Finalize matters: it ends the piece and drives the next step. Status and start events
     * are ignored.
     */
    private fun onRecEvent(f: File, ev: VideoRecordEvent) {
        if (ev !is VideoRecordEvent.Finalize) return
        // Cleared first, so stop() and rotCheck do not try to stop a recording that is already
        // finished.
        rec = null
        val now = System.currentTimeMillis()
        segEnd[f.name] = now

        if (ev.hasError() && ev.error != VideoRecordEvent.Finalize.ERROR_NONE) {
            // Fast leeres Stück mit Fehler wird verworfen
            if (f.length() < 1024) f.delete()
            if (ev.error != VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA)
                Diag.log(this, "Dashcam: Stück mit Fehler ${ev.error}")
        }

        // Sicherungen exportieren, deren Nachlaufzeit mit diesem Stück endet
        events.filter { !it.exported && it.files.lastOrNull() == f && now >= it.ts + POST_MS - 1500 }
            .forEach { export(it) }

        // During a stop no new piece starts. finishStop takes over from here.
        if (stopping) {
            finishStop()
            return
        }
        // Runs after every piece, so the loop stays within budget as it grows.
        enforceBudget()
        if (rebindPending) {
            rebindPending = false
            bindUseCases(tryExtras = true)
        } else {
            startSegment()
        }
    }

    /** Stücke offener Sicherungen sind vor dem Löschen geschützt. */
    private fun isProtected(f: File) = events.any { !it.exported && it.files.contains(f) }

    /**
     * Löscht die ältesten Stücke, bis das Budget passt und MIN_FREE frei ist.
     * Das laufende Stück und geschützte Stücke bleiben.
     */
    private fun enforceBudget() {
        // Pieces are visited in EnforceBudgetComparator order. An unlistable directory skips the
        // pass.
        val files = loopDir(this).listFiles()?.filter { it.name.endsWith(".mp4") }
            ?.sortedWith(EnforceBudgetComparator()) ?: return
        var used = files.sumOf { it.length() }
        val budget = cp.budgetGb.toLong() shl 30
        for (f in files) {
            // Re-checked before every deletion. Example: a 4 GiB budget with 4.5 GiB used at 1080p
            // (12 Mbit/s ≈ 90 MB per 60 s piece) deletes about 6 pieces, skipping the current and
            // protected ones.
            if (used <= budget && loopDir(this).usableSpace >= MIN_FREE) break
            if (f == curFile || isProtected(f)) continue
            used -= f.length()
            f.delete()
            segEnd.remove(f.name)
        }
    }

    // ---- Sichern ------------------------------------------------------------

    private fun save(kind: String): String {
        // Returns "" when not recording. Otherwise it returns the name of the new or merged event.
        if (!recording) return ""
        val now = System.currentTimeMillis()
        // Doppelte Auslöser in kurzer Folge werden zur selben Sicherung
        events.lastOrNull { !it.exported && now - it.ts < 20_000 }?.let { return it.name }
        val ev = Ev(now, "ElteZo_" + fmtFile.format(Date(now)) + ".mp4", kind)
        // The previous piece is included only if it still exists, covering the time before the
        // trigger.
        prevFile?.takeIf { it.exists() }?.let { ev.files += it }
        curFile?.let { ev.files += it }
        events += ev
        pendingSaves++
        vibrate(if (kind == "impact") longArrayOf(0, 120, 80, 120, 80, 120) else longArrayOf(0, 60))
        Diag.log(this, "Dashcam: ${if (kind == "impact") "Erschütterung erkannt – " else ""}Video wird gesichert")
        // Forced past the 9 s throttle so the notification shows the save at once.
        updateNotif(force = true)
        return ev.name
    }

    /** Fügt die Stücke einer Sicherung zusammen, schreibt sie in die Galerie
     *  und meldet das Ergebnis. */
    private fun export(ev: Ev) {
        // Marked first, so later Finalize events or a stop never queue the same event twice.
        ev.exported = true
        // Missing pieces, and pieces of 1024 bytes or less, are left out.
        val files = ev.files.filter { it.exists() && it.length() > 1024 }
        val ctx = applicationContext
        io.execute {
            var ok = false
            try {
                if (files.isNotEmpty()) {
                    val out = File(ctx.cacheDir, ev.name)
                    // A single piece is published directly. Several are merged into a temporary
                    // file in the cache directory.
                    val merged = if (files.size == 1) true else concat(files, out)
                    val toDeliver = if (files.size == 1) files[0] else out
                    ok = if (merged) {
                        publish(ctx, toDeliver, ev.name, ev.kind, ev.name)
                    } else {
                        // Zusammenfügen ging nicht: die Stücke einzeln sichern
                        Diag.log(ctx, "Dashcam: Sicherung in ${files.size} Teilen")
                        // If merging fails, each piece is published as name_1, name_2 and so on
                        // under the same group. all stops at the first failed publish.
                        files.withIndex().all { (i, f) ->
                            publish(ctx, f, ev.name.removeSuffix(".mp4") + "_${i + 1}.mp4",
                                ev.kind, ev.name)
                        }
                    }
                    // The temporary merge file is deleted whether or not publishing worked.
                    out.delete()
                }
            } catch (e: Exception) {
                Diag.log(ctx, "Dashcam: Sichern fehlgeschlagen – ${(e.message ?: "").take(80)}")
            }
            // Counters and events are updated back on the main thread. pendingSaves drops even
            // when the export failed.
            main.post {
                pendingSaves = (pendingSaves - 1).coerceAtLeast(0)
                if (ok) {
                    savedSession++
                    lastSaved = ev.name
                    MainActivity.event("cam-saved",
                        JSONObject().put("name", ev.name).put("kind", ev.kind).toString())
                    if (!MainActivity.isLive()) Notif.hint(ctx, "💾 Video gesichert",
                        "In der Galerie unter Movies/ElteZo Drive.",
                        4006, null, 120_000)
                }
                if (running) updateNotif(force = true)
            }
        }
    }

    // ---- Zusammenfügen ------------------------------------------------------

    /** Fügt die Stücke über MediaMuxer zusammen. Liefert false, wenn sie nicht
     *  zusammenpassen oder etwas schiefgeht; der Aufrufer sichert dann die
     *  Einzelstücke. */
    private fun concat(files: List<File>, out: File): Boolean {
        // Signatur vergleichen (Drehung/Breite/Höhe je Stück)
        val sig = files.map { f ->
            try {
                val r = MediaMetadataRetriever()
                try {
                    r.setDataSource(f.path)
                    listOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        .joinToString("/") { r.extractMetadata(it) ?: "" }
                } finally { r.release() }
            } catch (e: Exception) { "?" + f.name }
        }
        // Pieces differing in any of these values are not merged, and the caller publishes them
        // one by one.
        if (sig.distinct().size > 1) return false

        var mux: MediaMuxer? = null
        var open: MediaExtractor? = null  // the extractor in use, released if a piece throws
        try {
            out.delete()
            // Any previous file at the output path is removed before the muxer writes there.
            mux = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Drehung des ersten Stücks übernehmen; ein Fehler hier bricht das
            // Zusammenfügen nicht ab.
            try {
                val probe = MediaMetadataRetriever()
                probe.setDataSource(files[0].path)
                // The first piece's rotation applies to the whole merged file. That matches every
                // piece because the signatures are equal.
                mux.setOrientationHint(
                    probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                        ?.toIntOrNull() ?: 0)
                probe.release()
            } catch (ignore: Exception) {}
            // Spuren vom ersten Stück übernehmen
            val ex0 = MediaExtractor().also { open = it }
            ex0.setDataSource(files[0].path)
            val trackMap = HashMap<String, Int>() // "v"/"a" → muxer-Spur
            for (i in 0 until ex0.trackCount) {
                val fmt = ex0.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                val kind = when {
                    mime.startsWith("video/") -> "v"
                    mime.startsWith("audio/") -> "a"
                    else -> null
                } ?: continue
                if (!trackMap.containsKey(kind)) trackMap[kind] = mux.addTrack(fmt)
            }
            ex0.release()
            // A first piece with neither video nor audio cannot be merged.
            if (trackMap.isEmpty()) {
                try { mux.release() } catch (ignore: Exception) {}
                return false
            }
            // The muxer has to start after every addTrack and before the first writeSampleData.
            mux.start()

            // One 8 MiB buffer is reused for every sample of every piece.
            val buf = ByteBuffer.allocate(8 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            var ptsBase = 0L
            for (f in files) {
                val ex = MediaExtractor().also { open = it }
                ex.setDataSource(f.path)
                // Maps source track indices to muxer tracks by kind. Source tracks of a kind the
                // first piece lacked are not selected.
                val srcToDst = HashMap<Int, Int>()
                for (i in 0 until ex.trackCount) {
                    val fmt = ex.getTrackFormat(i)
                    val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                    val kind = when {
                        mime.startsWith("video/") -> "v"
                        mime.startsWith("audio/") -> "a"
                        else -> null
                    } ?: continue
                    val dst = trackMap[kind] ?: continue
                    ex.selectTrack(i)
                    srcToDst[i] = dst
                }
                // Largest source timestamp seen in this piece, used to offset the next one.
                var lastPts = 0L
                while (true) {
                    val n = ex.readSampleData(buf, 0)
                    if (n < 0) break
                    val dst = srcToDst[ex.sampleTrackIndex]
                    if (dst != null) {
                        info.offset = 0
                        info.size = n
                        // Shifts every timestamp by the total length of the earlier pieces.
                        info.presentationTimeUs = ex.sampleTime + ptsBase
                        // Carries sync samples over as key frames, so the merged file stays
                        // seekable.
                        info.flags = if ((ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
                            MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                        mux.writeSampleData(dst, buf, info)
                        if (ex.sampleTime > lastPts) lastPts = ex.sampleTime
                    }
                    ex.advance()
                }
                ex.release()
                // Example: a piece whose last sample is at 59,980,000 µs moves the next piece's
                // timestamps up by 60,013,333 µs.
                ptsBase += lastPts + 33_333 // ~einen Frame nach dem letzten Stück
            }
            mux.stop()
            try { mux.release() } catch (ignore: Exception) {}
            return true
        } catch (e: Exception) {
            Diag.log(this, "Dashcam: Zusammenfügen nicht möglich – " +
                ((e.message ?: e.javaClass.simpleName).take(60)))
            try { open?.release() } catch (ignore: Exception) {}
            try { mux?.release() } catch (ignore: Exception) {}
            return false
        } catch (t: Throwable) {
            try { open?.release() } catch (ignore: Exception) {}
            try { mux?.release() } catch (ignore: Exception) {}
            throw t
        }
    }

    /**
     * Copies src into shared Movies storage under the given name and records the clip in CamPrefs.
     * It returns false when the media store gives no URI or no output stream.
     */
    private fun publish(ctx: Context, src: File, name: String, kind: String, group: String): Boolean {
        val uri: Uri
        if (Build.VERSION.SDK_INT >= 29) {
            val cv = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/ElteZo Drive")
                // Marked pending while copying, so the gallery does not show a half-written video.
                // Pending is cleared after the copy.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            uri = ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv) ?: return false
            ctx.contentResolver.openOutputStream(uri)?.use { out ->
                src.inputStream().use { inp -> inp.copyTo(out) }
            } ?: return false
            ctx.contentResolver.update(uri, ContentValues().apply {
                put(MediaStore.Video.Media.IS_PENDING, 0)
            }, null, null)
        } else {
            // Before API 29 the file goes into the app's own external Movies folder and is shared
            // through a FileProvider URI.
            val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "ElteZo Drive")
                .apply { mkdirs() }
            val out = File(dir, name)
            src.copyTo(out, overwrite = true)
            uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", out)
        }
        // The stored entry keeps the save name as its group, so the pieces of an unmerged save can
        // be linked.
        CamPrefs(ctx).addClip(name, uri.toString(), src.length(), kind, group)
        return true
    }

    // ---- Zeit- und Datumseinblendung ---------------------------------------

    private fun drawOverlay(frame: Frame): Boolean {
        // Clears the whole canvas each frame, so text from the previous frame does not remain.
        val canvas = frame.overlayCanvas
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        val w = frame.size.width.toFloat()
        val h = frame.size.height.toFloat()

        // Drehung des Puffers gegenüber dem Sensor bestimmen, damit die Zeile
        // immer aufrecht steht; die Aufnahme selbst ist davon unberührt.
        val f = floatArrayOf(0f, 0f, 1f, 0f)
        frame.sensorToBufferTransform.mapPoints(f)
        val bufferRot0 = (Math.toDegrees(atan2((f[3] - f[1]).toDouble(), (f[2] - f[0]).toDouble())) / 90.0)
            .roundToInt() * 90
        // Example: sensorRot 90 and a buffer rotation of 0 give 90. Sensor 0 and buffer 90 give
        // (−90 % 360 + 360) % 360 = 270.
        val rot = ((sensorRot - bufferRot0) % 360 + 360) % 360
        canvas.save()
        when (rot) {
            // Each case moves the origin to the corner that is top-left in the rotated view, then
            // turns the canvas.
            90 -> { canvas.translate(0f, h); canvas.rotate(-90f) }
            180 -> { canvas.translate(w, h); canvas.rotate(180f) }
            270 -> { canvas.translate(w, 0f); canvas.rotate(90f) }
        }
        // In a quarter-turned view, width and height swap.
        val pw = if (rot == 90 || rot == 270) h else w   // Breite in gedrehter Sicht
        val ph = if (rot == 90 || rot == 270) w else h

        val now = System.currentTimeMillis()
        // Speed counts only if the last GPS fix is less than 6 s old. Otherwise "--" is shown.
        val speed = if (speedKmh >= 0 && now - speedAt < 6000) "$speedKmh km/h" else "-- km/h"
        val date = fmtTime.format(Date(now))

        // 4.2 % of the shorter side, at least 14 px. Example: 1920×1080 gives about 45 px text, 27
        // px padding and a 63 px line.
        txt.textSize = (minOf(pw, ph) * 0.042f).coerceAtLeast(14f)
        val pad = txt.textSize * 0.6f
        val lineH = txt.textSize * 1.4f
        val speedW = txt.measureText(speed)
        val dateW = txt.measureText(date)
        val kenn = if (info.isEmpty()) 0f else txt.measureText(info)
        // Nebeneinander, solange es passt – sonst kommt der Text allein in eine
        // zweite Zeile.
        val inMiddle = info.isEmpty() || maxOf(speedW, dateW) * 2 + kenn + 4 * pad <= pw
        val rows = if (inMiddle) 1 else 2
        // The bar is one or two lines tall, plus a small padding, and sits on the bottom edge.
        val barH = rows * lineH + pad * 0.6f

        canvas.drawRect(0f, ph - barH, pw, ph, bar)
        // Subtracting half of descent plus ascent centres the glyphs vertically in the first line.
        val textY = ph - barH + pad * 0.3f + lineH / 2 - (txt.descent() + txt.ascent()) / 2
        txt.textAlign = Paint.Align.LEFT
        canvas.drawText(speed, pad, textY, txt)
        txt.textAlign = Paint.Align.RIGHT
        canvas.drawText(date, pw - pad, textY, txt)
        if (info.isNotEmpty()) {
            if (inMiddle) {
                txt.textAlign = Paint.Align.CENTER
                canvas.drawText(info, pw / 2, textY, txt)
            } else {
                // Zweite Zeile, bei Bedarf gekürzt
                val fit = TextUtils.ellipsize(
                    info, txt, pw - 2 * pad, TextUtils.TruncateAt.END).toString()
                txt.textAlign = Paint.Align.LEFT
                canvas.drawText(fit, pad, textY + lineH, txt)
            }
        }
        canvas.restore()
        return true
    }

    // ---- Sensoren / GPS -----------------------------------------------------

    private fun startSensors() {
        // GPS updates come every second with no distance filter, on the main looper, only with
        // fine location granted.
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                getSystemService(LocationManager::class.java)
                    ?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this,
                        Looper.getMainLooper())
            } catch (ignore: Exception) {}
        }
        val s = getSystemService(SensorManager::class.java) ?: return
        sm = s
        // Linear Acceleration hat die Schwerkraft schon abgezogen; beim
        // Beschleunigungssensor zieht onSensorChanged sie selbst ab.
        val sensor = s.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            ?: s.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensor?.let { s.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    private fun stopSensors() {
        try { getSystemService(LocationManager::class.java)?.removeUpdates(this) } catch (ignore: Exception) {}
        try { sm?.unregisterListener(this) } catch (ignore: Exception) {}
        sm = null
    }

    override fun onLocationChanged(loc: Location) {
        if (loc.hasSpeed()) {
            // m/s × 3.6 gives km/h. Example: 13.9 m/s becomes 50 km/h.
            speedKmh = (loc.speed * 3.6f).roundToInt()
            speedAt = System.currentTimeMillis()
        }
    }
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    private var hitPrev = 0L
    private val grav = FloatArray(3)
    override fun onSensorChanged(e: SensorEvent) {
        var x = e.values[0]; var y = e.values[1]; var z = e.values[2]
        if (e.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // Low-pass gravity estimate: each reading moves it 10 % towards the raw value. It is
            // subtracted to leave only the motion.
            for (i in 0..2) grav[i] = 0.9f * grav[i] + 0.1f * e.values[i]
            x -= grav[0]; y -= grav[1]; z -= grav[2]
        }
        // Magnitude in standard gravities. Example: a 29.4 m/s² jolt is 3.0 g.
        val g = sqrt(x * x + y * y + z * z) / 9.80665f
        val now = System.currentTimeMillis()
        // The checks come after the gravity update, so the estimate stays current even while
        // nothing is recorded.
        if (!recording) return
        if (!cp.impact) return
        // Nicht kurz nach dem Start und nicht kurz nach dem letzten Stoß auslösen
        if (now - startedAt < 10_000 || now - lastImpact < POST_MS) return
        // A single reading of at least 3 g triggers. So do two readings of at least 2.2 g less
        // than 80 ms apart, for example 2.5 g then 2.4 g 40 ms later.
        var hit = g >= 3.0f
        // Zwei Stöße über 2,2 g kurz nacheinander zählen auch
        if (g >= 2.2f && now - hitPrev < 80) hit = true
        if (g >= 2.2f) hitPrev = now
        if (hit) {
            lastImpact = now
            // lastImpact is set even if save merges into an existing event. The UI event and the
            // system hint are sent only when save returned a name.
            val name = save("impact")
            if (name.isNotEmpty()) {
                MainActivity.event("cam-impact",
                    JSONObject().put("name", name).put("g", (g * 10).roundToInt() / 10.0)
                        .put("ts", now).toString())
                if (!MainActivity.isLive()) Notif.hint(this, "💥 Erschütterung erkannt",
                    "Das Video davor und danach wird gesichert (Galerie: Movies/ElteZo Drive).",
                    4007, null, 120_000)
            }
        }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Restores the chosen quality after 10 minutes of continuous LIGHT-or-lower status, rebinding
     * at the next piece boundary. hot clears even when the quality is already at the setting.
     */
    private fun checkCool() {
        if (!hot || coolSince == 0L) return
        if (System.currentTimeMillis() - coolSince >= 10 * 60_000) {
            hot = false
            if (qualityLevel < cp.quality) {
                qualityLevel = cp.quality
                rebindPending = true
                rec?.stop()
                if (MainActivity.isLive()) MainActivity.event("cam-note",
                    JSONObject().put("title", "🌡 Wieder kühl")
                        .put("text", "Volle Bildqualität.").put("ts", System.currentTimeMillis())
                        .put("live", true).toString())
            }
        }
    }

    private fun vibrate(pattern: LongArray) {
        try {
            val v = getSystemService(Vibrator::class.java) ?: return
            // Plays the off/on pattern once; −1 means no repeat.
            v.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } catch (ignore: Exception) {}
    }

    // ---- Benachrichtigung ---------------------------------------------------

    private fun buildNotif(): Notification {
        // Free space in GiB, shown with one decimal.
        val free = loopDir(this).usableSpace / (1024.0 * 1024 * 1024)
        // Running but not yet recording counts as starting, which covers the 700 ms bind delay and
        // rebinds.
        val head = if (!recording && running) "📷 Dashcam startet …" else "📷 Dashcam läuft"
        val lines = buildList {
            // Before the first binding, the label comes from the quality level.
            add("Loop ${qualityNow.ifEmpty { listOf("720p", "1080p", "4K")[qualityLevel] }}")
            if (pendingSaves > 0) add("💾 wird gesichert")
            else if (savedSession > 0) add("💾 $savedSession gesichert")
            add(String.format(Locale.GERMANY, "%.1f GB frei", free))
            if (hot) add("warm – Qualität gesenkt")
        }
        // Separate request codes 51 and 52 keep the save and stop intents apart, and both are
        // immutable.
        val save = PendingIntent.getService(this, 51,
            Intent(this, DashcamService::class.java).setAction(A_SAVE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = PendingIntent.getService(this, 52,
            Intent(this, DashcamService::class.java).setAction(A_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this, Notif.CH_CAM)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(head)
            .setContentText(lines.joinToString(" · "))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(Notif.open(this, null, 50))
            .addAction(Notification.Action.Builder(null, "💾 Sichern", save).build())
            .addAction(Notification.Action.Builder(null, "■ Stoppen", stop).build())
            .build()
    }

    /**
     * Skips updates less than 9 s after the last one unless forced, and does nothing once the
     * service has stopped running.
     */
    private fun updateNotif(force: Boolean = false) {
        if (!running) return
        val now = System.currentTimeMillis()
        if (!force && now - lastNotif < 9_000) return
        lastNotif = now
        try {
            getSystemService(NotificationManager::class.java)?.notify(ID_NOTIF, buildNotif())
        } catch (ignore: Exception) {}
    }
}
