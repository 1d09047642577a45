package de.eltezo.verkehr

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ContentUris
import android.content.Intent
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.util.Size
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** The page's calls on MlAndroid after MainActivity has loaded its own page. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val page = openPage()
    private val act = page.first
    private val bridge = page.second

    @After fun end() = Services.reset()

    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    @Test fun foreignPageGetsNothing() {
        shadowOf(act.web).webViewClient.onPageStarted(act.web, "https://evil.example/", null)
        assertEquals("[]", bridge.sync())
        assertFalse(bridge.notify("T", "B", "/?app_mode=1", "x"))
        assertTrue(notifications().isEmpty())
    }

    @Test fun notifyOpensOnlyOwnLinks() {
        bridge.notify("Tanken", "E5 jetzt 1,69 €", "/?app_mode=1&open=fuel", "fuel")
        bridge.notify("Fremd", "Link", "https://evil.example/", "other")
        val own = notifications().single { it.title() == "Tanken" }
        assertEquals("E5 jetzt 1,69 €", own.text())
        assertEquals("/?app_mode=1&open=fuel", shadowOf(own.contentIntent).savedIntent.getStringExtra("url"))
        assertNull(shadowOf(notifications().single { it.title() == "Fremd" }.contentIntent).savedIntent.getStringExtra("url"))
    }

    @Test fun diagnosticsAndSettings() {
        bridge.diag("Seite geladen")
        bridge.setBtMap("""[{"addr":"AA:BB","vehicleId":"v1","name":"Golf"}]""")
        bridge.setAuto(false)
        bridge.setOdoAsk(true)
        val log = bridge.diagLog()
        assertTrue(log.contains("Seite: Seite geladen"))
        assertTrue(log.contains("Bluetooth-Zuordnung gespeichert: 1 Fahrzeug(e)"))
        assertTrue(log.contains("Automatischer Start per Bluetooth aus"))
        assertFalse(bridge.getAuto())
        assertEquals("AA:BB", Prefs(app).addrForVehicle("v1"))
        assertTrue(Prefs(app).odoAsk)
        bridge.diagClear()
        assertEquals("", bridge.diagLog())
    }

    @Test fun permissionsBondedDevicesAndState() {
        assertFalse(JSONObject(bridge.permissions()).getBoolean("location"))
        assertEquals("bluetooth", JSONObject(bridge.bondedDevices()).getString("need"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)
        assertTrue(JSONObject(bridge.permissions()).getBoolean("location"))
        val golf = ShadowBluetoothDevice.newInstance("00:00:00:00:00:02").also { shadowOf(it).setName("Golf") }
        val audi = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01").also { shadowOf(it).setName("audi") }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(golf, audi))
        val devices = JSONObject(bridge.bondedDevices()).getJSONArray("devices")
        assertEquals(listOf("audi", "Golf"), (0 until devices.length()).map { devices.getJSONObject(it).getString("name") })
        assertEquals("idle", JSONObject(bridge.state()).getString("state"))
    }

    @Test fun fileTransferIsSavedToDownloads() {
        val resolver = shadowOf(app.contentResolver)
        val out = ByteArrayOutputStream()
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), out)
        val id = bridge.fileBegin("fahrten/2026.csv")
        assertTrue(bridge.fileChunk(id, b64("Datum;km\n")) && bridge.fileChunk(id, b64("16.12.;42\n")))
        assertTrue(bridge.fileSave(id, "text/csv"))
        assertEquals("Datum;km\n16.12.;42\n", out.toString())
        val values = resolver.insertStatements.single().contentValues
        assertEquals("fahrten_2026.csv", values.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals(Environment.DIRECTORY_DOWNLOADS, values.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertFalse(bridge.fileChunk(id, b64("zu spät")))
    }

    @Test fun shareFilesOpensTheShareSheetWithTheFiles() {
        val a = bridge.fileBegin("a.pdf").also { bridge.fileChunk(it, b64("A")) }
        val b = bridge.fileBegin("b.pdf").also { bridge.fileChunk(it, b64("B")) }
        assertTrue(bridge.shareFiles(JSONObject().put("ids", JSONArray().put(a).put(b)).put("title", "Fahrtenbuch").toString()))
        idle()
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf("a.pdf", "b.pdf"), uris.map { it.lastPathSegment })
        assertArrayEquals("A".toByteArray(), app.contentResolver.openInputStream(uris[0])!!.readBytes())
    }

    @Test fun speakWaitsForTheEngineAndReportsStartAndEnd() {
        assertTrue(bridge.speak("u1", "Stau in 2 km", "de-DE", 1.0, 1.0, 1.0))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS); idle()
        assertEquals("Stau in 2 km", tts.lastSpokenText)
        assertEquals("window.mlNativeTts&&mlNativeTts(\"u1\",'end')", shadowOf(act.web).lastEvaluatedJavascript)
        tts.utteranceProgressListener.onStart("u1"); idle()
        assertEquals("window.mlNativeTts&&mlNativeTts(\"u1\",'start')", shadowOf(act.web).lastEvaluatedJavascript)
    }

    @Test fun camStartAsksForCameraThenStartsDashcam() {
        assertEquals("perm", bridge.camStart("""{"quality":2}""")); idle()
        assertTrue(shadowOf(act).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0",
            ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
                shadowOf(it).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                shadowOf(it).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.PRIVATE, Size(1920, 1080)).addOutputSize(ImageFormat.YUV_420_888, Size(1920, 1080)).build()) })
        assertEquals("ok", bridge.camStart(""))
        assertEquals(2, JSONObject(bridge.camGetSettings()).getInt("quality"))
        Services.run()
        assertTrue(JSONObject(bridge.camState()).getBoolean("running"))
        pass(Duration.ofSeconds(1))
        // CameraX is configured and binds; the host has no video encoder, which the app reports
        waitFor("dashcam error") { JSONObject(bridge.camState()).getString("err").isNotEmpty() }
        assertEquals("Kamera konnte nicht starten", JSONObject(bridge.camState()).getString("err"))
        assertFalse(JSONObject(bridge.camState()).getBoolean("running"))
        assertTrue(shadowOf(Services.get(DashcamService::class.java)).isStoppedBySelf)
    }

    @Test fun camSettingsAndOverlayTextAreKept() {
        bridge.camInfo("M-AB 123 · Fahrer Alex")
        assertEquals("M-AB 123 · Fahrer Alex", DashcamService.info)
        bridge.camSettings("""{"budgetGb":8,"audio":true,"portrait":true}""")
        bridge.camSettings("""{"budgetGb":5}""")
        val s = JSONObject(bridge.camGetSettings())
        assertEquals(8, s.getInt("budgetGb"))
        assertTrue(s.getBoolean("audio") && s.getBoolean("portrait"))
    }

    @Test fun clipIndexListsExistingClipsAndDeletes() {
        val dir = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "ElteZo Drive").apply { mkdirs() }
        val clip = File(dir, "ElteZo_1.mp4").apply { writeText("video") }
        val cams = CamPrefs(app)
        cams.addClip(clip.name, FileProvider.getUriForFile(app, "${app.packageName}.files", clip).toString(), 5, "button")
        cams.addClip("ElteZo_0.mp4", "content://${app.packageName}.files/clips/ElteZo_0.mp4", 5, "impact")
        val listed = JSONArray(bridge.camClips())
        assertEquals(listOf(clip.name), (0 until listed.length()).map { listed.getJSONObject(it).getString("name") })
        assertEquals(1, cams.clips().length())
        assertTrue(bridge.camDelete(clip.name))
        assertFalse(clip.exists())
        assertEquals("[]", bridge.camClips())
    }
}
