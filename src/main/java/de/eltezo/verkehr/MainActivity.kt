/*
 * Hosts the app's own HTTPS site in a full-screen WebView and links it to the device: permissions,
 * file and camera picking, sharing, outside links, a backup-folder picker and a floating dashcam
 * preview. The page reaches native code through the object registered as MlAndroid. Native code
 * answers through the companion's event, js and pushFix functions, which find the current activity
 * through a weak reference and run JavaScript on the UI thread. Work that waits on a system dialog
 * is parked in fields (geoPending, mediaPending, fileCb/fileParams, cameraUri) and finished in
 * onRequestPermissionsResult or onActivityResult. The live and ref pair, set in onResume and
 * onPause, tells other components whether the screen is showing.
 */
package de.eltezo.verkehr

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.File
import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * A plain Activity: permission and activity results come through the framework callbacks below,
 * using the request codes in the companion.
 */
class MainActivity : Activity() {

  /**
   * Not private, because the companion functions reach it through the weak reference to run
   * JavaScript.
   */
  lateinit var web: WebView
  private lateinit var root: FrameLayout
  @Volatile var trusted = false

  /**
   * Pending <input type=file> request; it must be answered exactly once, with results or null.
   */
  private var fileCb: ValueCallback<Array<Uri>>? = null
  private var fileParams: WebChromeClient.FileChooserParams? = null
  private var cameraUri: Uri? = null
  /**
   * Geolocation prompt held while the location permission dialog is open; answered under RC_LOC.
   */
  private var geoPending: Pair<String, GeolocationPermissions.Callback>? = null
  /**
   * Page media request held while the camera or mic dialog is open; answered under RC_MEDIA.
   */
  private var mediaPending: PermissionRequest? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Set here and again in onResume, so the companion always points at the newest instance.
    ref = WeakReference(this)
    Notif.channels(this) // Kanäle stehen, bevor irgendwas benachrichtigt
    if (Prefs(this).fcmToken.isEmpty()) PushService.refreshToken(this) // noch kein Token: jetzt anfordern

    // Edge-to-edge, aber definierte Fallback-Flächen statt WebView-Blitz
    WindowCompat.setDecorFitsSystemWindows(window, false)
    // Root and WebView share the dark colour, so no white area shows before the first paint.
    root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#0B1015")) }
    web = WebView(this).apply { setBackgroundColor(Color.parseColor("#0B1015")) }
    root.addView(web, FrameLayout.LayoutParams(-1, -1))
    setContentView(root)

