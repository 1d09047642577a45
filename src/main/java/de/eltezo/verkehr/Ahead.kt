package de.eltezo.verkehr

import android.content.Context
import kotlin.math.max

/** "Vor dir" – die nächste Warnung auf der aktuellen Straße. */
object Ahead {
    @Volatile var loc: RoadLoc? = null; private set
    @Volatile var top: RoadCore.Ahead? = null; private set     // nächste Warnung voraus
    @Volatile var more: Int = 0; private set           // weitere Warnungen nach der ersten
    @Volatile var aid: String? = null; private set     // aktive Straße, sonst null

    private var items: List<RoadCore.Inc> = emptyList()
    private var itemsAid = ""; private var itemsAt = 0L
    private var fetching = false
    private var lastCalc = 0L
    private var drawnM = 0.0               // Abstand beim letzten Neuzeichnen
    private val watch = PassWatch()        // misst, welche Stellen wir tatsächlich durchfahren
    private var lastHdg: Double? = null    // letzte sichere Fahrtrichtung – trägt über Langsamphasen
    private var offSince = 0L  // seit wann abseits einer passenden Straße

    fun reset() {
        watch.reset()
        top = null; more = 0; aid = null; loc = null
        items = emptyList(); itemsAid = ""; itemsAt = 0L
        offSince = 0L
    }

    fun onFix(ctx: Context, f: Fix) {
        // Fixes with accuracy above 80 are dropped before they can change the heading or the
        // throttle timer.
        if (f.acc > 80f) return          // zu ungenauer Standort → ignorieren
        // A negative spd means unknown and gives null. Otherwise it is scaled by 3.6, e.g. 10 →
        // 36.
        val speed = if (f.spd >= 0) f.spd * 3.6 else null
        // Richtung nur übernehmen, wenn sicher fahrend (oder Tempo unbekannt)
        if (f.hdg >= 0 && (speed == null || speed >= 8)) lastHdg = f.hdg.toDouble()
        val now = System.currentTimeMillis()
        // Full recalculation runs at most once every 5 s. The heading above is still taken from
        // every fix, so throttled fixes can keep it current.
        if (now - lastCalc < 5000) return
        lastCalc = now

        val roads = RoadData.roads
        if (roads == null) { RoadData.ensure(ctx); return }   // Daten (noch) nicht da
        val loc = RoadCore.locate(roads, f.lat, f.lon, lastHdg)
        this.loc = loc
        if (loc == null || !loc.onRoad || loc.cc != "DE") {
            // abseits/außerhalb → Durchfahrt weiter messen, nach 1 min Warnungen leeren
            watch.step(f.lat, f.lon, speed, null, emptyList())?.let { RoadData.obsSend(ctx, it) }
            if (offSince == 0L) offSince = now
            // offSince is set on the first off-road fix and cleared on any matching one, so
            // warnings are emptied only after more than 60 s continuously off.
            if (now - offSince > 60_000L && (aid != null || top != null)) {   // 1 min weg → wirklich leeren, Karte geht
                top = null; more = 0; aid = null; Bubble.sync(ctx)
            }
            return
        }
        offSince = 0L
        if (loc.road != aid) { aid = loc.road; Bubble.sync(ctx) }

        // Warnungen dieser Straße – nachziehen wenn noch keine / andere Straße / älter als 60 s
        if (!fetching && (loc.road != itemsAid || now - itemsAt > 60_000)) {
            // This keeps requests from overlapping. While one is pending, later fixes run calc
            // with the old items.
            fetching = true
            RoadData.incidents(loc.road) { incs ->
                fetching = false
                // A null result leaves items, itemsAid and itemsAt untouched, so a later fix for
                // this road requests them again.
                if (incs != null) { items = incs; itemsAid = loc.road; itemsAt = System.currentTimeMillis() }
                calc(ctx, loc, f, speed)
            }
        } else calc(ctx, loc, f, speed)
    }

    private fun calc(ctx: Context, loc: RoadLoc, f: Fix, speed: Double?) {
        val roads = RoadData.roads ?: return
        // Items from another road are never used. The list stays empty until the fetch for this
        // road has arrived.
        val list = if (itemsAid == loc.road) RoadCore.ahead(roads, loc, f.lat, f.lon, lastHdg, speed, items) else emptyList()
        // Durchfahrt lernen – NUR für unsere Straßen (itemsAid = die, von der `items` sind)
        if (Prefs(ctx).contribute && itemsAid == loc.road) watch.step(f.lat, f.lon, speed, loc.road, list)?.let { RoadData.obsSend(ctx, it) }
        // nur neu zeichnen, wenn sich tatsächlich etwas ändert
        val wasKey = top?.inc?.where; val haveKey = list.firstOrNull()?.inc?.where
        val wasTip = top?.inc?.head; val haveTip = list.firstOrNull()?.inc?.head
        val wasDist = top; val haveDist = list.firstOrNull()
        // A distance change alone counts only beyond 400 since the last redraw, so small steps
        // don't redraw the bubble.
        val changed = (wasKey != haveKey) || (wasTip != haveTip) || (list.size - 1 != more)
            || (haveDist != null && wasDist != null && kotlin.math.abs(haveDist.distM - drawnM) > 400)
        top = list.firstOrNull()
        more = max(0, list.size - 1)
        if (changed) { drawnM = haveDist?.distM ?: 0.0; Bubble.sync(ctx) }
    }
}
