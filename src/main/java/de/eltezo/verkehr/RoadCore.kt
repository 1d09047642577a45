/*
 * Turns a position fix into a place on a road network and builds German SOS text from it.
 * Great-circle distance and bearing helpers feed locate, which projects nearby junctions onto a
 * local kilometre plane and chooses the junction pair that brackets the fix. ahead filters
 * incidents by radius, heading and road side, and calls locate again with only set to the own road
 * key to place each incident on that same road. The formatting functions render a RoadLoc as text
 * lines. The object keeps no state, so each call depends only on its arguments.
 */
package de.eltezo.verkehr

import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Pure road-geometry model — position on the road network, "what's ahead" logic, German
 *  SOS phrasing. */
object RoadCore {

    /**
     * Haversine distance in km on a sphere of radius 6371. The min(1.0, …) clamps rounding
     * overshoot so asin never receives a value above 1.
     */
    fun distKm(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        val dLa = (la2 - la1) * (Math.PI / 180) / 2; val dLo = (lo2 - lo1) * (Math.PI / 180) / 2
        val a = sin(dLa) * sin(dLa) + cos(la1 * (Math.PI / 180)) * cos(la2 * (Math.PI / 180)) * sin(dLo) * sin(dLo)
        return 2 * 6371 * asin(min(1.0, sqrt(a)))
    }

