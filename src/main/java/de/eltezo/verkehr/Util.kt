/*
 * Shared constants, great-circle distance between coordinates or Fix points, and a simple
 * time-plus-random ID generator.
 */
package de.eltezo.verkehr

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

const val BASE_URL = "https://app.example"

/** Startseite im App-Modus. */
const val HOME_URL = "$BASE_URL/?app_mode=1"

/**
 * Verkehrs-API. Die System-Eigenschaft "traffic.api" zeigt sie für einen Lauf oder Test auf diesen
 * Rechner.
 */
val TRAFFIC_API: String get() = System.getProperty("traffic.api") ?: "https://traffic.example/api.php"

val BUBBLE_ALL = listOf("ahead", "quick", "report", "news")

fun hav(a: Fix, b: Fix): Double = hav(a.lat, a.lon, b.lat, b.lon)

/** Großkreis-Entfernung in Metern (Haversine, Erddurchmesser 12 742 km). */
fun hav(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
    // Degree-to-radian factor. The differences are halved as the haversine formula requires.
    val r = 0.017453292519943295
    val dLa = (la2 - la1) * r / 2
    val dLo = (lo2 - lo1) * r / 2
    val h = sin(dLa) * sin(dLa) + cos(la1 * r) * cos(la2 * r) * sin(dLo) * sin(dLo)
    // min clamps rounding above 1 so that asin does not return NaN. For example, one degree of
    // latitude gives h≈7.6e-5 and about 111 195 m.
    return asin(min(1.0, sqrt(h))) * 1.2742E07
}

/** Zeitstempel zur Basis 36 plus sechs zufällige Zeichen. */
fun newId(): String {
    // Six characters drawn from 36 letters and digits follow the base-36 timestamp.
    val s = (1..6).map { "abcdefghijklmnopqrstuvwxyz0123456789".random(Random) }
        .joinToString("")
    return System.currentTimeMillis().toString(36) + s
}
