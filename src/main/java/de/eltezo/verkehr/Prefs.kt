/*
 * Keeps the app's settings as typed properties over one private SharedPreferences file. Each
 * getter reads a key with a fixed default, and each setter writes it back with apply(), which
 * commits asynchronously. Several properties hold JSON text rather than structured values. Helper
 * methods parse that text, filter or rebuild it, and then store the result through the same
 * property. If the stored text fails to parse, it is treated as an empty array or as null rather
 * than raising an exception.
 */
package de.eltezo.verkehr

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** Kleiner Einstellungs-Speicher (SharedPreferences) mit typisierten Feldern. */
class Prefs(ctx: Context) {
    /**
     * Uses the application context so that keeping a Prefs instance does not hold on to a
     * shorter-lived context such as an Activity.
     */
    private val sp = ctx.applicationContext
        .getSharedPreferences("ml", Context.MODE_PRIVATE)
    var autoBt: Boolean
        get() = sp.getBoolean("autoBt", true)
        set(v) = sp.edit().putBoolean("autoBt", v).apply()
    // BT-Gerät -> Fahrzeug als JSON-Array [{"addr","vehicleId",...}]
    var btMap: String
        get() = sp.getString("btMap", "[]") ?: "[]"
        set(v) = sp.edit().putString("btMap", v).apply()
    // Kilometerstand abfragen
    var odoAsk: Boolean
        get() = sp.getBoolean("odoAsk", false)
        set(v) { sp.edit().putBoolean("odoAsk", v).apply() }
    // Fahrt-Kontinuitaet: Hinweis als JSON-String
    var contHint: String
        get() = sp.getString("contHint", "") ?: ""
        set(v) { sp.edit().putString("contHint", v).apply() }
    // Orte fuer die Fahrt-Kontinuitaet als JSON-Array
    var contPlaces: String
        get() = sp.getString("contPlaces", "[]") ?: "[]"
        set(v) { sp.edit().putString("contPlaces", v).apply() }
    var stillMin: Int
        get() = sp.getInt("stillMin", 10)
        set(v) { sp.edit().putInt("stillMin", v).apply() }
    // zuletzt beendete Fahrten (hoechstens 40, nicht aelter als 9 Tage)
    var doneTrips: String
        get() = sp.getString("doneTrips", "[]") ?: "[]"
        set(v) { sp.edit().putString("doneTrips", v).apply() }

