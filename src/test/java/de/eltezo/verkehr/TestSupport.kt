package de.eltezo.verkehr

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystem
import java.time.Duration

val app: Application get() = RuntimeEnvironment.getApplication()

/** The app's clock (app classes run on Robolectric's clock, see robolectric.properties). */
fun now(): Long = ShadowSystem.currentTimeMillis()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets time pass on the main looper, running what falls due, and hands on started services. */
fun pass(d: Duration) { shadowOf(Looper.getMainLooper()).idleFor(d); Services.run() }

/** Waits (about 15 s of real time) for work on other threads, running the main looper meanwhile. */
fun waitFor(what: String, cond: () -> Boolean) {
    var left = 750   // the app's clock stands still here: count sleeps instead
    while (!cond()) {
        idle(); Services.run()
        check(--left > 0) { "timed out: $what" }
        Thread.sleep(20)
    }
}

fun notifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

/** Starts what the app started through Context, one instance per service class as Android does. */
object Services {
    private val live = HashMap<Class<*>, ServiceController<out Service>>()
    private var startId = 0

    @Suppress("UNCHECKED_CAST")
    fun run() {
        while (true) {
            val stopped = shadowOf(app).nextStoppedService ?: break
            live.remove(Class.forName(stopped.component!!.className))?.destroy()
        }
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(i.component!!.className) as Class<Service>
            val c = live.getOrPut(cls) { Robolectric.buildService(cls, i).create() }
            c.withIntent(i).startCommand(0, ++startId)
            if (shadowOf(c.get()).isStoppedBySelf) live.remove(cls)?.destroy()
        }
    }

    /** Between tests of one class: ends the services and the state they keep process-wide. */
    fun reset() {
        live.values.forEach { it.destroy() }; live.clear()
        pages.forEach { it.pause().stop().destroy() }; pages.clear()
        TripService.state = TripService.IDLE; TripService.tripId = null; TripService.lastFix = null
        TripService.stillSince = 0; TripService.stopSince = 0; TripService.stopKind = ""; TripService.stopPopped = false
        TripService.contSince = 0; TripService.contJoined = false
        Ahead.reset()
        // FileProvider keeps the roots (data folders) it met, and each test has new ones
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Ahead's throttle holds a time of the previous test's clock
        Ahead::class.java.getDeclaredField("lastCalc").apply { isAccessible = true }.setLong(null, 0L)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> get(cls: Class<T>): T? = live[cls]?.get() as T?
}

/** Creates the manifest's content providers, as Android does when the app's process starts. */
@Suppress("UNCHECKED_CAST")
fun startProviders() {
    val info = app.packageManager.getPackageInfo(app.packageName,
        PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
    for (p in info.providers!!.sortedByDescending { it.initOrder })
        Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
}

/** Location permission and GPS on, as the user gave them. */
fun grantGps() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
}

/** A GPS fix as the location service delivers it, heading north unless told otherwise. */
fun gpsFix(lat: Double, lon: Double, kmh: Float, acc: Float = 5f, bearing: Float = 0f) {
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = acc; speed = kmh / 3.6f; this.bearing = bearing; time = now()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    idle()
}

/** Metres northwards in degrees of latitude. */
fun north(m: Double) = m / 111_195.0

/**
 * Drives north on the A9 of the stand-in's example data at 100 km/h, a fix every 10 s, then waits
 * for done(). Returns the latitude reached.
 */
fun driveOnA9(done: () -> Boolean): Double {
    waitFor("junction catalogue") { RoadData.roads != null }
    var lat = 48.33
    repeat(4) { pass(Duration.ofSeconds(10)); lat += north(278.0); gpsFix(lat, 11.6, 100f) }
    waitFor("on the A9") { done() }
    return lat
}

/** The traffic API stand-in (stubs/traffic) on a free port; the app is pointed at it. */
class TrafficStub(data: String = "stubs/traffic/example.json") : AutoCloseable {
    private val proc = ProcessBuilder("python3", "stubs/traffic/server.py", data, "0").start()
    val url: String = proc.inputStream.bufferedReader().readLine()
        ?: error(proc.errorStream.bufferedReader().readText())
    init { System.setProperty("traffic.api", url) }
    override fun close() { proc.destroy(); System.clearProperty("traffic.api") }
}

private val pages = ArrayList<ActivityController<MainActivity>>()

/** MainActivity started and showing its own page, and the bridge that page calls. */
fun openPage(): Pair<MainActivity, Bridge> {
    val act = Robolectric.buildActivity(MainActivity::class.java).setup().also { pages += it }.get()
    val web = shadowOf(act.web)
    web.webViewClient.onPageStarted(act.web, HOME_URL, null)
    return act to web.getJavascriptInterface("MlAndroid") as Bridge
}
