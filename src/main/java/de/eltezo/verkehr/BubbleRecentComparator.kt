package de.eltezo.verkehr

import org.json.JSONObject

/** Die Liste zeigt das Aktuellste zuerst. */
class BubbleRecentComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // The arguments are swapped for newest first. A missing "t" counts as 0 and sorts last.
        return compareValues(b.optLong("t"), a.optLong("t"))
    }
}
