/*
 * Orders files by name only, as plain string comparison.
 */
package de.eltezo.verkehr

import java.io.File

class EnforceBudgetComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
