package de.eltezo.verkehr

import org.json.JSONObject

/** Die Liste zeigt das Aktuellste zuerst. */
class BubbleRecentComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // The arguments are swapped for newest first. A missing "t" counts as 0 and sorts last.
        return compareValues((b as JSONObject).optLong("t"), (a as JSONObject).optLong("t"))
    }
}
