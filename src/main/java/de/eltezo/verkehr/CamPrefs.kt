/*
 * Keeps camera settings and a JSON clip index in the private preferences file "cam". The setting
 * properties read and write preferences directly, and json() and apply() copy them to and from a
 * JSONObject. The clip index is one JSON array string under "clips": addClip and removeClip parse,
 * rebuild and store the whole array under the instance lock, and clip() searches a freshly parsed
 * copy.
 */
package de.eltezo.verkehr

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** Kamera-Einstellungen + Clip-Index. */
class CamPrefs(ctx: Context) {
    private val sp = ctx.applicationContext.getSharedPreferences("cam", Context.MODE_PRIVATE)

    /**
     * Clamped on both read and write, so storing 5 reads back as 2.
     */
    var quality: Int get() = sp.getInt("quality", 1).coerceIn(0, 2); set(v) { sp.edit().putInt("quality", v.coerceIn(0, 2)).apply() }
    /**
     * Any value is stored, but reads outside 2, 4, 8 and 16 return 4.
     */
    var budgetGb: Int get() = sp.getInt("budgetGb", 4).let { if(it in listOf(2,4,8,16)) it else 4 }; set(v) { sp.edit().putInt("budgetGb", v).apply() }
    var audio: Boolean get() = sp.getBoolean("audio", false); set(v) { sp.edit().putBoolean("audio", v).apply() }
    var wide: Boolean get() = sp.getBoolean("wide", true); set(v){ sp.edit().putBoolean("wide", v).apply() }
    var impact: Boolean get() = sp.getBoolean("impact", true); set(v){ sp.edit().putBoolean("impact", v).apply() }
    var portrait: Boolean get() = sp.getBoolean("portrait", false); set(v){ sp.edit().putBoolean("portrait", v).apply() } // Hochformat

    fun json(): JSONObject = JSONObject().put("quality", quality).put("budgetGb", budgetGb)
        .put("audio", audio).put("wide", wide).put("impact", impact).put("portrait", portrait)
    fun apply(o: JSONObject) {
        // Only keys present in the object are applied, so other settings keep their current
        // values.
        if (o.has("quality")) quality = o.optInt("quality", quality)
        // Disallowed sizes such as 3 are ignored and the current budget stays.
        if (o.has("budgetGb")) o.optInt("budgetGb", budgetGb).let { if (it in listOf(2,4,8,16)) budgetGb = it }
        if (o.has("audio")) audio = o.optBoolean("audio", audio)
        if (o.has("wide")) wide = o.optBoolean("wide", wide)
        if (o.has("impact")) impact = o.optBoolean("impact", impact)
        if (o.has("portrait")) portrait = o.optBoolean("portrait", portrait)
    }

    /** Clip-Index: Liste der aufgenommenen Clips. */
    @Synchronized
    fun clips(): JSONArray = try { JSONArray(sp.getString("clips", "[]")) } catch (e: Exception) { JSONArray() }
    @Synchronized
    fun addClip(name: String, uri: String, size: Long, kind: String, group: String = name) {
        // Each entry is stamped with the current wall-clock time, and group defaults to the clip
        // name.
        val a = clips(); a.put(JSONObject().put("name", name).put("uri", uri).put("size", size)
            .put("ts", System.currentTimeMillis()).put("kind", kind).put("group", group))
        // auf 200 Einträge begrenzen (ältestes raus)
        val b = JSONArray(); for (i in (a.length()-200).coerceAtLeast(0) until a.length()) b.put(a.get(i))
        sp.edit().putString("clips", b.toString()).apply()
    }
    @Synchronized
    fun removeClip(name: String) {
        val a = clips(); val b = JSONArray()
        // Drops every entry with that name, plus any element that is not an object.
        for (i in 0 until a.length()) { val o = a.optJSONObject(i) ?: continue; if (o.optString("name") != name) b.put(o) }
        sp.edit().putString("clips", b.toString()).apply()
    }
    fun clip(name: String): JSONObject? {
        // An exact name match wins; otherwise the first entry with that group is returned; null if
        // neither matches.
        val a = clips()                              // exakt über den Namen
        for (i in 0 until a.length()) { val o = a.optJSONObject(i) ?: continue; if (o.optString("name") == name) return o }
        // sonst über die Gruppenkennung → der erste Teil
        for (i in 0 until a.length()) { val o = a.optJSONObject(i) ?: continue; if (o.optString("group") == name) return o }
        return null
    }
}
