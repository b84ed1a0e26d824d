/*
 * Checks the stored form of events. A dispatched event is read back from Room with its key, its
 * params text and the same cgid as the DAU event, and Event.asJson nests optional_params only when
 * that text isn't blank.
 */
package com.pelririx.android.stats

import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.InternalEventKey
import org.junit.Assert.assertEquals
import org.junit.Test

class EventStoreTest : StatsTestBase() {

    @Test fun dispatchedEventIsStoredAndReadBackByItsName() {
        // With the server inactive, no stats request sends anything, so both events stay in the
        // database to be read.
        server.active = false
        initialise()
        PelririxStats.dispatchEvent(app, InternalEventKey.PURCHASE_CURRENT, mapOf("sku" to "gold"))
        await { stored("purchase_current").isNotEmpty() }

        val event = stored("purchase_current").single()
        assertEquals(InternalEventKey.PURCHASE_CURRENT, event.name)
        assertEquals("""{"sku":"gold"}""", event.optionalParams)
        assertEquals(stored("dau").single().cgid, event.cgid)
    }

    @Test fun asJsonNestsOptionalParamsOnlyWhenNotBlank() {
        val event = Event(InternalEventKey.DAU, "e1", 5L, "c1", """{"level":3}""")
        val columns = """"event_name":"dau","event_id":"e1","time":5,"cgid":"c1""""
        assertEquals("""{$columns,"optional_params":{"level":3}}""", event.asJson().toString())
        // A blank string counts as empty, so optional_params is left out instead of being parsed.
        event.optionalParams = " "
        assertEquals("{$columns}", event.asJson().toString())
    }
}
