/*
 * Exposes native functions to the web page through @JavascriptInterface methods. Nearly all of
 * them first check ok(), which reads act.trusted, and return a neutral value when it is false.
 * WebView calls these methods on its own background thread, so UI work is posted through
 * act.runOnUiThread or mainH. Trip calls go to TripService while it holds the same trip id and to
 * TripStore otherwise. Files arrive in pieces through fileBegin, fileChunk and then fileSave,
 * shareFiles or autoBackupRun, all sharing the parts map keyed by transfer id. Speech uses one
 * lazily created engine with a queue for early requests, and the dashcam methods combine CamPrefs,
 * DashcamService and MediaStore lookups.
 */
package de.eltezo.verkehr

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

/**
 * Brücke zur Web-App. Nur vertrauenswürdige Seiten
 * kommen über ok() durch.
 */
class Bridge(private val act: MainActivity) {

    /**
     * Application context used for storage, system services and permission checks; anything that
     * needs the activity goes through act.
     */
    private val ctx: Context = act.applicationContext
    private val store = TripStore(ctx)
    private val prefs = Prefs(ctx)
    /** Laufende Datei-Übertragungen (id → temporäre Datei). */
    private val parts = HashMap<String, File>()
    /**
     * Null until ttsInit creates the engine, and set back to null on the main thread after a
     * failed start.
     */
    private var tts: TextToSpeech? = null
    /**
     * Volatile because the engine's init callback writes it while speak reads it on the bridge
     * thread.
     */
    @Volatile private var ttsReady = false
    /**
     * Speech jobs requested before the engine is ready. They run in insertion order on success and
     * are dropped on failure; every access holds its lock.
     */
    private val ttsQueue = ArrayList<() -> Unit>()
    /**
     * Main-looper handler used by camSave and by the engine shutdown after a failed start.
     */
    private val mainH = Handler(Looper.getMainLooper())

    private fun ok() = act.trusted
    /**
     * True only for PERMISSION_GRANTED; any other result counts as missing.
     */
    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Answers without the ok() check, with version name, version code and SDK level as JSON.
     */
    @JavascriptInterface
    fun info(): String = JSONObject()
        .put("version", BuildConfig.VERSION_NAME)
        .put("code", BuildConfig.VERSION_CODE)
        .put("sdk", Build.VERSION.SDK_INT)
        .toString()