    // Statusbar/Gestenleiste/Tastatur/Notch respektieren (Content rutscht nicht drunter)
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, ins ->
      val b = ins.getInsets(WindowInsetsCompat.Type.systemBars() or
          WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.displayCutout())
      // Padding the root shrinks the WebView inside it, so page content stays clear of bars,
      // keyboard and cutout.
      v.setPadding(b.left, b.top, b.right, b.bottom)
      // Consumed here, so children do not apply the same insets a second time.
      WindowInsetsCompat.CONSUMED
    }
    // false on both means light icons on the dark background.
    WindowInsetsControllerCompat(window, root).apply {
      isAppearanceLightStatusBars = false; isAppearanceLightNavigationBars = false
    }

    web.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      databaseEnabled = true
      setGeolocationEnabled(true)
      mediaPlaybackRequiresUserGesture = false
      // The WebView cannot read file: or content: URLs.
      allowFileAccess = false
      allowContentAccess = false
      setSupportMultipleWindows(false)
      // Appends an app marker with the version name to the default user agent.
      userAgentString = "$userAgentString DemoApp/${BuildConfig.VERSION_NAME}"
    }
    // Third-Party-Cookies aus
    CookieManager.getInstance().apply {
      setAcceptCookie(true)
      setAcceptThirdPartyCookies(web, false)
    }
    WebView.setWebContentsDebuggingEnabled(false)

    // Page scripts call this object as window.MlAndroid.
    web.addJavascriptInterface(Bridge(this), "MlAndroid")

    // A missing or unreadable shim becomes an empty string, and then neither injection path runs.
    val shim = try {
      assets.open("shim.js").bufferedReader(Charsets.UTF_8).readText()
    } catch (e: Exception) { "" }
    // Shim möglichst vor dem ersten Seitenskript einspielen; sonst erst nach dem Laden der Seite.
    val early = shim.isNotEmpty() && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    if (early) {
      // The allowed-origin set limits the shim to frames whose origin is BASE_URL.
      WebViewCompat.addDocumentStartJavaScript(web, shim, setOf(BASE_URL))
    }

    web.webViewClient = object : WebViewClient() {
      // Own URLs load in the WebView (false). Any other URL is kept out of it: main-frame
      // navigations go to openExternal, and foreign sub-frame navigations are dropped.
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val u = request.url
        if (isOwn(u)) return false
        if (request.isForMainFrame) openExternal(u.toString())
        return true
      }
      override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // Recomputed at every page start, so leaving the own host clears the flag before that
        // page's scripts run.
        trusted = isOwn(url?.let { Uri.parse(it) })
      }
      override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        // Also covers in-page history changes, which do not start a new page load.
        trusted = isOwn(url?.let { Uri.parse(it) })
      }
      override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only a failed main-frame load of the own site swaps in the offline page; sub-resource or
        // foreign errors are ignored.
        if (request.isForMainFrame && isOwn(request.url)) showOffline()
      }
      override fun onPageFinished(view: WebView, url: String?) {
        // Fallback: Shim nachträglich einspielen
        if (!early && shim.isNotEmpty()) view.evaluateJavascript(shim, null)
      }
    }

    web.webChromeClient = object : WebChromeClient() {
      override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        if (has(Manifest.permission.ACCESS_FINE_LOCATION) || has(Manifest.permission.ACCESS_COARSE_LOCATION)) {
          // Either location permission is enough. retain=false leaves the grant unremembered, so
          // each later prompt asks again.
          callback.invoke(origin, true, false)
        } else {
          // A newer prompt replaces any stored one.
          geoPending = origin to callback
          requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), RC_LOC)
        }
      }
      override fun onPermissionRequest(request: PermissionRequest) {
        // Handled on the UI thread, where mediaPending and requestPermissions are used.
        runOnUiThread {
          // Example: video and audio requested with only the camera granted gives needed =
          // [RECORD_AUDIO]. Resources with no Android permission add nothing, so they alone are
          // granted at once.
          val needed = request.resources.mediaPerms().filterNot { has(it) }
          if (needed.isEmpty()) request.grant(request.resources)
          else { mediaPending = request; requestPermissions(needed.toTypedArray(), RC_MEDIA) }
        }
      }
      override fun onShowFileChooser(
        view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
      ): Boolean {
        // Closes any earlier chooser request with null before replacing it, so no callback is left
        // waiting.
        fileCb?.onReceiveValue(null)
        fileCb = callback
        fileParams = params
        val wantsImage = params.acceptTypes.any { it.startsWith("image") }
        // A capture request for images without camera permission asks for it first. RC_CAM_FILE
        // then opens the chooser whatever the answer.
        if (params.isCaptureEnabled && wantsImage && !has(Manifest.permission.CAMERA)) {
          requestPermissions(arrayOf(Manifest.permission.CAMERA), RC_CAM_FILE)
        } else {
          openChooser()
        }
        // true means this activity now owns the callback and must answer it.
        return true
      }
    }

    // Downloads extern öffnen
    web.setDownloadListener { url, _, _, _, _ ->
      if (url.startsWith("http")) openExternal(url)
    }

    // Start-URL aus dem Intent, sonst die Startseite
    web.loadUrl(urlFrom(intent) ?: HOME_URL)
  }

  /** Offline-Seite zeigen und bei Rückkehr des Netzes selbst neu laden. */
  private var netCb: ConnectivityManager.NetworkCallback? = null
  /**
   * Loads the offline page without a base URL and then waits for a network change to reload the
   * home page.
   */
  private fun showOffline() {
    web.loadDataWithBaseURL(null, """<!DOCTYPE html><html lang="de"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0b1015;color:#fff;font-family:sans-serif;text-align:center;padding:24px;box-sizing:border-box}
            .i{font-size:3.5rem}h1{font-size:1.3rem;margin:14px 0 8px}p{color:#9aa4b2;line-height:1.5;margin:0 0 22px}</style></head>
            <body><div><div class="i">📡</div><h1>Keine Verbindung</h1><p>Sobald du wieder Netz hast, geht es hier von selbst weiter.<br>Laufende Fahrten zeichnet die App trotzdem auf.</p></div></body></html>""",
      "text/html", "utf-8", null)
    // Netz zurück → selbsttätig neu laden
    if (netCb != null) return
    // Without a ConnectivityManager there is no automatic reload.
    val cm = getSystemService(ConnectivityManager::class.java) ?: return
    // The network that is already there when the page failed does not count as its return.
    val failedOn = cm.activeNetwork
    val cb = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        // Skips the network that was active when the load failed.
        if (network == failedOn) return
        runOnUiThread {
          // One-shot: the callback removes itself and clears netCb, so a later failure can
          // register a fresh one.
          try { cm.unregisterNetworkCallback(this) } catch (_: Exception) {}
          netCb = null
          // Reloads the home page, not the URL that failed.
          web.loadUrl(HOME_URL)
        }
      }
    }
    // Set before registering, so the guard above stops a second showOffline from adding a
    // duplicate callback.
    netCb = cb
    // registerDefaultNetworkCallback calls onAvailable right away if a default network already
    // exists; that call is skipped above, so an error while online waits for another network.
    try { cm.registerDefaultNetworkCallback(cb) } catch (_: Exception) { netCb = null }
  }

  /**
   * Runtime permission check for one Manifest permission string.
   */
  private fun has(p: String) =
    ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

  /**
   * Maps WebView capture resources to Android permissions. Example: [AUDIO_CAPTURE] gives
   * [RECORD_AUDIO]; any other resource gives an empty list.
   */
  private fun Array<String>.mediaPerms(): List<String> = buildList {
    if (contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) add(Manifest.permission.CAMERA)
    if (contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) add(Manifest.permission.RECORD_AUDIO)
  }

  /** URL aus dem Intent (Extra "url" oder Daten), nur wenn sie zur eigenen Seite gehört. */
  private fun urlFrom(i: Intent?): String? {
    // The "url" extra wins over the intent data. A non-own extra returns null without looking at
    // the data.
    if (i == null) return null
    i.getStringExtra("url")?.let {
      // relative Pfade um den eigenen Ursprung ergänzen
      val full = if (it.startsWith("/") && !it.startsWith("//")) BASE_URL + it else it
      return if (isOwn(Uri.parse(full))) full else null
    }
    // Data URIs must pass isOwn as well.
    val d = i.data ?: return null
    return if (isOwn(d)) d.toString() else null
  }
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Updates getIntent to the latest intent. A non-own URL leaves the current page where it is.
    setIntent(intent)
    urlFrom(intent)?.let { web.loadUrl(it) }
  }

  // Zeitpunkt des letzten Pausierens
  private var pausedAt = 0L
  /**
   * Order: mark the screen live, stop the service started in onStop, resume the WebView, rebind
   * the preview, then restore a trip and notify the page.
   */
  override fun onResume() {
    super.onResume()
    ref = WeakReference(this)
    live = true
    // UnterwegsService runs only between onStop and the next onResume.
    UnterwegsService.stop(this)
    web.onResume()
    // Vorschau neu anbinden, sobald der Dienst eine neue liefert
    DashcamService.onPreview = {
      runOnUiThread {
        // Clearing camAttached makes attachCam bind the new Preview, even though the identity
        // check would otherwise skip it.
        camAttached = null
        if (camShown) attachCam()
      }
    }
    // Liegengebliebene Benachrichtigungen abräumen
    try {
      val nm = getSystemService(NotificationManager::class.java)
      // Cancels a fixed set of notification ids. A missing NotificationManager is skipped.
      listOf(4005, 4006, 4007, 4008).forEach { nm?.cancel(it) }
    } catch (_: Exception) {}
    if (camShown) {
      attachCam()
      // The tick reposts itself, so removing first keeps a second loop from starting.
      ui.removeCallbacks(badgeTick); ui.post(badgeTick) // Anzeige wieder lebendig
    }
    
    // A trip still in TripStore while TripService is idle is handed back to the service.
    if (TripService.state == TripService.IDLE && TripStore(this).active() != null) {
      TripService.send(this, "restore") // ruhende Fahrt aus dem Store wiederherstellen
    }
    
    // Lange weg und keine Fahrt: Seite neu laden, sonst der Seite die Abwesenheit melden
    val away = if (pausedAt > 0) System.currentTimeMillis() - pausedAt else 0L
    pausedAt = 0L
    if (away > 2 * 3_600_000L && TripService.state == TripService.IDLE) {
      web.reload()
    } else {
      event("resume", "{\"away\":$away}")
    }
  }
  /**
   * live goes false first, which stops pushFix and badgeTick. onPreview is cleared so the service
   * cannot rebind the preview while paused.
   */
  override fun onPause() {
    live = false
    detachCam()
    DashcamService.onPreview = null
    pausedAt = System.currentTimeMillis()
    web.onPause()
    super.onPause()
  }
  override fun onStop() {
    // Started whenever the screen is no longer visible; onResume stops it.
    UnterwegsService.start(this)
    super.onStop()
  }
  override fun onDestroy() {
    // Drops a pending offline-reload callback, so it cannot fire on a destroyed activity.
    netCb?.let {
      try { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) } catch (_: Exception) {}
    }
    netCb = null
    if (ref?.get() === this) ref = null // nur den eigenen Verweis lösen – die nachfolgende Aktivität bleibt
    super.onDestroy()
  }

  /** Live-Vorschau der Dashcam über der Seite. */
  private var camBox: FrameLayout? = null
  /**
   * PreviewView inside camBox; attachCam needs it.
   */
  private var camView: PreviewView? = null
  /**
   * The Preview currently fed our surface, compared by identity.
   */
  private var camAttached: Preview? = null
  private var camBadge: TextView? = null
  /**
   * Whether the page currently wants the overlay visible.
   */
  private var camShown = false

  /**
   * Main-thread handler that drives the once-a-second badge refresh.
   */
  private val ui = Handler(Looper.getMainLooper())
  private val badgeTick = object : Runnable {
    override fun run() {
      val b = camBadge ?: return
      // Returning here without reposting ends the loop; onResume or camPreview restarts it.
      if (!camShown || !live) return
      // Text aus dem Dienstzustand
      val t = when {
        !DashcamService.running -> ""
        DashcamService.pendingSaves > 0 -> "💾 wird gesichert …"
        DashcamService.recording -> {
          // Example: 3725 s gives h=1, m=2 and "● REC 1:02:05"; 65 s gives "● REC 1:05".
          val s = ((System.currentTimeMillis() - DashcamService.since) / 1000).coerceAtLeast(0)
          val h = s / 3600; val m = s / 60 % 60
          val zeit = if (h > 0) "$h:${String.format("%02d", m)}" else "$m"
          "● REC $zeit:${String.format("%02d", s % 60)}"
        }
        else -> "Kamera startet …"
      }
      // Only the dot, character 0, is coloured red.
      b.text = if (t.startsWith("●")) SpannableString(t).apply {
        setSpan(ForegroundColorSpan(Color.rgb(0xFF, 0x3B, 0x3B)), 0, 1,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      } else t
      // An empty text (service not running) hides the badge.
      b.visibility = if (t.isEmpty()) View.GONE else View.VISIBLE
      ui.postDelayed(this, 1000)
    }
  }

  private fun buildCamBox(): FrameLayout {
    // Corner radius of 14 dp in pixels; also the base for the badge padding.
    val r = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, resources.displayMetrics)
    val box = FrameLayout(this).apply {
      // Clips the preview to the rounded outline.
      clipToOutline = true
      outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(v: View, o: Outline) {
          o.setRoundRect(0, 0, v.width, v.height, r)
        }
      }
      setBackgroundColor(Color.BLACK)
    }
    val v = PreviewView(this).apply {
      // COMPATIBLE uses a TextureView, which follows the parent's clipping and overlays.
      implementationMode = PreviewView.ImplementationMode.COMPATIBLE
      scaleType = PreviewView.ScaleType.FILL_CENTER
    }
    box.addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    // Statusanzeige oben links
    val pad = (0.5f * r).toInt()
    val badge = TextView(this).apply {
      setTextColor(Color.WHITE); textSize = 12f
      typeface = Typeface.DEFAULT_BOLD
      setPadding(pad * 2, pad, pad * 2, pad)
      background = GradientDrawable().apply {
        cornerRadius = r; setColor(Color.argb(150, 0, 0, 0))
      }
    }
    box.addView(badge, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
      android.view.Gravity.TOP or android.view.Gravity.START).apply { setMargins(pad * 2, pad * 2, 0, 0) })
    // Greift nichts ab — Berührungen gehen an die Seite
    box.isClickable = false; v.isClickable = false; badge.isClickable = false
    // Added after the WebView, so it draws above it. It starts 1×1 and invisible; camPreview sets
    // the real bounds.
    root.addView(box, FrameLayout.LayoutParams(1, 1, android.view.Gravity.TOP or android.view.Gravity.START))
    box.visibility = View.INVISIBLE
    camBox = box; camView = v; camBadge = badge
    return box
  }

  private fun attachCam() {
    // Needs both a Preview from the service and the built view; otherwise nothing happens until a
    // later call.
    val pr = DashcamService.preview ?: return
    val v = camView ?: return
    // Skips rebinding when this Preview is already attached.
    if (camAttached === pr) return
    try {
      pr.setSurfaceProvider(v.surfaceProvider)
      // Only marked after success, so a failed bind is retried on the next call.
      camAttached = pr
    } catch (e: Exception) {}
  }

  private fun detachCam() {
    // Nur die Vorschau-Anbindung lösen
    try {
      // Removing the surface provider detaches only the preview output.
      camAttached?.setSurfaceProvider(null)
    } catch (_: Exception) {}
    camAttached = null
  }

  fun camPreview(x: Int, y: Int, w: Int, h: Int) {
    // Width or height of 0 means hide. A stopped service also hides the overlay.
    val on = w > 0 && h > 0 && DashcamService.running
    if (!on) {
      if (camShown) {
        camShown = false; camBox?.visibility = View.INVISIBLE
      }
      // Anbindung nur lösen, wenn der Dienst ganz aus ist
      if (!DashcamService.running) detachCam()
      return
    }
    // The overlay is built lazily on the first visible request.
    val box = camBox ?: buildCamBox()
    val lp = box.layoutParams as FrameLayout.LayoutParams
    // Nur bei tatsächlicher Änderung neu layouten
    if (lp.leftMargin != x || lp.topMargin != y || lp.width != w || lp.height != h) {
      lp.leftMargin = x; lp.topMargin = y; lp.width = w; lp.height = h
      box.layoutParams = lp
    }
    box.visibility = View.VISIBLE
    if (!camShown) {
      camShown = true
      // The badge loop starts only on the change from hidden to shown.
      ui.removeCallbacks(badgeTick); ui.post(badgeTick) // Anzeige erst bei sichtbarer Vorschau laufen lassen
    }
    // attachCam does nothing if this Preview is already bound.
    attachCam() // bindet nur bei neuem Preview neu an
  }

  /** Bildschirm wach halten oder wieder freigeben. */
  fun keepScreenOn(on: Boolean) {
    if (on) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  /** Dateien und/oder Text über die Systemauswahl teilen. */
  fun startShare(uris: ArrayList<Uri>, mime: String, title: String, text: String) {
    // The action depends on the URI count: 2 or more give SEND_MULTIPLE, 1 gives SEND with a
    // stream, 0 gives SEND with text only.
    val intent = when {
      uris.size > 1 -> Intent(Intent.ACTION_SEND_MULTIPLE)
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
      uris.size == 1 -> Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
      else -> Intent(Intent.ACTION_SEND)
    }.apply {
      // With no files the mime argument is ignored in favour of text/plain.
      type = if (uris.isEmpty()) "text/plain" else mime
      if (text.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, text)
      if (title.isNotEmpty()) putExtra(Intent.EXTRA_SUBJECT, title)
      // Lets the receiving app read the shared content URIs.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // An empty title gives the chooser no title.
    startQuietly(Intent.createChooser(intent, title.ifEmpty { null }))
  }

  fun openExternal(url: String) {
    // Nur unbedenkliche Schemata weggeben — javascript:/file: bleiben außen vor (abgelehnt)
    if (!external(Uri.parse(url))) return
    try {
      val intent = when {
        // intent:-URIs ohne feste Komponente oder Selector
        url.startsWith("intent:") -> Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
          addCategory(Intent.CATEGORY_BROWSABLE)
          component = null; selector = null
        }
        // tel: opens the dialer with the number; it does not place the call.
        url.startsWith("tel:") -> Intent(Intent.ACTION_DIAL, Uri.parse(url))
        // Own-site URLs are pinned to a browser package other than this app, when one is found.
        isOwn(Uri.parse(url)) -> Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
          val pkg = browserPackage()
          if (pkg != null) setPackage(pkg)
        }
        else -> Intent(Intent.ACTION_VIEW, Uri.parse(url))
      }
      // Any failure, including no matching app, goes to the fallback below.
      startActivity(intent)
    } catch (e: Exception) {
      // Browser-Fallback aus der Intent-URI nehmen, sonst wirkt der Klick „tot“
      // The fallback passes the same scheme check as the link itself.
      val fb = Regex("S\\.browser_fallback_url=([^;]+)").find(url)?.groupValues?.get(1)?.let { Uri.parse(Uri.decode(it)) }
      if (fb != null && external(fb)) startQuietly(Intent(Intent.ACTION_VIEW, fb))
    }
  }

  /**
   * Scheme compared in lower case; a null scheme becomes "", which is not in the set.
   */
  private fun external(u: Uri) = (u.scheme?.lowercase() ?: "") in EXTERNAL_SCHEMES

  /**
   * Probes with a generic https VIEW intent to find which package handles web links.
   */
  private fun browserPackage(): String? = try {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")).addCategory(Intent.CATEGORY_BROWSABLE)
    // Standard-Browser ermitteln; landet die Auflösung bei uns selbst oder beim Auswahldialog,
    // den ersten anderen Browser nehmen.
    var pkg = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
      ?.activityInfo?.packageName
    if (pkg == null || pkg == packageName || pkg == "android") // android = Resolver-Dialog, kein Browser
      // Takes the first handler that is not this app.
      pkg = packageManager.queryIntentActivities(intent, 0)
        .map { it.activityInfo.packageName }.firstOrNull { it != packageName }
    pkg
  } catch (e: Exception) { null }

  /**
   * When the settings screen cannot be started, the app's own details page is opened instead.
   */
  private fun tryStart(i: Intent) { try { startActivity(i) } catch (e: Exception) { startQuietly(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) } }
  /**
   * A missing activity is ignored.
   */
  private fun startQuietly(i: Intent) { try { startActivity(i) } catch (e: Exception) {} }

  /** Auf Zuruf der Seite die passende Freigabe erfragen. */
  fun requestKind(kind: String) {
    // Unknown kinds do nothing. Version-gated kinds do nothing below their API level.
    when (kind) {
      "location" -> requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), RC_LOC)
      "background" -> if (Build.VERSION.SDK_INT >= 29) {
        // Background location needs foreground location first, so that is asked for when missing.
        if (!has(Manifest.permission.ACCESS_FINE_LOCATION)) requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), RC_LOC)
        else requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), RC_BG)
      }
      "camera" -> requestPermissions(
        if (CamPrefs(this).audio && !has(Manifest.permission.RECORD_AUDIO))
          arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        else arrayOf(Manifest.permission.CAMERA), RC_CAM)
      "mic" -> requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), RC_MIC)
      "notifications" -> if (Build.VERSION.SDK_INT >= 33)
        // The notification permission exists only from API 33.
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), RC_NOTIF)
      "bluetooth" -> if (Build.VERSION.SDK_INT >= 31)
        requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), RC_BT)
      "exact" -> if (Build.VERSION.SDK_INT >= 31)
        tryStart(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
      "overlay" -> tryStart(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
      "battery" -> tryStart(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
      "appsettings" -> tryStart(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }
  }

  /**
   * Outcomes are re-checked with has() rather than read from grants.
   */
  override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, grants: IntArray) {
    super.onRequestPermissionsResult(code, perms, grants)
    when (code) {
      // RC_LOC is shared with requestKind, so a page-triggered location request also settles a
      // waiting geolocation prompt.
      RC_LOC -> geoPending?.let { (origin, cb) ->
        cb.invoke(origin, has(Manifest.permission.ACCESS_FINE_LOCATION) || has(Manifest.permission.ACCESS_COARSE_LOCATION), false)
        geoPending = null
      }
      // Grants each resource whose mapped permissions are all held. Resources without a mapping
      // are always kept.
      RC_MEDIA -> mediaPending?.let { req ->
        // nur zusagen, was wirklich da ist (Kamera verweigert, Mikro erlaubt → nur Mikro erteilen)
        val granted = req.resources.filter { res ->
          arrayOf(res).mediaPerms().all { has(it) }
        }
        // If nothing is left the request is denied, so the page's request does not hang.
        if (granted.isEmpty()) req.deny() else req.grant(granted.toTypedArray())
        mediaPending = null
      }
      // Opens the chooser whatever the camera answer; openChooser leaves out the camera option
      // when it is not granted.
      RC_CAM_FILE -> openChooser()
    }
    // Seite über das Ergebnis informieren
    event("perm", "{}")
  }

  // ── Dateiauswahl (<input type=file>) ───────────────────────

  private fun openChooser() {
    // Without stored params there is nothing to open.
    val params = fileParams ?: return
    // The WebView-built intent already follows the accept types.
    var intent = params.createIntent()
    if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

    // Kamera-Option anhängen, wenn Bilder gefragt sind und die Kamera erlaubt ist
    val wantsImage = params.acceptTypes.any { it.startsWith("image") }
    // Reset, so a stale photo URI cannot be returned for this request.
    cameraUri = null
    val cam = if (wantsImage && has(Manifest.permission.CAMERA)) try {
      // Photos go to cache/camera. The "$packageName.files" authority must match the FileProvider
      // declared for the app.
      val dir = File(cacheDir, "camera").apply { mkdirs() }
      val file = File(dir, "foto_${System.currentTimeMillis()}.jpg")
      val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
      cameraUri = uri
      Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    } catch (e: Exception) { null }
    else null

    // With capture requested the camera opens directly; otherwise it is offered beside the normal
    // picker.
    if (params.isCaptureEnabled && cam != null) {
      intent = cam
    } else if (cam != null) {
      intent = Intent.createChooser(intent, null)
        .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cam))
    }
    try {
      @Suppress("DEPRECATION")
      startActivityForResult(intent, RC_FILE)
    } catch (e: ActivityNotFoundException) {
      // No picker app: the callback is answered with null.
      fileCb?.onReceiveValue(null); fileCb = null
    }
  }

  /** Backup-Ordner frei wählen (SAF). */
  fun pickBackupFolder() {
    // Read, write and persistable grants on the tree let the chosen folder be used later.
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
    // Starts the picker at the folder already set, if there is one.
    AutoBackup.folderUri(this)?.let { try { intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, it) } catch (e: Exception) {} }
    // With no picker app the page still gets an autobackup event with picked=false.
    try { startActivityForResult(intent, RC_TREE) } catch (e: ActivityNotFoundException) {
      Toast.makeText(this, "Auf diesem Gerät gibt es keine Ordnerauswahl.", Toast.LENGTH_LONG).show()
      event("autobackup", AutoBackup.state(this).put("picked", false).toString())
    }
  }

  /**
   * Handles two request codes: RC_TREE for the backup folder and RC_FILE for the file chooser.
   */
  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == RC_TREE) {
      val uri = data?.data
      // picked is true only when the user chose a folder and AutoBackup.setFolder accepted it.
      val ok = resultCode == Activity.RESULT_OK && uri != null && AutoBackup.setFolder(this, uri)
      event("autobackup", AutoBackup.state(this).put("picked", ok).toString())
      return
    }
    if (requestCode != RC_FILE) return
    // Taken and cleared at once, so the callback is answered only once.
    val cb = fileCb ?: return
    fileCb = null
    // A cancel answers null.
    if (resultCode != Activity.RESULT_OK) { cb.onReceiveValue(null); return }
    // Precedence: clipData (several items), then single data, then the prepared camera URI, since
    // camera capture may return no data.
    val results: Array<Uri>? = when {
      data?.clipData != null -> data.clipData!!.let { c ->
        Array(c.itemCount) { i -> c.getItemAt(i).uri }
      }
      data?.data != null -> arrayOf(data.data!!)
      cameraUri != null -> arrayOf(cameraUri!!)
      else -> null
    }
    cb.onReceiveValue(results)
  }

  /**
   * Back is handled asynchronously: the page's answer decides what happens.
   */
  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // Erst die Seite fragen, dann im Verlauf zurück, am Ende die App in den Hintergrund
    web.evaluateJavascript("(window.mlNativeBack&&mlNativeBack())?1:0") { r ->
      if (r != "1") {
        // A result other than "1" means the page did not handle back. Then WebView history is
        // used, and only after that is the task moved to the background.
        if (web.canGoBack()) web.goBack()
        else moveTaskToBack(true) // nicht beenden, nur in den Hintergrund
      }
    }
  }

  // ── App → JS ────────────────────────────────────────

  companion object {
    /**
     * Permission request codes; each result is routed by these in onRequestPermissionsResult.
     */
    private const val RC_LOC = 11
    private const val RC_BG = 12
    private const val RC_NOTIF = 13
    private const val RC_BT = 14
    private const val RC_MEDIA = 15
    private const val RC_CAM_FILE = 16
    private const val RC_CAM = 17
    private const val RC_MIC = 18
    /**
     * Activity result codes, kept apart from the permission codes.
     */
    private const val RC_FILE = 21
    private const val RC_TREE = 22

    /**
     * Schemes that openExternal may hand to other apps.
     */
    private val EXTERNAL_SCHEMES = setOf("https", "http", "tel", "sms", "smsto", "mailto", "geo", "intent", "market")

    @Volatile private var live = false
    /**
     * Weak, so the companion never keeps a destroyed activity alive.
     */
    private var ref: WeakReference<MainActivity>? = null

    /**
     * True only while an activity exists and is between onResume and onPause.
     */
    fun isLive() = live && ref?.get() != null

    /** Der Bildschirm der App war offen und wurde verlassen (nicht mehr sichtbar). */
    fun inBackground() = !live && ref?.get() != null

    /** Beendet den Bildschirm der App, falls einer offen ist. */
    fun closeApp() {
      // Does nothing when no activity is held.
      val a = ref?.get() ?: return
      a.runOnUiThread { a.finishAndRemoveTask() }
    }

    /** Eigene Seite: nur HTTPS auf dem eigenen Host, ohne Userinfo und ohne fremden Port. */
    fun isOwn(u: Uri?): Boolean =
      u != null && u.scheme == "https" && u.host == Uri.parse(BASE_URL).host &&
      u.userInfo == null && (u.port == -1 || u.port == 443)

    /**
     * Sends a single Fix to the page, only while the screen is live.
     */
    fun pushFix(id: String, idx: Int, f: Fix) {
      val a = ref?.get() ?: return
      if (!live) return
      // id als JSON-String, der Rest sind Zahlen
      val js = "window.mlNativeFix&&mlNativeFix(${JSONObject.quote(id)},$idx,${f.t},${f.lat},${f.lon},${f.acc},${f.spd},${f.hdg})"
      // evaluateJavascript must run on the UI thread, hence runOnUiThread.
      a.runOnUiThread { a.web.evaluateJavascript(js, null) }
    }

    /** Beliebigen JS-Code in der Seite ausführen. */
    fun js(code: String) {
      // Errors from the WebView are swallowed.
      val a = ref?.get() ?: return
      a.runOnUiThread { try { a.web.evaluateJavascript(code, null) } catch (_: Exception) {} }
    }

    /**
     * json is inserted unquoted as the second argument, so callers must pass a valid JSON value.
     */
    fun event(type: String, json: String) {
      val a = ref?.get() ?: return
      val js = "window.mlNativeEvent&&mlNativeEvent(${JSONObject.quote(type)},$json)"
      // Runs on the UI thread; it is ignored when no activity is held.
      a.runOnUiThread { try { a.web.evaluateJavascript(js, null) } catch (_: Exception) {} }
    }
  }
}
