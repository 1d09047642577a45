package de.eltezo.verkehr

/**
 * Erkennt, wann wirklich gefahren wird – und wann das Auto steht.
 */
class DriveDetect {

    var driving = false
        private set

    private var lastMoveAt = 0L          // letzte nennenswerte Bewegung – daran wird das Ende gemessen
    private var aLat = 0.0; private var aLon = 0.0; private var hasA = false  // Bezugspunkt für "ist er weggefahren"
    private var speedSince = 0L          // seit wann schon über der Parktempo-Grenze
    private val recent = ArrayDeque<Triple<Long, Double, Double>>()   // (t, lat, lon) – kommt nach 2 min raus

    fun reset(now: Long) { driving = false; lastMoveAt = now; hasA = false; recent.clear(); speedSince = 0L }
    fun idleMs(now: Long): Long = now - lastMoveAt

    /** @return -1 = gerade beendet, 0 = keine Änderung, 1 = gerade begonnen          */
    fun step(t: Long, lat: Double, lon: Double, kmh: Double): Int {
        // The first call sets lastMoveAt, so idle time isn't measured from 0.
        if (lastMoveAt == 0L) lastMoveAt = t

        // Bewegung = verlassen wir einen Bezugspunkt von über 100 m?
        if (!hasA || RoadCore.distKm(aLat, aLon, lat, lon) * 1000 > 100) {
            // Placing the first anchor isn't movement. Only leaving it by more than 100 m is.
            if (hasA) lastMoveAt = t
            aLat = lat; aLon = lon; hasA = true
        }

        // Fixes der letzten zwei Minuten (mindestens zwei bleiben stehen).
        recent.addLast(Triple(t, lat, lon))
        // At least two fixes stay even after a long gap, so the oldest can still be compared with
        // the current one.
        while (recent.size > 2 && t - recent.first().first > 120_000) recent.removeFirst()

        // This keeps the first time at 25 or more; any slower fix resets it to 0.
        speedSince = if (kmh >= 25) (if (speedSince == 0L) t else speedSince) else 0L

        val was = driving
        // This measures from the oldest fix in the window, so it means 500 m within about two
        // minutes.
        val weggefahren = recent.size >= 2 && RoadCore.distKm(recent.first().second, recent.first().third, lat, lon) * 1000 >= 500
        // Beginn: 500 m Bewegung – oder 20 s fest über der Parktempo-Grenze fahren.
        if (!driving) {
            if (weggefahren) driving = true
            else if (speedSince > 0 && t - speedSince >= 20_000) driving = true
        }
        // Ende: 10 min ohne Bewegung über 100 m.
        if (driving && t - lastMoveAt > 600_000) driving = false
        return if (driving == was) 0 else if (driving) 1 else -1
    }
}