    @JavascriptInterface
    fun tripStarted(json: String): Boolean {
        // Returns false when not allowed, when the JSON does not parse, or when fine location is
        // not granted; otherwise it returns the result of TripService.send.
        if (!ok()) return false
        val o = try { JSONObject(json) } catch (e: Exception) { return false }
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) return false
        return TripService.send(ctx, "start") {
            // Missing keys arrive as empty strings because optString defaults to "".
            putExtra("id", o.optString("id"))
            putExtra("vehicleId", o.optString("vehicleId"))
            putExtra("name", o.optString("name"))
        }
    }

    @JavascriptInterface
    fun tripUpdate(json: String) {
        if (!ok()) return
        val o = try { JSONObject(json) } catch (e: Exception) { return }
        // An absent id becomes "", which matches a recording trip only if TripService.tripId is
        // also "".
        val id = o.optString("id")
        // The running service is updated only while it records this same trip id;
        // otherwise only the vehicle choice is stored.
        if (TripService.state == TripService.RECORDING && TripService.tripId == id) {
            TripService.send(ctx, "update") {
                putExtra("id", id)
                putExtra("vehicleId", o.optString("vehicleId"))
                putExtra("name", o.optString("name"))
                // Weiterfahrt-Entscheidung der Seite
                if (o.has("contSince")) {
                    // hasCont tells the service that the continuation extras exist; contM defaults
                    // to 0.0 and contJoin to false when absent.
                    putExtra("hasCont", true); putExtra("contSince", o.optLong("contSince"))
                    putExtra("contM", o.optDouble("contM", 0.0)); putExtra("contJoin", o.optBoolean("contJoin"))
                }
            }
        } else {
            // Sonst nur die Fahrzeug-Wahl im Speicher hinterlegen
            store.setVehicle(id, o.optString("vehicleId"), o.optString("name"))
        }
    }

    @JavascriptInterface
    fun tripEnded(id: String) {
        if (!ok()) return
        // Any non-idle service state for this trip is stopped via the service; otherwise the stored
        // trip is deleted directly.
        if (TripService.state != TripService.IDLE && TripService.tripId == id) {
            TripService.send(ctx, "stop") { putExtra("id", id) }
        } else {
            store.delete(id)
        }
    }

    /**
     * Empty JSON array when not allowed, so the page can always parse the result.
     */
    @JavascriptInterface
    fun sync(): String = if (ok()) store.syncJson() else "[]"

    @JavascriptInterface
    fun ack(id: String, idx: Int) { if (ok()) store.ack(id, idx) }

    @JavascriptInterface
    fun state(): String = if (ok()) TripService.stateJson() else "{}"

    /** Gekoppelte Bluetooth-Geräte für die Auto-Start-Auswahl. */
    @JavascriptInterface
    fun bondedDevices(): String {
        // Result shapes: {} when not allowed; {"need":"bluetooth"} without BLUETOOTH_CONNECT on
        // API 31+ or on SecurityException; {"devices":[],"none":true} without an adapter;
        // otherwise the device list plus "on" for the adapter state.
        if (!ok()) return "{}"
        if (Build.VERSION.SDK_INT >= 31 &&
            !granted(Manifest.permission.BLUETOOTH_CONNECT)) {
            return JSONObject().put("need", "bluetooth").toString()
        }
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?: return JSONObject().put("devices", JSONArray()).put("none", true).toString()
        val arr = JSONArray()
        try {
            // Sorted by lowercase name, with unnamed devices sorting as "" and listed under their
            // address.
            for (d in (adapter.bondedDevices ?: emptySet())
                .sortedBy { it.name?.lowercase() ?: "" }) {
                arr.put(JSONObject().put("addr", d.address)
                    .put("name", d.name ?: d.address))
            }
        } catch (e: SecurityException) {
            return JSONObject().put("need", "bluetooth").toString()
        }
        return JSONObject().put("devices", arr).put("on", adapter.isEnabled).toString()
    }

    @JavascriptInterface
    fun setBtMap(json: String) {
        if (!ok()) return
        // Logs only when the mapping changes. The count is the array length, or 0 if the text is
        // not a JSON array, but the text is stored either way.
        if (json != prefs.btMap) {
            val n = try { JSONArray(json).length() } catch (_: Exception) { 0 }
            Diag.log(ctx, "Bluetooth-Zuordnung gespeichert: $n Fahrzeug(e)")
        }
        prefs.btMap = json
    }

    /** App-Daten (Favoriten, Fahrtenbuch) ans Widget geben */
    @JavascriptInterface
    fun setWidgetData(json: String) { if (ok()) EltezoWidget.setAppData(ctx, json) }

    @JavascriptInterface
    fun setOdoAsk(on: Boolean) { if (ok()) prefs.odoAsk = on }

    /** Schwebende Blase an/aus. */
    @JavascriptInterface
    fun setBubble(on: Boolean) { if (ok()) { prefs.bubble = on; Bubble.sync(ctx) } }

    /** Einwilligung, Durchfahrten von Staus zu melden. */
    @JavascriptInterface
    fun setContribute(on: Boolean) { if (ok()) prefs.contribute = on }

    /** Globaler Schalter für die automatische Fahrterfassung. */
    @JavascriptInterface
    fun getAuto(): Boolean = ok() && prefs.autoBt

    @JavascriptInterface
    fun setAuto(on: Boolean) {
        if (!ok()) return
        // Logs only a real change, so repeated calls with the same value stay silent.
        if (on != prefs.autoBt)
            Diag.log(ctx, "Automatischer Start per Bluetooth ${if (on) "an" else "aus"}")
        prefs.autoBt = on
    }

    @JavascriptInterface
    fun permissions(): String {
        if (!ok()) return "{}"
        val pm = ctx.getSystemService(PowerManager::class.java)
        // Each permission reads as true below the SDK level that introduced it. Battery reads as
        // true when PowerManager is unavailable.
        return JSONObject()
            .put("location", granted(Manifest.permission.ACCESS_FINE_LOCATION))
            .put("background", Build.VERSION.SDK_INT < 29 ||
                granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            .put("notifications", Build.VERSION.SDK_INT < 33 ||
                granted(Manifest.permission.POST_NOTIFICATIONS))
            .put("bluetooth", Build.VERSION.SDK_INT < 31 ||
                granted(Manifest.permission.BLUETOOTH_CONNECT))
            .put("battery", pm?.isIgnoringBatteryOptimizations(ctx.packageName) ?: true)
            .put("exact", Reminders.exact(ctx))
            .put("overlay", Bubble.allowed(ctx))
            .toString()
    }

    @JavascriptInterface
    fun requestPermission(kind: String) {
        // Posted to the UI thread because requestKind is an activity call.
        if (ok()) act.runOnUiThread { act.requestKind(kind) }
    }

    /** Gespeicherter FCM-Token; ist er leer, wird ein neuer angefordert */
    @JavascriptInterface
    fun fcmToken(): String {
        if (!ok()) return ""
        val t = prefs.fcmToken
        // The refresh is only started here; this call still returns the old, empty value, so the
        // page has to ask again later.
        if (t.isEmpty()) PushService.refreshToken(ctx)
        return t
    }

    /** Mitteilung direkt anzeigen */
    @JavascriptInterface
    fun notify(title: String, body: String, url: String, tag: String): Boolean {
        if (!ok()) return false
        // Only URLs starting with "/?app_mode=1" are attached as the tap target; any other value
        // passes null.
        val open = url.takeIf { it.startsWith("/?app_mode=1") }
        // The id keeps the low 12 bits of the tag hash and adds 4000, giving 4000..8095. For
        // example, hash 0x1234 gives 0x234 = 564, so id 4564. The same tag always gives the same
        // id, and different tags can share one.
        Notif.hint(ctx, title.take(80), body.take(200),
            (tag.hashCode() and 0xfff) + 4000, open)
        Diag.log(ctx, "Mitteilung: ${title.take(60)}")
        // The result only reports whether notifications are permitted, not whether this one was
        // shown.
        return (Build.VERSION.SDK_INT < 33 ||
            granted(Manifest.permission.POST_NOTIFICATIONS))
    }

    /** Diagnoseprotokoll lesen */
    @JavascriptInterface
    fun diagLog(): String = if (ok()) Diag.read(ctx) else ""

    @JavascriptInterface
    fun diagClear() { if (ok()) Diag.clear(ctx) }

    /** Meldung der Seite ins Diagnoseprotokoll schreiben */
    @JavascriptInterface
    fun diag(msg: String) { if (ok()) Diag.log(ctx, "Seite: ${msg.take(200)}") }

    /** Erinnerung unter key planen. */
    @JavascriptInterface
    fun remind(key: String, due: Double, title: String, body: String, url: String): Boolean {
        if (!ok()) return false
        // JavaScript numbers arrive as Double, and toLong drops any fraction of the due time.
        Reminders.set(ctx, key, due.toLong(), title, body, url)
        return Build.VERSION.SDK_INT < 33 ||
            granted(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Erinnerung unter key entfernen. */
    @JavascriptInterface
    fun unremind(key: String) { if (ok()) Reminders.remove(ctx, key) }

    private fun cleanName(n: String): String {
        // Replaces \ / : * ? " < > | with "_", so "a/b:c.txt" becomes "a_b_c.txt"; an empty name
        // becomes "datei".
        val r = n.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        return r.ifEmpty { "datei" }
    }

    /** Datei in Stücken übertragen: begin → chunk… → save | share */
    @JavascriptInterface
    fun fileBegin(name: String): String {
        // Returns "" when not allowed, otherwise the new transfer id whose file later chunks
        // append to.
        if (!ok()) return ""
        // Alte, nicht abgeholte Übertragungen über eine Stunde wegräumen
        val root = File(ctx.cacheDir, "share")
        root.mkdirs()
        root.listFiles()?.forEach {
            // 3600000 ms is one hour, measured from the last modification of each entry under
            // cache/share.
            if (System.currentTimeMillis() - it.lastModified() > 3600000) it.deleteRecursively()
        }
        val id = newId()
        // Each transfer gets its own directory, so equal file names from different transfers do
        // not collide.
        val dir = File(root, id).apply { mkdirs() }
        val f = File(dir, cleanName(name))
        synchronized(parts) { parts[id] = f }
        return id
    }

    @JavascriptInterface
    fun fileChunk(id: String, b64: String): Boolean {
        if (!ok()) return false
        // An unknown or already finished id returns false without writing.
        val f = synchronized(parts) { parts[id] } ?: return false
        // Chunks are appended in call order, so the page must send them in sequence. A bad chunk
        // returns false, but the bytes already written stay.
        return try { f.appendBytes(Base64.decode(b64, Base64.DEFAULT)); true }
        catch (e: Exception) { false }
    }

    /** Ab Android 10: direkt nach „Downloads" speichern. Älter: teilen. */
    @JavascriptInterface
    fun fileSave(id: String, mime: String): Boolean {
        if (!ok()) return false
        // Removing the id first makes it single-use. After a false return the file stays in the
        // cache until the hourly cleanup in fileBegin.
        val f = synchronized(parts) { parts.remove(id) } ?: return false
        if (!f.exists()) return false
        // From API 29 the file is copied into the shared Downloads collection; older versions fall
        // through to sharing.
        if (Build.VERSION.SDK_INT >= 29) {
            return try {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, f.name)
                    put(MediaStore.Downloads.MIME_TYPE,
                        mime.ifEmpty { "application/octet-stream" })
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                // A null insert result returns false before anything is copied.
                val uri = ctx.contentResolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
                ctx.contentResolver.openOutputStream(uri)?.use { out ->
                    f.inputStream().use { it.copyTo(out) }
                }
                // Only the cached copy is deleted; its directory stays until the hourly cleanup.
                f.delete()
                act.runOnUiThread {
                    Toast.makeText(act, "Gespeichert unter Downloads: ${f.name}",
                        Toast.LENGTH_LONG).show()
                }
                true
            } catch (e: Exception) { false }
        }
        // Älter als 10: teilen
        val uri = try {
            // Same provider authority as shareFiles and camDelete use. The cached file is not
            // deleted here because the share target still reads it.
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
        } catch (e: Exception) { return false }
        act.runOnUiThread { act.startShare(arrayListOf(uri), mime, "", "") }
        return true
    }

    // ---- Auto-Datensicherung ----------------------------------------

    @JavascriptInterface
    fun autoBackupState(): String =
        if (ok()) AutoBackup.state(ctx).toString() else "{}"

    @JavascriptInterface
    fun autoBackupPickFolder() {
        if (ok()) act.runOnUiThread { act.pickBackupFolder() }
    }

    @JavascriptInterface
    fun autoBackupSetPassword(pw: String): Boolean {
        // The length check runs first, so passwords outside 8..512 characters never reach
        // AutoBackup.setPassword.
        if (ok() && pw.length in 8..512 && AutoBackup.setPassword(ctx, pw)) return true
        return false
    }

    @JavascriptInterface
    fun autoBackupEnable(on: Boolean) { if (ok()) AutoBackup.setOn(ctx, on) }

    @JavascriptInterface
    fun autoBackupOff() { if (ok()) AutoBackup.off(ctx) }

    /** Übertragene Sicherungsdatei an die Auto-Datensicherung geben */
    @JavascriptInterface
    fun autoBackupRun(id: String): Boolean {
        if (!ok()) return false
        val f = synchronized(parts) { parts.remove(id) } ?: return false
        // A missing file or a backup already in progress returns false and deletes the whole
        // transfer directory.
        if (!f.exists() || AutoBackup.running) {
            f.parentFile?.deleteRecursively()
            return false
        }
        AutoBackup.run(ctx, f)
        return true
    }

    /** Übertragene Dateien an den Android-Teilendialog geben */
    @JavascriptInterface
    fun shareFiles(json: String): Boolean {
        // Returns true once the share is posted, even when no id resolved to a file. Unknown ids
        // and files without a provider URI are skipped silently.
        if (!ok()) return false
        val o = try { JSONObject(json) } catch (e: Exception) { return false }
        val uris = ArrayList<Uri>()
        val ids = o.optJSONArray("ids") ?: JSONArray()
        for (i in 0 until ids.length()) {
            val id = ids.optString(i)
            val f = synchronized(parts) { parts.remove(id) } ?: continue
            try {
                uris.add(FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f))
            } catch (_: Exception) {}
        }
        // mehrere Dateien → */*
        val type = if (uris.size > 1) "*/*"
            else o.optString("type").ifEmpty { "application/octet-stream" }
        // Text and URL are joined with a newline and empty parts are skipped, so text "Hi" with
        // url "x" gives "Hi\nx".
        val text = listOf(o.optString("text"), o.optString("url"))
            .filter { it.isNotEmpty() }.joinToString("\n")
        act.runOnUiThread {
            act.startShare(uris, type, o.optString("title"), text)
        }
        return true
    }

    // ---- Vorlesen (Android TTS) ------------------------
    private fun ttsInit() {
        // The engine is created only once; later calls reuse it. One that failed to start is
        // dropped, so the next call creates it again.
        if (tts != null) return
        // The result of the callback decides ttsReady, and only success attaches the listener and
        // runs the queue.
        tts = TextToSpeech(ctx) { st ->
            ttsReady = st == TextToSpeech.SUCCESS
            if (ttsReady) {
                // Default language only; each speak call sets its own language before speaking.
                tts?.language = Locale.GERMANY
                // Relays every utterance event to the page by id, quoted as a JS string. An
                // interrupted stop is reported as 'end', the same as normal completion.
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String) {
                        MainActivity.js(
                            "window.mlNativeTts&&mlNativeTts(${JSONObject.quote(id)},'start')")
                    }
                    override fun onDone(id: String) {
                        MainActivity.js(
                            "window.mlNativeTts&&mlNativeTts(${JSONObject.quote(id)},'end')")
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onError(id: String) {
                        MainActivity.js(
                            "window.mlNativeTts&&mlNativeTts(${JSONObject.quote(id)},'error')")
                    }
                    override fun onStop(id: String, interrupted: Boolean) {
                        MainActivity.js(
                            "window.mlNativeTts&&mlNativeTts(${JSONObject.quote(id)},'end')")
                    }
                })
                // Runs the queued jobs under the lock in request order, then empties the queue so
                // none of them runs twice.
                synchronized(ttsQueue) { for (f in ttsQueue) f(); ttsQueue.clear() }
            } else {
                // On failure the waiting jobs are dropped without being spoken, and the page gets
                // no event for them.
                synchronized(ttsQueue) { ttsQueue.clear() }
                // Posted: a failure can be reported inside the constructor, before tts is set.
                mainH.post { tts?.shutdown(); tts = null }
            }
        }
    }

    @JavascriptInterface
    fun speak(id: String, text: String, lang: String, rate: Double, pitch: Double,
              volume: Double): Boolean {
        if (!ok()) return false
        // Clamps rate and pitch to 0.1..4 and volume to 0..1, so rate 10 becomes 4. An unusable
        // language tag keeps the previous language, and an empty tag means de-DE.
        val job: () -> Unit = {
            tts?.let { t ->
                try { t.language = Locale.forLanguageTag(lang.ifEmpty { "de-DE" }) }
                catch (_: Exception) {}
                t.setSpeechRate(rate.toFloat().coerceIn(0.1f, 4f))
                t.setPitch(pitch.toFloat().coerceIn(0.1f, 4f))
                val params = Bundle().apply {
                    putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,
                        volume.toFloat().coerceIn(0f, 1f))
                }
                // QUEUE_ADD appends to what is already playing instead of interrupting it.
                t.speak(text, TextToSpeech.QUEUE_ADD, params, id)
            }
        }
        // While the engine exists but is not ready, ttsInit returns at once and the job waits for
        // the init callback. The result is true even for a queued job.
        if (ttsReady) job() else { synchronized(ttsQueue) { ttsQueue.add(job) }; ttsInit() }
        return true
    }

    @JavascriptInterface
    fun stopSpeak() { if (ok()) tts?.stop() }

    /**
     * False when no engine exists yet.
     */
    @JavascriptInterface
    fun isSpeaking(): Boolean = tts?.isSpeaking == true

    // ---- Dashcam ---------------------------------------------------
    /**
     * Startet die Dashcam. Fehlt die Kamera-Erlaubnis, wird sie angefragt
     * und „perm" zurückgegeben.
     */
    @JavascriptInterface
    fun camStart(json: String): String {
        // Returns "fail", "perm" or "ok"; "ok" only when DashcamService.send reports success.
        if (!ok()) return "fail"
        val p = CamPrefs(ctx)
        // Settings are applied before the permission check, so they are stored even when "perm" is
        // returned. Unparseable JSON is ignored.
        try { if (json.isNotEmpty()) p.apply(JSONObject(json)) } catch (_: Exception) {}
        if (!granted(Manifest.permission.CAMERA)) {
            act.runOnUiThread { act.requestKind("camera") }
            return "perm"
        }
        // Ohne Mikro-Erlaubnis geht es trotzdem weiter
        if (p.audio && !granted(Manifest.permission.RECORD_AUDIO))
            // The microphone request is not awaited, and the dashcam starts anyway.
            act.runOnUiThread { act.requestKind("mic") }
        return if (DashcamService.send(ctx, "start")) "ok" else "fail"
    }

    @JavascriptInterface
    fun camStop(discard: Boolean) {
        if (!ok()) return
        DashcamService.send(ctx, "stop") { putExtra("discard", discard) }
    }

    /**
     * Sofort speichern und den Dateinamen zurückgeben.
     */
    @JavascriptInterface
    fun camSave(): String {
        if (!ok()) return ""
        val out = AtomicReference("")
        val done = CountDownLatch(1)
        // The main thread sets the result, and the latch releases the waiting bridge thread even
        // if saveNow throws.
        mainH.post { try { out.set(DashcamService.saveNow("button")) } finally { done.countDown() } }
        // Speichern läuft auf dem Main-Thread, höchstens 1,5 s darauf warten
        try { done.await(1500, TimeUnit.MILLISECONDS) }
        catch (_: InterruptedException) {}
        // Returns "" if saving takes longer than 1.5 s or the wait is interrupted; the save itself
        // keeps running on the main thread.
        return out.get()
    }

    @JavascriptInterface
    fun camState(): String = if (ok()) DashcamService.stateJson(ctx) else "{}"

    /**
     * The text is cut to 60 characters before it reaches the service.
     */
    @JavascriptInterface
    fun camInfo(text: String) { if (ok()) DashcamService.setInfo(text.take(60)) }

    /** Lage des Vorschaufensters an die Activity geben. */
    @JavascriptInterface
    fun camPreview(x: Int, y: Int, w: Int, h: Int) {
        // Passes the page's coordinates unchanged; the activity places the preview.
        if (ok()) act.runOnUiThread { act.camPreview(x, y, w, h) }
    }

    @JavascriptInterface
    fun camGetSettings(): String =
        if (ok()) CamPrefs(ctx).json().toString() else "{}"

    /**
     * Einstellungen übernehmen; läuft die Dashcam, wird sie bei
     * Änderungen neu eingerichtet.
     */
    @JavascriptInterface
    fun camSettings(json: String) {
        if (!ok()) return
        val p = CamPrefs(ctx)
        // Nur bei Änderungen neu starten
        val before = Triple(p.quality, p.wide, p.portrait)
        // Bad JSON ends the call before any restart decision.
        try { p.apply(JSONObject(json)) } catch (e: Exception) { return }
        // Only quality, wide and portrait trigger a restart. Other fields are stored without
        // touching a running dashcam.
        if (DashcamService.running && Triple(p.quality, p.wide, p.portrait) != before)
            DashcamService.send(ctx, "settings")
    }

    private fun clipUri(o: JSONObject): Uri? = try {
        // Null for a missing or empty "uri" field, or when parsing throws.
        val s = o.optString("uri"); if (s.isNotEmpty()) Uri.parse(s) else null
    } catch (_: Exception) { null }

    /**
     * Gibt es den Clip noch?
     */
    private fun clipExists(u: Uri): Boolean = try {
        // Exists only if the descriptor opens; a null result or any exception counts as gone.
        ctx.contentResolver.openFileDescriptor(u, "r")?.use { true } ?: false
    } catch (_: Exception) { false }

    @JavascriptInterface
    fun camClips(): String {
        if (!ok()) return "[]"
        val p = CamPrefs(ctx)
        val all = p.clips()
        val out = JSONArray()
        // Walks the stored list from the end, so the output lists the last stored clip first.
        for (i in all.length() - 1 downTo 0) {
            val o = all.optJSONObject(i) ?: continue
            val u = clipUri(o)
            // Entries whose video can no longer be opened are removed from CamPrefs during the
            // listing.
            if (u == null || !clipExists(u)) { p.removeClip(o.optString("name")); continue }
            out.put(JSONObject()
                .put("name", o.optString("name"))
                .put("size", o.optLong("size"))
                .put("ts", o.optLong("ts"))
                .put("kind", o.optString("kind")))
        }
        return out.toString()
    }

    /**
     * Sucht den Clip. Fehlt der gemerkte Eintrag, wird ab Android 10
     * in der Galerie nach dem Namen gesucht.
     */
    private fun findClip(name: String): Uri? {
        // The stored URI is used first, as long as it still opens.
        CamPrefs(ctx).clip(name)?.let { o ->
            clipUri(o)?.let { if (clipExists(it)) return it }
        }
        // Below API 29 there is no gallery fallback.
        if (Build.VERSION.SDK_INT < 29) return null
        // Suche nach dem Namensanfang; % entfernt, _ maskiert
        return try {
            // "%" is dropped and "_" escaped, so LIKE treats underscores literally: "clip_01.mp4"
            // becomes the pattern "clip\_01%".
            val base = name.removeSuffix(".mp4").replace("%", "").replace("_", "\\_")
            // The name that sorts first wins when several videos share the prefix.
            ctx.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.Media._ID),
                "${MediaStore.Video.Media.DISPLAY_NAME} LIKE ? ESCAPE '\\'",
                arrayOf("$base%"), "${MediaStore.Video.Media.DISPLAY_NAME} ASC")
                ?.use { c ->
                    if (c.moveToFirst())
                        ContentUris.withAppendedId(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            c.getLong(0)) else null
                }
        } catch (e: Exception) {
            // The error message is logged, cut to 60 characters, and the lookup returns null.
            Diag.log(ctx, "Dashcam: Suche in der Galerie ging nicht – ${(e.message ?: "").take(60)}")
            null
        }
    }

    /** Abspielen mit dem im System eingestellten Video-Player */
    @JavascriptInterface
    fun camOpen(name: String): Boolean {
        if (!ok()) return false
        val uri = findClip(name)
        if (uri == null) {
            // The log includes how many clips CamPrefs remembers, to help explain the miss.
            Diag.log(ctx, "Dashcam: Video $name nicht gefunden (${CamPrefs(ctx).clips().length()} gemerkt)")
            return false
        }
        // The read grant lets the chosen player open the content URI.
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "video/mp4")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        act.runOnUiThread {
            try { act.startActivity(i) } catch (_: Exception) {
                Toast.makeText(act, "Kein Video-Player gefunden",
                    Toast.LENGTH_SHORT).show()
            }
        }
        // True once the intent is posted; a missing player is only shown as a toast.
        return true
    }

    @JavascriptInterface
    fun camShare(name: String): Boolean {
        if (!ok()) return false
        val uri = findClip(name) ?: return false
        act.runOnUiThread { act.startShare(arrayListOf(uri), "video/mp4", "Dashcam-Video", "") }
        return true
    }

    @JavascriptInterface
    fun camDelete(name: String): Boolean {
        if (!ok()) return false
        val p = CamPrefs(ctx)
        // A name that is not in the list counts as already deleted and returns true.
        val clip = p.clip(name) ?: return true   // schon weg
        val u = clipUri(clip)
        // Erst löschen, dann aus der Liste
        val gone = if (u == null) true else try {
            // Von uns geschriebene Datei über FileProvider → direkt auf den Pfad.
            if (u.authority == "${ctx.packageName}.files") {
                // For files served through this app's provider, the path is rebuilt from the name
                // rather than resolved from the URI.
                val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                val f = File(File(dir, "ElteZo Drive"), cleanName(name))
                // Counts as gone if the delete worked or if the URI can no longer be opened.
                f.delete() || !clipExists(u)
            } else
                ctx.contentResolver.delete(u, null, null) > 0 || !clipExists(u)
        } catch (_: Exception) { !clipExists(u) }
        // The entry is removed only after the video is gone, so a failed delete leaves it listed.
        if (gone) p.removeClip(name)
        return gone
    }

    @JavascriptInterface
    fun keepScreenOn(on: Boolean) { if (ok()) act.runOnUiThread { act.keepScreenOn(on) } }

    @JavascriptInterface
    fun openExternal(url: String) {
        if (!ok()) return
        // The URL is passed on unchanged; how it opens is up to the activity.
        act.runOnUiThread { act.openExternal(url) }
    }
}
