package de.eltezo.verkehr

/**
 * Ein Knoten an einer Straße: Lage, Kennung ("ref") und Name.
 */
class Junc(val lat: Double, val lon: Double, val ref: String, val name: String) {
    /** Die Nummer vorn am "ref", wenn eine da ist: "12c" → 12.0, "2a" → 2.0, "B12" → null. */
    val num: Double? = Regex("""^\s*(\d+(?:[.,]\d+)?)""").find(ref)?.groupValues?.get(1)
        ?.replace(',', '.')?.toDoubleOrNull()
}
