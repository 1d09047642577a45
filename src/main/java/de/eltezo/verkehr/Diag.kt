/*
 * Appends timestamped lines to diag.log in the app files directory and trims it once it grows past
 * MAX. Every method locks the object and swallows exceptions.
 */
package de.eltezo.verkehr

import android.content.Context

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Kleine App-eigene Diagnose-Logdatei. */
object Diag {
    /**
     * SimpleDateFormat is not thread-safe on its own; it is used only inside the synchronized
     * log().
     */
    private val fmt = SimpleDateFormat("dd.MM. HH:mm:ss", Locale.GERMANY)
    private const val MAX = 96 * 1024

    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, "diag.log")

    @Synchronized
    fun log(ctx: Context, msg: String) {
        try {
            val f = file(ctx)
            f.appendText("${fmt.format(Date())}  $msg\n")
            // Rotation: auf MAX/2 zurückschneiden (an Zeilengrenze)
            if (f.length() > MAX) {
                val text = f.readText()
                val cut = text.takeLast(MAX / 2).let { it.substring(it.indexOf('\n') + 1) }
                f.writeText(cut)
            }
        } catch (e: Exception) { /* Loggen darf nie crashen */ }
    }

    @Synchronized
    fun read(ctx: Context): String = try { file(ctx).takeIf { it.exists() }?.readText() ?: "" } catch (e: Exception) { "" }

    @Synchronized
    fun clear(ctx: Context) { try { file(ctx).delete() } catch (e: Exception) {} }
}
