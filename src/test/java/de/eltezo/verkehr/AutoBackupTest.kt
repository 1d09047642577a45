package de.eltezo.verkehr

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Stands in for the phone's storage: a document tree over a folder. */
class FolderProvider : DocumentsProvider() {
    override fun onCreate() = true
    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf("root_id"))
    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        MatrixCursor(arrayOf(Document.COLUMN_DISPLAY_NAME)).apply { addRow(arrayOf(documentId.substringAfterLast('/'))) }
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID))
    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        File(dir, displayName).createNewFile()
        return "$parentDocumentId/$displayName"
    }
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, documentId.substringAfterLast('/')), ParcelFileDescriptor.parseMode(mode))

    companion object { lateinit var dir: File }
}

@RunWith(RobolectricTestRunner::class)
class AutoBackupTest {
    private val tree = DocumentsContract.buildTreeDocumentUri("test.docs", "Sicherungen")
    private val content = "{\"trips\":[1,2,3],\"note\":\"Fahrtenbuch äöü\"}".toByteArray()

    @Before fun storage() {
        FolderProvider.dir = Files.createTempDirectory("backups").toFile()
        Robolectric.buildContentProvider(FolderProvider::class.java).create(ProviderInfo().apply {
            authority = "test.docs"; exported = true; grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
    }

    /** The page picks the folder through the system picker, then hands a file over in chunks. */
    private fun setUpAndRun(password: String?): Bridge {
        val (act, bridge) = openPage()
        bridge.autoBackupPickFolder(); idle()
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        if (password != null) assertTrue(bridge.autoBackupSetPassword(password))
        bridge.autoBackupEnable(true)
        val id = bridge.fileBegin("sicherung.json")
        assertTrue(bridge.fileChunk(id, Base64.encodeToString(content, Base64.NO_WRAP)))
        assertTrue(bridge.autoBackupRun(id))
        waitFor("backup finished") { !AutoBackup.running }
        return bridge
    }

    @Test fun backupIsWrittenAsEnvelopeThatDecrypts() {
        val bridge = setUpAndRun("geheim-1234")
        val written = FolderProvider.dir.listFiles()!!.single()
        val env = JSONObject(written.readText())
        assertArrayEquals(content, decrypt(env, "geheim-1234"))
        val state = JSONObject(bridge.autoBackupState())
        assertEquals(written.name, state.getString("lastName"))
        assertEquals("Sicherungen", state.getString("folderName"))
        assertTrue(state.getBoolean("on") && state.getBoolean("password"))
    }

    @Test fun runWithoutPasswordWritesNothing() {
        val bridge = setUpAndRun(null)
        assertEquals(0, FolderProvider.dir.listFiles()!!.size)
        assertEquals("Kein Passwort gesetzt", JSONObject(bridge.autoBackupState()).getString("err"))
    }

    private fun decrypt(env: JSONObject, pw: String): ByteArray {
        val d = java.util.Base64.getUrlDecoder()
        val kdf = env.getJSONObject("kdf")
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pw.toCharArray(), d.decode(kdf.getString("salt")), kdf.getInt("iter"), 256)).encoded
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, d.decode(env.getString("iv"))))
        return GZIPInputStream(c.doFinal(d.decode(env.getString("data"))).inputStream()).readBytes()
    }
}