    /**
     * Records a finished trip by rebuilding the list without entries older than nine days or with
     * the same id, then appending the new entry stamped with the current time and trimming the
     * list to 40. For example, 40 kept entries plus the new one make 41, so the entry at index 0
     * is removed.
     */
    fun addDone(id: String, vehicleId: String?, endTs: Long, m: Double) {
        val cut = System.currentTimeMillis()
        val jr = try { JSONArray(doneTrips) } catch (e: Exception) { JSONArray() }
        val keep = JSONArray()
        for (i in 0 until jr.length()) {
            val o = jr.optJSONObject(i) ?: continue
            // Age is measured from the stored "at" stamp, not from endTs, and an entry without
            // "at" reads as 0 and is dropped as old. Dropping a matching id means that adding a
            // trip again replaces it instead of duplicating it.
            if (cut - o.optLong("at") >= 9 * 86_400_000L || o.optString("id") == id) continue
            keep.put(o)
        }
        keep.put(JSONObject().put("id", id).put("veh", vehicleId ?: "").put("end", endTs)
            .put("m", m).put("at", cut))
        // Entries are kept in insertion order, so removing from the front keeps the 40 newest.
        while (keep.length() > 40) keep.remove(0)
        doneTrips = keep.toString()
    }
    // Floating bubble overlay: master toggle, side and y position
    var bubble: Boolean
        get() = sp.getBoolean("bubble", false)
        set(v) = sp.edit().putBoolean("bubble", v).apply()
    var bubbleSide: Int
        get() = sp.getInt("bubbleSide", 1)
        set(v) = sp.edit().putInt("bubbleSide", v).apply()
    var bubbleX: Int
        get() = sp.getInt("bubbleX", -1)   // -1 = default
        set(v) = sp.edit().putInt("bubbleX", v).apply()
    var bubbleY: Int
        get() = sp.getInt("bubbleY", -1)   // -1 = default
        set(v) = sp.edit().putInt("bubbleY", v).apply()
    // which nearby reports the bubble counts (subset of BUBBLE_ALL)
    var bubbleShow: Set<String>
        get() = (sp.getString("bubbleShow", null) ?: BUBBLE_ALL.joinToString(","))
            .split(",").map { it.trim() }.filter { it in BUBBLE_ALL }.toSet()
        set(v) = sp.edit().putString("bubbleShow", v.filter { it in BUBBLE_ALL }.joinToString(",")).apply()
    // consent to contribute observations
    var contribute: Boolean
        get() = sp.getBoolean("contribute", false)
        set(v) = sp.edit().putBoolean("contribute", v).apply()
    var contributeAsked: Boolean  // consent already asked
        get() = sp.getBoolean("contributeAsked", false)
        set(v) = sp.edit().putBoolean("contributeAsked", v).apply()
    // keep running in the background
    var bgRun: Boolean
        get() = sp.getBoolean("bgRun", true)
        set(v) = sp.edit().putBoolean("bgRun", v).apply()
    // random per-install secret (32 bytes as hex), created on first use
    fun obsSecret(): String {
        // The secret is generated only when it is missing or empty and is then stored, so later
        // calls return the same value.
        var s = sp.getString("obsSecret", null)
        if (s.isNullOrEmpty()) {
            val b = ByteArray(32); java.security.SecureRandom().nextBytes(b)
            // Each byte is formatted as two lowercase hex digits, so 32 bytes give a 64-character
            // string.
            s = b.joinToString("") { "%02x".format(it) }
            sp.edit().putString("obsSecret", s).apply()
        }
        return s
    }
    // last 30 observations [{"t","aid","head","res"}], newest first
    var obsLog: String
        get() = sp.getString("obsLog", "[]") ?: "[]"
        set(v) = sp.edit().putString("obsLog", v).apply()
    /**
     * Synchronized on this instance so that two concurrent adds through the same Prefs object
     * cannot both read the old log and lose an entry. Separate Prefs instances are not coordinated
     * by this.
     */
    @Synchronized
    fun obsLogAdd(aid: String, head: String, res: String) {
        val arr = try { JSONArray(obsLog) } catch (e: Exception) { JSONArray() }
        val out = JSONArray().put(JSONObject().put("t", System.currentTimeMillis())
            .put("aid", aid).put("head", head).put("res", res))
        // The new entry goes first, followed by at most 29 older ones, which keeps the log
        // newest-first and capped at 30.
        for (i in 0 until minOf(arr.length(), 29)) out.put(arr.optJSONObject(i))
        obsLog = out.toString()
    }
    // usage counts for the bubble hints
    var bubbleOpens: Int
        get() = sp.getInt("bubbleOpens", 0)
        set(v) = sp.edit().putInt("bubbleOpens", v).apply()
    var bubbleTour: Int
        get() = sp.getInt("bubbleTour", 0)
        set(v) = sp.edit().putInt("bubbleTour", v).apply()
    var fanUses: Int
        get() = sp.getInt("fanUses", 0)
        set(v) = sp.edit().putInt("fanUses", v).apply()
    var bubbleSeen: Long
        get() = sp.getLong("bubbleSeen", 0)
        set(v) = sp.edit().putLong("bubbleSeen", v).apply()
    var recentPush: String
        get() = sp.getString("recentPush", "[]") ?: "[]"
        set(v) = sp.edit().putString("recentPush", v).apply()
    // current FCM registration token
    var fcmToken: String
        get() = sp.getString("fcmToken", "") ?: ""
        set(v) = sp.edit().putString("fcmToken", v).apply()

    /** Persist/clear the currently armed car. */
    fun saveArmed(addr: String?, vehicleId: String?, name: String?) {
        // A null address clears the stored car. Otherwise the car is stored as one JSON string
        // with the save time, and a missing vehicle id or name becomes an empty string.
        if (addr == null) { sp.edit().remove("armed").apply(); return }
        sp.edit().putString("armed", JSONObject()
            .put("addr", addr).put("vehicleId", vehicleId ?: "")
            .put("name", name ?: "").put("ts", System.currentTimeMillis()).toString()).apply()
    }
    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON.
     */
    fun loadArmed(): JSONObject? = try {
        sp.getString("armed", null)?.let { JSONObject(it) }
    } catch (e: Exception) {
        null
    }
    /** Persist/clear the last BT-disconnect event (address and time). */
    fun saveDisconnect(addr: String?, ts: Long) {
        if (addr == null) { sp.edit().remove("btGone").apply(); return }
        sp.edit().putString("btGone", JSONObject().put("addr", addr).put("ts", ts).toString()).apply()
    }
    fun loadDisconnect(): JSONObject? = try {
        sp.getString("btGone", null)?.let { JSONObject(it) }
    } catch (e: Exception) {
        null
    }

    /** btMap address already bound to this vehicle, or null. */
    fun addrForVehicle(vehicleId: String?): String? {
        // A null or empty vehicle id matches nothing. Otherwise the btMap entries are scanned in
        // order, the first address bound to the vehicle is returned, and an empty address counts
        // as none.
        if (vehicleId.isNullOrEmpty()) return null
        return try {
            // If any element is not a JSON object, getJSONObject throws, and the catch makes the
            // whole lookup return null.
            val arr = JSONArray(btMap)
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .firstOrNull { it.optString("vehicleId") == vehicleId }
                ?.optString("addr")?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) { null }
    }

    /**
     * Addresses are compared ignoring case here, unlike the vehicle id comparison in
     * addrForVehicle.
     */
    fun btFor(addr: String): JSONObject? = try {
        JSONArray(btMap).let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .firstOrNull { it.optString("addr").equals(addr, ignoreCase = true) }
        }
    } catch (e: Exception) {
        null
    }
}
