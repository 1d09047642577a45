package de.eltezo.verkehr

/** Matched street position: one or two neighbouring junctions. */
class RoadLoc(
    val key: String,          // "cc:StreetName"
    val a: Junc, val b: Junc?,
    val d: Double,
    val dA: Double, val dB: Double,
    val single: Boolean,
    val onRoad: Boolean,
    val ahead: Char?,         // 'a', 'b' or null
    val nearKey: String?, val near: Junc?, val nearD: Double  // nearest junction
) {
    val cc: String get() = key.substringBefore(':')
    val road: String get() = key.substringAfter(':')
    /** Interpolation needs two junctions with distinct house numbers. */
    val precise: Boolean get() =
        !single && a.num != null && b?.num != null && a.num != b.num
    /** Interpolated house number between the two junctions. */
    fun pos(): Double? {
        val numA = a.num ?: return null
        val numB = b?.num ?: return numA
        if (single || numA == numB) return numA
        // With both distances zero the position falls back to the midpoint between the junctions.
        val t = if (dA + dB > 0) dA / (dA + dB) else 0.5
        // Example: numbers 10 and 20, dA 30, dB 10 give t 0.75 and position 17.5.
        return numA + (numB - numA) * t
    }
    /** Direction of travel: 1 = house numbers rising ahead, -1 = falling, 0 = unknown. */
    fun dir(): Int {
        val numA = a.num ?: return 0
        val numB = b?.num ?: return 0
        if (numA == numB) return 0
        // Returns 1 when numbers grow toward the junction ahead, as with 'b' ahead and numB above
        // numA.
        return when (ahead) {
            'b' -> if (numB > numA) 1 else -1
            'a' -> if (numA > numB) 1 else -1
            else -> 0
        }
    }
}
