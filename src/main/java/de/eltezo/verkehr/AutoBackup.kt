package de.eltezo.verkehr

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Automatische Datensicherung: die Seite übergibt eine Sicherungsdatei, die mit dem
 * gespeicherten Passwort verschlüsselt (BackupCrypto) in den gewählten Ordner geschrieben wird.
 */
object AutoBackup {
    @Volatile var running = false
        private set

    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences("autobackup", Context.MODE_PRIVATE)

    /** Ordnerwahl (SAF-Baum) behalten, auch über Neustarts; false, wenn Android das nicht erlaubt. */
    fun setFolder(ctx: Context, uri: Uri): Boolean = try {
        ctx.contentResolver.takePersistableUriPermission(uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        sp(ctx).edit().putString("folder", uri.toString()).remove("err").apply()
        Diag.log(ctx, "Auto-Sicherung: Ordner gewählt")
        true
    } catch (e: Exception) {
        Diag.log(ctx, "Auto-Sicherung: Ordner nicht nutzbar (${e.javaClass.simpleName})")
        false
    }

    fun folderUri(ctx: Context): Uri? = sp(ctx).getString("folder", null)?.let { Uri.parse(it) }

    fun setPassword(ctx: Context, pw: String): Boolean = sp(ctx).edit().putString("pw", pw).commit()

    fun setOn(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean("on", on).apply()

    /** Alles vergessen: Schalter, Passwort, Ordner (samt Freigabe) und letzter Stand. */
    fun off(ctx: Context) {
        folderUri(ctx)?.let {
            try {
                ctx.contentResolver.releasePersistableUriPermission(it,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            } catch (_: Exception) {}
        }
        sp(ctx).edit().clear().apply()
        Diag.log(ctx, "Auto-Sicherung ausgeschaltet")
    }

    /** Anzeigename des Ordners, sonst der Teil hinter ":" seiner Kennung. */
    private fun folderName(ctx: Context, tree: Uri): String {
        val docId = try { DocumentsContract.getTreeDocumentId(tree) } catch (_: Exception) { return "" }
        return try {
            ctx.contentResolver.query(DocumentsContract.buildDocumentUriUsingTree(tree, docId),
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (_: Exception) { null } ?: docId.substringAfterLast(':')
    }

    fun state(ctx: Context): JSONObject {
        val p = sp(ctx)
        val folder = folderUri(ctx)
        return JSONObject()
            .put("on", p.getBoolean("on", false))
            .put("folder", folder != null)
            .put("folderName", folder?.let { folderName(ctx, it) } ?: "")
            .put("password", !p.getString("pw", null).isNullOrEmpty())
            .put("running", running)
            .put("last", p.getLong("last", 0L))
            .put("lastName", p.getString("lastName", "") ?: "")
            .put("err", p.getString("err", "") ?: "")
    }

    /** Verschlüsselt die übergebene Datei in den Ordner; die Übertragung wird danach entfernt. */
    fun run(ctx: Context, file: File) {
        val app = ctx.applicationContext
        val p = sp(app)
        val folder = folderUri(app)
        val pw = p.getString("pw", null)
        val why = when {
            !p.getBoolean("on", false) -> "Auto-Sicherung ist aus"
            folder == null -> "Kein Ordner gewählt"
            pw.isNullOrEmpty() -> "Kein Passwort gesetzt"
            else -> null
        }
        if (why != null) {
            file.parentFile?.deleteRecursively()
            p.edit().putString("err", why).apply()
            Diag.log(app, "Auto-Sicherung nicht geschrieben – $why")
            MainActivity.event("autobackup", state(app).toString())
            return
        }
        running = true
        Thread {
            try {
                val env = BackupCrypto.encrypt(file.readBytes(), pw!!)
                val parent = DocumentsContract.buildDocumentUriUsingTree(folder,
                    DocumentsContract.getTreeDocumentId(folder))
                val name = "Sicherung_" + SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.GERMANY).format(Date()) + ".json"
                val doc = DocumentsContract.createDocument(app.contentResolver, parent, "application/json", name)
                    ?: throw IOException("Datei ließ sich nicht anlegen")
                app.contentResolver.openOutputStream(doc)?.use { it.write(env.toByteArray(Charsets.UTF_8)) }
                    ?: throw IOException("Datei ließ sich nicht schreiben")
                p.edit().putLong("last", System.currentTimeMillis()).putString("lastName", name).remove("err").apply()
                Diag.log(app, "Auto-Sicherung geschrieben: $name")
            } catch (e: Exception) {
                p.edit().putString("err", e.message ?: e.javaClass.simpleName).apply()
                Diag.log(app, "Auto-Sicherung fehlgeschlagen – ${(e.message ?: e.javaClass.simpleName).take(80)}")
            } finally {
                file.parentFile?.deleteRecursively()
                running = false
                MainActivity.event("autobackup", state(app).toString())
            }
        }.start()
    }
}
