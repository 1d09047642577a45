package de.eltezo.verkehr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the driving jobs rest on: drive detection, passing a jam, road position and what lies ahead. */
class RoadRulesTest {
    private val lat0 = 48.0
    private val a9 = mapOf("DE:A9" to listOf(
        Junc(48.3, 11.6, "67", "München-Nord"), Junc(48.4, 11.6, "66", "Eching"),
        Junc(48.5, 11.6, "65", "Allershausen"), Junc(48.6, 11.6, "64", "Pfaffenhofen")))

    @Test fun driveStartsAfter500mOrTwentyFastSecondsAndEndsAfterTenStillMinutes() {
        val d = DriveDetect(); d.reset(1_000)
        assertEquals(0, d.step(1_000, lat0, 11.0, 10.0))
        assertEquals(0, d.step(60_000, lat0 + north(300.0), 11.0, 10.0))
        assertEquals(1, d.step(100_000, lat0 + north(520.0), 11.0, 10.0))
        val fast = DriveDetect(); fast.reset(1_000)
        assertEquals(0, fast.step(1_000, lat0, 11.0, 30.0))
        assertEquals(0, fast.step(20_000, lat0 + north(150.0), 11.0, 10.0))   // slowed down: clock restarts
        assertEquals(0, fast.step(21_000, lat0 + north(160.0), 11.0, 30.0))
        assertEquals(1, fast.step(41_000, lat0 + north(330.0), 11.0, 30.0))
        // jitter under 100 m is no movement: ten minutes of it end the drive
        assertEquals(0, fast.step(300_000, lat0 + north(400.0), 11.0, 0.0))
        assertEquals(0, fast.step(640_000, lat0 + north(420.0), 11.0, 0.0))
        assertEquals(-1, fast.step(642_000, lat0 + north(380.0), 11.0, 0.0))
        assertEquals(601_000L, fast.idleMs(642_000))
    }

    private fun jam(kind: String = "jam", sure: Boolean = true) = { m: Double ->
        listOf(RoadCore.Ahead(RoadCore.Inc("Stau", "critical", 10, "1,5", "", "", 48.1, 11.0, "i1", kind), m, sure))
    }

    /** Approaches from 1400 m at kmh, passes, then drives on 210 m a step. */
    private fun pass(w: PassWatch, kmh: Double, ahead: (Double) -> List<RoadCore.Ahead> = jam()): PassWatch.Result? {
        var lat = lat0
        for (m in listOf(1400.0, 900.0, 400.0, 100.0)) { assertNull(w.step(lat, 11.0, kmh, "A9", ahead(m))); lat += north(500.0) }
        for (i in 0 until 3) { w.step(lat, 11.0, kmh, "A9", emptyList())?.let { return it }; lat += north(210.0) }
        return null
    }

    @Test fun passWatchJudgesHowAJamWasPassed() {
        assertEquals(1, pass(PassWatch(), 80.0)!!.res)
        assertEquals(3, pass(PassWatch(), 10.0)!!.res)
        assertEquals(2, pass(PassWatch(), 45.0)!!.res)
        assertEquals(1, pass(PassWatch(), 45.0, jam("closure"))!!.res)   // closures count as free from 30 km/h
        assertNull(pass(PassWatch(), 80.0, jam(sure = false)))
        assertNull(pass(PassWatch(), 80.0, jam("works")))
        assertEquals(80, pass(PassWatch(), 80.0)!!.kmh)
    }

    @Test fun passWatchDropsVanishedJamsAndRouteChanges() {
        val w = PassWatch()
        assertNull(w.step(lat0, 11.0, 80.0, "A9", jam()(1400.0)))
        assertNull(w.step(lat0 + north(500.0), 11.0, 80.0, "A9", emptyList()))   // gone 1400 m early
        assertNull(w.step(lat0 + north(900.0), 11.0, 80.0, "A9", emptyList()))
        val v = PassWatch()
        v.step(lat0, 11.0, 80.0, "A9", jam()(1000.0)); v.step(lat0, 11.0, 80.0, "A9", jam()(500.0))
        assertNull(v.step(lat0, 11.0, 80.0, "A92", emptyList()))   // left the road before passing
    }

    @Test fun locateFindsRoadPositionAndDirection() {
        val on = RoadCore.locate(a9, 48.35, 11.6, 0.0)!!
        assertTrue(on.onRoad)
        assertEquals("A9", on.road); assertEquals("DE", on.cc)
        assertEquals("66", (if (on.ahead == 'a') on.a else on.b!!).ref)
        assertEquals(66.5, on.pos()!!, 0.01)
        assertEquals(-1, on.dir())
        assertFalse(RoadCore.locate(a9, 48.35, 11.65, 0.0)!!.onRoad)
        assertNull(RoadCore.locate(a9, 50.0, 8.0, 0.0))
    }

    @Test fun aheadKeepsOwnDirectionInFrontSortedByDistance() {
        val stau = RoadCore.Inc("Stau", "critical", 15, "2", "", "München -> Nürnberg", 48.55, 11.6, "i1", "jam")
        val works = RoadCore.Inc("Baustelle", "works", null, null, "", "Nürnberg -> München", 48.40, 11.601, "i2", "works")
        val behind = RoadCore.Inc("Unfall", "critical", null, null, "", "München -> Nürnberg", 48.32, 11.6, "i3", "accident")
        val me = RoadCore.locate(a9, 48.35, 11.6, 0.0)!!
        val withHeading = RoadCore.ahead(a9, me, 48.35, 11.6, 0.0, 100.0, listOf(works, stau, behind))
        assertEquals(listOf("i1"), withHeading.map { it.inc.id })
        assertTrue(withHeading[0].sure)
        val noHeading = RoadCore.ahead(a9, me, 48.35, 11.6, null, null, listOf(stau, works, behind))
        assertEquals(listOf("i3", "i2"), noHeading.map { it.inc.id })
    }

    @Test fun sosLinesTellWhereYouAre() {
        assertEquals(listOf("Keine Autobahn in der Nähe"), RoadCore.sosLines(null))
        val off = RoadCore.sosLines(RoadCore.locate(a9, 48.35, 11.65, 0.0))
        assertEquals("Nicht auf der Autobahn", off[0])
        assertTrue(off[1].startsWith("Autobahn A9 in der Nähe: AS "))
        assertEquals("A9 · Fahrtrichtung Eching", RoadCore.sosLines(RoadCore.locate(a9, 48.35, 11.6, 0.0))[0])
        assertEquals("Fahrtrichtung unbekannt", RoadCore.sosLines(RoadCore.locate(a9, 48.35, 11.6, null))[1])
    }

    @Test fun numbersAndDistancesRead() {
        assertEquals(12.0, Junc(0.0, 0.0, "12c", "").num!!, 0.0)
        assertEquals(2.5, Junc(0.0, 0.0, "2,5", "").num!!, 0.0)
        assertNull(Junc(0.0, 0.0, "B12", "").num)
        val loc = RoadLoc("DE:A9", Junc(0.0, 0.0, "10", ""), Junc(0.0, 0.0, "20", ""), 0.1, 30.0, 10.0, false, true, 'b', null, null, 0.0)
        assertEquals(17.5, loc.pos()!!, 1e-9)
        assertTrue(loc.precise)
        assertEquals(1, loc.dir())
        assertEquals(listOf("50 m", "950 m", "3,5 km", "12 km"), listOf(20.0, 940.0, 3460.0, 12400.0).map { RoadCore.dist(it) })
    }
}
