/*
 * Maps printable names to event keys; an unknown name throws NoSuchElementException.
 */
package util

import com.pelririx.android.stats.events.InternalEventKey

open class KeyLookup(private val keys: Map<String, InternalEventKey>) {
    fun fromPrintableName(printableName: String): InternalEventKey = keys.getValue(printableName)
}
