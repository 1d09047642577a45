/*
 * Keeps each trip as a JSON metadata file and a CSV file of fixes in a trips directory under the
 * app's files. begin writes the metadata and then passes the seed fixes through add. add raises
 * the counter n and appends a line numbered n, ack raises the acked mark, and syncJson exports
 * only the lines numbered above that mark. end sets endTs once, and active returns the open trip
 * with the latest start. All public methods synchronize on the store instance, so metadata
 * read-modify-write cycles on one instance do not interleave.
 */
package de.eltezo.verkehr

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Trip storage: fixes get appended to a flat CSV file immediately, metadata is
 * written to a temp file and renamed into place. A trip counts as active until
 * endTs is set.
 */
class TripStore(ctx: Context) {
    private val dir = File(ctx.applicationContext.filesDir, "trips").apply { mkdirs() }

    private fun metaFile(id: String) = File(dir, "${safe(id)}.json")
    private fun fixFile(id: String) = File(dir, "${safe(id)}.fix")
    /**
     * Keeps only letters, digits, underscore and hyphen, so no path separator reaches a file name;
     * ids like "a/b" and "ab" therefore share the same files.
     */
    private fun safe(id: String) = id.replace(Regex("[^a-zA-Z0-9_-]"), "")

    /**
     * A missing or unparsable metadata file gives null, which every caller treats as no such trip.
     */
    private fun readMeta(id: String): JSONObject? = try {
        val f = metaFile(id); if (f.exists()) JSONObject(f.readText()) else null
    } catch (_: Exception) { null }

    private fun writeMeta(m: JSONObject) {
        val f = metaFile(m.getString("id"))
        val tmp = File(dir, "${f.name}.tmp")
        tmp.writeText(m.toString()); tmp.renameTo(f)
    }

    @Synchronized fun exists(id: String) = metaFile(id).exists()

    @Synchronized fun begin(id: String, vehicleId: String?, vehicleName: String?, src: String, seed: List<Fix>, addr: String? = null) {
        // An existing trip is left as is, so a repeated begin neither resets n and acked nor
        // appends the seed again.
        if (metaFile(id).exists()) return
        writeMeta(JSONObject().put("id", id).put("vehicleId", vehicleId ?: JSONObject.NULL)
            .put("vehicleName", vehicleName ?: "").put("src", src)
            .put("addr", addr ?: "")
            .put("startTs", seed.firstOrNull()?.t ?: System.currentTimeMillis())
            .put("endTs", 0L).put("n", 0).put("acked", 0))
        for (f in seed) add(id, f)
    }

    @Synchronized fun add(id: String, f: Fix): Int {
        val m = readMeta(id) ?: return 0
        // Fixes are numbered from 1; after three adds n is 3 and the last CSV line starts with
        // "3,". Without metadata nothing is appended and 0 is returned.
        val n = m.optInt("n") + 1
        File(dir, "${safe(id)}.fix").appendText("$n,${f.t},${f.lat},${f.lon},${f.acc},${f.spd},${f.hdg}\n")
        m.put("n", n); writeMeta(m); return n
    }

    /** Most recent sign of life; 0 when nothing is known. */
    @Synchronized fun lastActivity(id: String): Long {
        val f = File(dir, "${safe(id)}.fix")
        val m = readMeta(id)
        // Uses whichever is later, the trip's start or the last write to its fix file.
        return maxOf(m?.optLong("startTs") ?: 0L, if (f.exists()) f.lastModified() else 0L)
    }

    @Synchronized fun end(id: String, ts: Long) {
        val m = readMeta(id) ?: return
        // Only the first end call sets the timestamp; later calls are ignored.
        if (m.optLong("endTs") == 0L) { m.put("endTs", ts); writeMeta(m) }
    }

    /** (Re)assigns the trip's vehicle. */
    @Synchronized fun setVehicle(id: String, vehicleId: String?, name: String?) {
        val m = readMeta(id) ?: return
        m.put("vehicleId", vehicleId ?: JSONObject.NULL).put("vehicleName", name ?: "")
        writeMeta(m)
    }

    @Synchronized fun setCont(id: String, since: Long, prevM: Double, join: Boolean) {
        val m = readMeta(id) ?: return
        m.put("contSince", since).put("contM", prevM).put("join", join); writeMeta(m)
    }
    @Synchronized fun addStopAns(id: String, at: Long, k: String) {
        val m = readMeta(id) ?: return
        val a = m.optJSONArray("stopAns") ?: JSONArray()
        a.put(JSONObject().put("at", at).put("k", k)); m.put("stopAns", a); writeMeta(m)
    }

    /** Marks all fixes up to idx as acknowledged. */
    @Synchronized fun ack(id: String, idx: Int) {
        val m = readMeta(id) ?: return
        // The mark only moves upward: ack 5 then ack 3 keeps 5.
        if (idx > m.optInt("acked")) { m.put("acked", idx); writeMeta(m) }
    }

    @Synchronized fun delete(id: String) { metaFile(id).delete(); fixFile(id).delete() }

    @Synchronized fun list(): List<JSONObject> =
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { try { JSONObject(it.readText()) } catch (_: Exception) { null } }
            .sortedBy { it.optLong("startTs") }

    /**
     * list is sorted by startTs, so this picks the open trip that started last.
     */
    @Synchronized fun active(): JSONObject? = list().lastOrNull { it.optLong("endTs") == 0L }

    /** All trips with their unacknowledged fixes as JSON. */
    @Synchronized fun syncJson(): String {
        val trips = JSONArray()
        for (m in list()) {
            val acked = m.optInt("acked")
            val fixes = JSONArray()
            val fr = File(dir, "${safe(m.getString("id"))}.fix")
            if (fr.exists()) fr.forEachLine { line ->
                val p = line.split(',')
                if (p.size >= 7) {
                    val n = p[0].toIntOrNull() ?: return@forEachLine
                    if (n > acked) fixes.put(JSONArray()
                        .put(n).put(p[1].toLong()).put(p[2].toDouble()).put(p[3].toDouble())
                        .put(p[4].toDouble()).put(p[5].toDouble()).put(p[6].toDouble()))
                }
            }
            trips.put(JSONObject(m.toString()).put("fixes", fixes))
        }
        return JSONObject().put("trips", trips).toString()
    }

    @Synchronized fun distance(id: String): Double {
        var d = 0.0; var prev: Fix? = null
        val fr = File(dir, "${safe(id)}.fix"); if (!fr.exists()) return 0.0
        fr.forEachLine { line ->
            val p = line.split(',')
            if (p.size >= 7) {
                val f = Fix(p[1].toLong(), p[2].toDouble(), p[3].toDouble(), p[4].toFloat(), p[5].toFloat(), p[6].toFloat())
                // Fixes with accuracy above 40 are ignored, and the first remaining one becomes
                // the anchor. A step counts only when hav from the anchor is at least 10; only
                // then does the anchor move, so small jitter adds up against the same point until
                // it passes that threshold.
                if (f.acc <= 40f) { prev?.let { val h = hav(it, f); if (h >= 10) { d += h; prev = f } } ?: run { prev = f } }
            }
        }
        return d
    }
}