    /**
     * Gives the smallest angle between two headings, from 0 to 180. For example, 350 and 10 give
     * 340 % 360 = 340, which is above 180, so the result is 20.
     */
    fun angDiff(a: Double, b: Double): Double { val d = abs(a - b) % 360; return if (d > 180) 360 - d else d }
    /**
     * Initial bearing from the first point to the second, in degrees clockwise from north. The
     * +360 and % 360 bring it into [0, 360).
     */
    fun bearing(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        val p1 = la1 * (Math.PI / 180); val p2 = la2 * (Math.PI / 180); val dL = (lo2 - lo1) * (Math.PI / 180)
        val y = sin(dL) * cos(p2); val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dL)
        return (atan2(y, x) / (Math.PI / 180) + 360) % 360
    }

    private data class Seg(val t: Double, val d: Double, val len: Double)
    /**
     * t is the unclamped projection parameter (0 at a, 1 at b), and d is the distance to the
     * closest point on the clamped segment. For a zero-length segment, t is 0 and d is the
     * distance to a.
     */
    private fun seg(ax: Double, ay: Double, bx: Double, by: Double, px: Double, py: Double): Seg {
        val vx = bx - ax; val vy = by - ay; val l2 = vx * vx + vy * vy
        val t = if (l2 > 0) ((px - ax) * vx + (py - ay) * vy) / l2 else 0.0
        val tc = max(0.0, min(1.0, t)); val dx = ax + tc * vx - px; val dy = ay + tc * vy - py
        return Seg(t, sqrt(dx * dx + dy * dy), sqrt(l2))
    }

    /**
     * x and y are kilometres east and north of the fix, which sits at the origin, and d is the
     * straight distance.
     */
    private data class Near(val j: Junc, val x: Double, val y: Double, val d: Double)

    /**
     * For each road, the score is the distance to the best bracketing segment plus 1 % of that
     * segment's length. A road with no valid pair falls back to its nearest junction plus 3, and
     * the lowest score across roads wins. Separately, nearKey, near and bestFar track the single
     * nearest junction over all roads. Returns null when no road has a junction within 40 km.
     */
    fun locate(roads: Map<String, List<Junc>>, lat: Double, lon: Double, hdg: Double?, only: String? = null): RoadLoc? {
        // metric projection (km): longitude degrees shrink with latitude
        val kx = cos(lat * Math.PI / 180) * 111.32
        data class Cand(val key: String, val a: Near, val b: Near?, val d: Double, val t: Double,
                        val len: Double, val single: Boolean, val score: Double)

        var best: Cand? = null
        var bestFar: Double = Double.MAX_VALUE
        var nearKey: String? = null; var near: Junc? = null
        for ((key, pts) in roads) {
            if (only != null && key != only) continue
            val n = ArrayList<Near>()
            for (p in pts) {
                // Cheap box filter before projecting. 0.4° of latitude is about 44 km, so the 40
                // km radius check below is the one that usually decides.
                if (abs(p.lat - lat) > 0.4 || abs(p.lon - lon) > 0.6) continue
                val x = (p.lon - lon) * kx; val y = (p.lat - lat) * 110.57
                val d = sqrt(x * x + y * y)
                if (d < 40) n.add(Near(p, x, y, d))
            }
            if (n.isEmpty()) continue
            n.sortBy { it.d }
            if (n[0].d < bestFar) { bestFar = n[0].d; nearKey = key; near = n[0].j }
            // Only the eight nearest junctions are paired, which bounds the pair loop to 28 pairs
            // per road.
            val head = n.take(8)
            var bC: Cand? = null
            for (i in head.indices) for (j in i + 1 until head.size) {
                val a = head[i]; val b = head[j]
                if (a.x * b.x + a.y * b.y >= 0) continue            // both same side → can't bracket the road
                val sm = seg(a.x, a.y, b.x, b.y, 0.0, 0.0)          // distance of the own position (origin) to segment a–b
                if (sm.len > 45 || sm.len < 0.3) continue
                var ok = true
                for (k in head.indices) { if (k == i || k == j) continue
                    val q = seg(a.x, a.y, b.x, b.y, head[k].x, head[k].y)
                    // Rejects pairs that skip over a junction. If any other nearby junction
                    // projects strictly inside the segment (2–98 %) within 2 km of it, then a and
                    // b are not neighbours.
                    if (q.t > 0.02 && q.t < 0.98 && q.d < 2.0) { ok = false; break } }
                if (!ok) continue
                // Example: a fix 0.5 km off a 10 km segment scores 0.6, while a fallback junction
                // 1 km away scores 4. A bracketing pair therefore usually beats the fallback.
                val score = sm.d + sm.len * 0.01
                if (bC == null || score < bC.score) bC = Cand(key, a, b, sm.d, max(0.0, min(1.0, sm.t)), sm.len, false, score)
            }
            // no bracketing pair: fall back to the nearest junction (score = its distance + 3)
            if (bC == null) { val s0 = head[0]; bC = Cand(key, s0, null, s0.d, 0.0, 0.0, true, s0.d + 3) }
            if (best == null || bC.score < best.score) best = bC
        }
        val bb = best ?: return null
        var ahead: Char? = null; var da = 0.0; var db = 0.0
        if (!bb.single && bb.b != null) {
            // Distances along the segment to a and b. For example, t = 0.25 on an 8 km segment
            // gives 2 km and 6 km.
            da = bb.t * bb.len; db = (1 - bb.t) * bb.len
            if (hdg != null) {                                      // heading must be within 100° of one of the two junctions
                // atan2(x, y), with x east and y north, yields the compass bearing from the fix to
                // each junction. ahead names the junction whose bearing is closer to the heading.
                val b1 = (atan2(bb.a.x, bb.a.y) * 180 / Math.PI + 360) % 360
                val b2 = (atan2(bb.b.x, bb.b.y) * 180 / Math.PI + 360) % 360
                val dA = angDiff(hdg, b1); val dB = angDiff(hdg, b2)
                if (min(dA, dB) < 100) ahead = if (dB < dA) 'b' else 'a'
            }
        }
        /**
         * The on-road flag is true only for a bracketing pair whose segment lies less than 1.5 km
         * away.
         */
        return RoadLoc(bb.key, bb.a.j, bb.b?.j, bb.d, da, db, bb.single, !bb.single && bb.d < 1.5, ahead, nearKey, near, bestFar)
    }

    class Inc(
        val head: String,
        val sev: String,
        val delay: Int?,
        val len: String?,
        val where: String,
        val dir: String,
        val lat: Double,
        val lon: Double,
        /** Quellen-ID der Meldung (Standard: leer). */
        val id: String = "",
        /** Kategorie der Meldung (Standard: leer). */
        val kind: String = "",
    )

    // ───── "Was liegt vor dir" ─────
    class Ahead(val inc: Inc, val distM: Double, val sure: Boolean)

    /**
     * Example: "AS Köln-Süd" becomes "as koeln-sued", then loses the "as " prefix, then becomes
     * "koeln sued".
     */
    fun normName(x: String): String =
        x.lowercase(Locale.GERMANY).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
            .replace(Regex("^\\s*(as|ak|ad|anschlussstelle|kreuz|dreieck)\\s+"), "")
            .replace(Regex("[^a-z0-9]+"), " ").trim()

    /** Zielorte einer Meldungs-Richtung ("… → Leipzig" / "Richtung Leipzig"); Ausbaustrecken
     *  behalten ihre Suffixe ("Richtung Herbolzheim - Freiburg") — sideOf bewertet dann das erste Token. */
    fun dirNames(dir: String): Pair<String, String>? {
        /**
         * Matches "X -> Y" or "X → Y" and strips a leading road number from X. For example, "A5
         * Karlsruhe → Basel" gives ("Karlsruhe", "Basel").
         */
        val d = Regex("([^\\n>|]+?)\\s*(?:->|→)\\s*([^\\n|]+)").find(dir)
        if (d != null) return Pair(d.groupValues[1].replace(Regex("^\\s*A\\s?\\d+\\s*", RegexOption.IGNORE_CASE), "").trim(), d.groupValues[2].trim())
        /**
         * The "Richtung Y" form has no origin, so the first element is empty. The function returns
         * null when neither form matches.
         */
        val rr = Regex("Richtung\\s+(.+)", RegexOption.IGNORE_CASE).find(dir) ?: return null
        return Pair("", rr.groupValues[1].trim())
    }

    /** Relative Seite (−1/0/+1) einer benannten Stelle gemessen an Station [n]; 0 = unklar. */
    fun sideOf(js: List<Junc>, name: String, n: Double): Int {
        // Only the first normalised token is searched, and tokens shorter than three characters
        // give 0.
        val tok = normName(name).split(' ').firstOrNull() ?: return 0
        if (tok.length < 3) return 0
        var side = 0
        for (c in js) {
            if (!normName(c.name).contains(tok)) continue
            // Any matching junction without a num makes the side unknown.
            val num = c.num ?: return 0
            if (abs(num - n) < 0.5) return 0                         // gleiche Station → Entfernung entscheidet
            val s = if (num > n) 1 else -1
            if (side != 0 && s != side) return 0                     // verschiedene Stationen → mehrdeutig
            side = s
        }
        return side
    }

    /** Incidents lying ahead, sorted by distance. */
    fun ahead(roads: Map<String, List<Junc>>, me: RoadLoc, lat: Double, lon: Double,
              hdg: Double?, kmh: Double?, items: List<Inc>): List<Ahead> {
        // Heading is used only when speed is unknown or at least 8 km/h. With a usable heading the
        // search radius is 30 km; without one it is 15 km.
        val haveHdg = hdg != null && (kmh == null || kmh >= 8)
        val maxM = if (haveHdg) 30000.0 else 15000.0
        val juncs = roads[me.key].orEmpty()
        val mePos = if (haveHdg) me.pos() else null
        val meDir = if (haveHdg) me.dir() else 0
        val out = ArrayList<Ahead>()
        for (it in items) {
            val d = distKm(lat, lon, it.lat, it.lon) * 1000
            if (d > maxM) continue
            // Incidents more than 75° off the current heading are dropped.
            if (haveHdg && angDiff(bearing(lat, lon, it.lat, it.lon), hdg!!) > 75) continue
            var sure = false
            if (mePos != null && meDir != 0) {
                val ip = locate(roads, it.lat, it.lon, null, only = me.key)?.pos()
                if (ip != null) {
                    val names = dirNames(it.dir)
                    // First the side of the destination name is tried. If that is unknown, the
                    // origin name is tried with its sign flipped, because the origin lies opposite
                    // the direction of travel.
                    var s = names?.let { sideOf(juncs, it.second, ip) } ?: 0
                    if (s == 0 && names != null && names.first.isNotEmpty()) s = -sideOf(juncs, names.first, ip)
                    if (s != 0 && s != meDir) continue                   // nicht in deiner Richtung
                    // Tolerance is 0.3 for precise locations and 1.0 otherwise. For example, with
                    // meDir 1, mePos 100 and ip 99.5, the value is −0.5: a precise location skips
                    // the incident, an imprecise one keeps it.
                    if ((ip - mePos) * meDir < (if (me.precise) -0.3 else -1.0)) continue  // liegt hinter dir
                    // sure is set only when the incident's direction side could be determined.
                    sure = s != 0
                }
            }
            out.add(Ahead(it, d, sure))
        }
        out.sortBy { it.distM }
        return out
    }

    /**
     * Below 10 km, one decimal with a German comma is shown, so 3.46 becomes "3,5 km". Otherwise
     * the value is rounded to a whole number, so 12.6 becomes "13 km".
     */
    fun km(v: Double) = (if (v < 10) "%.1f".format(Locale.GERMANY, Math.rint(v * 10) / 10) else "${Math.rint(v).toLong()}") + " km"
    /**
     * Below 950 m, rounds to steps of 50 m with a floor of 50 m, so 730 becomes "750 m" and 12
     * becomes "50 m".
     */
    fun dist(m: Double): String = if (m < 950) "${max(50L, (Math.rint(m / 50) * 50).toLong())} m" else km(m / 1000)
    fun jName(j: Junc, bare: Boolean = false): String {
        // Junctions whose name already contains Kreuz, Dreieck, Knoten or an AK/AD prefix keep
        // their name, and the others get "AS " unless bare is set. A ref is appended in
        // parentheses unless it looks like a decimal such as "12,3".
        val named = Regex("kreuz|dreieck|knoten|^A[KD]\\s", RegexOption.IGNORE_CASE).containsMatchIn(j.name)
        val nm = if (j.name.isNotEmpty()) (if (named || bare) j.name else "AS ${j.name}")
                 else if (j.ref.isNotEmpty()) "Anschlussstelle" else "?"
        return if (bare) nm else nm + (if (j.ref.isNotEmpty() && !Regex("^\\d+[,.]\\d+$").matches(j.ref)) " (${j.ref})" else "")
    }

    // ───── SOS text ─────
    fun sosLines(loc: RoadLoc?): List<String> {
        if (loc == null) return listOf("Keine Autobahn in der Nähe")
        val road = loc.road + if (loc.cc == "AT") " (Österreich)" else ""
        if (!loc.onRoad) {
            val out = arrayListOf("Nicht auf der Autobahn")
            if (loc.near != null && loc.nearD < 8 && loc.nearKey != null)
                // Shows the part of the road key after ':', and only when the nearest junction is
                // under 8 km away.
                out.add("Autobahn ${loc.nearKey.substringAfter(':')} in der Nähe: ${jName(loc.near)}, ${km(loc.nearD)}")
            return out
        }
        // A single-junction location gives only the junction and its distance.
        val b = loc.b ?: return listOf("$road bei ${jName(loc.a)}", "ca. ${km(loc.d)} entfernt")
        // With 'a', travel is toward a, so b has been passed dB ago and dA remains. With 'b', the
        // roles mirror.
        return when (loc.ahead) {
            'a' -> listOf("$road · Fahrtrichtung ${jName(loc.a, true)}", "zwischen ${jName(b)} und ${jName(loc.a)}",
                "ca. ${km(loc.dB)} nach ${jName(b, true)} · noch ${km(loc.dA)} bis ${jName(loc.a, true)}")
            'b' -> listOf("$road · Fahrtrichtung ${jName(b, true)}", "zwischen ${jName(loc.a)} und ${jName(b)}",
                "ca. ${km(loc.dA)} nach ${jName(loc.a, true)} · noch ${km(loc.dB)} bis ${jName(b, true)}")
            else -> listOf("$road zwischen ${jName(loc.a, true)} und ${jName(b, true)}",
                "Fahrtrichtung unbekannt",
                "${jName(loc.a, true)} ${km(loc.dA)} · ${jName(b, true)} ${km(loc.dB)}")
        }
    }

}
