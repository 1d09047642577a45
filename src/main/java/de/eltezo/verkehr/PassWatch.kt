package de.eltezo.verkehr

/** Pure Staukorb-Logik (keine Android-Abhaengigkeiten -> Off-Device-Tests moeglich). Nimmt Fahrt-Samples entgegen
 *  und entscheidet, ob ein zuvor voraus gemeldeter Stau tatsaechlich durchfahren wurde — und wie (mit/ohne Stopp). */
class PassWatch {
    class Result(val id: String, val aid: String, val head: String, val res: Int, val kmh: Int)

    private var id = ""; private var aid = ""; private var head = ""; private var kind = ""
    private var near = false          // Inzident war schon mindestens einmal voraus nah dran
    private var lastDist = Double.MAX_VALUE
    private var after = -1.0; private var sum = 0.0; private var n = 0; private var slow = 0
    /**
     * hasP and the last position survive reset, so a new watch measures its first step from the
     * previous sample.
     */
    private var hasP = false
    private var pLat = 0.0; private var pLon = 0.0

    fun reset() { id = ""; aid = ""; head = ""; kind = ""; near = false; lastDist = Double.MAX_VALUE; after = -1.0; sum = 0.0; n = 0; slow = 0 }

    private fun useful(k: String) = k == "jam" || k == "slow" || k == "accident" || k == "closure"

    fun step(lat: Double, lon: Double, kmh: Double?, onAid: String?, list: List<RoadCore.Ahead>): Result? {
        val t = list.firstOrNull()
        val del = if (hasP) RoadCore.distKm(pLat, pLon, lat, lon) * 1000.0 else 0.0
        pLat = lat; pLon = lon; hasP = true
        if (id.isEmpty()) {
            if (t == null || onAid == null || !t.sure || t.inc.id.isEmpty() || !useful(t.inc.kind)) return null
            val leng = if (t.inc.kind == "jam" || t.inc.kind == "slow") (t.inc.len?.replace(',', '.')?.toDoubleOrNull() ?: 0.0) * 1000 else 0.0
            // Arming radius is the reported length capped at 5 km, but never under 500 m: "1,5"
            // arms from 1500 m, "12" from 5000 m, accidents and closures from 500 m.
            if (t.distM > maxOf(500.0, minOf(leng, 5000.0))) return null   // 500 m-Mindestweg: auch ein ~0,2-km-Berichtsstau muss wirklich beobachtet sein
            id = t.inc.id; aid = onAid; head = t.inc.head; kind = t.inc.kind; near = true; lastDist = t.distM
        }
        // A null onAid also differs from the stored route, so losing the route ends the watch as
        // well.
        if (onAid != aid) { val r = finish(); reset(); return r }   // Strecke gewechselt -> auswerten
        if (kmh != null) { sum += kmh; n++; if (kmh < 30) slow++ }
        if (after < 0) {
            val a = list.find { it.inc.id == id }
            if (a != null) { lastDist = a.distM; return null }      // Stau noch voraus -> weiter beobachten
            if (lastDist > 400) { reset(); return null }            // verschwand waehrend noch viel Luft war
            after = 0.0
        } else after += del
        // after holds the meters driven since the incident left the list, so the verdict comes 400
        // m later.
        if (after >= 400) { val r = finish(); reset(); return r }
        // Past 2000 samples the watch is dropped without a result.
        if (n > 2000) reset()
        return null
    }

    private fun finish(): Result? {
        // No result unless the incident was passed and at least 3 speeds were recorded.
        if (after < 0 || n < 3) return null
        val avg = sum / n
        // >170 km/h: kein Stau gesehen, nichts melden
        if (avg > 170) return null
        val clr = if (kind == "closure") 30.0 else 60.0   // Sperrungen: niedrigere Schwelle fuer "frei"
        val res = when {
            avg < 20 -> 3                              // voll gestanden
            // Integer form of slow/n < 0.3: with 10 samples, at most 2 may be below 30 km/h.
            avg >= clr && slow * 10 < n * 3 -> 1       // frei (<30% der Samples unter 30)
            else -> 2                                  // ging sehr langsam
        }
        return Result(id, aid, head, res, Math.round(avg).toInt())
    }
}
