/*
 * Checks initialisation. The install referrer reaches the first config request and is kept in
 * preferences. Initialising in a secondary process leaves dispatch throwing InitException. DAU is
 * stored once per day across repeated initialise calls.
 */
package com.pelririx.android.stats

import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.exceptions.InitException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.shadows.ShadowApplication
import stubs.PlayStore

class InitialiseTest : StatsTestBase() {

    @Test fun playStoreReferrerReachesTheConfigRequestAndIsCached() {
        PlayStore.install(app, "utm_source=play")
        initialise()
        // Config requests are keyed by apid, which is empty here because setApId was never called.
        assertEquals("utm_source=play", server.configRequests.getValue("").single()["referrer"])
        assertEquals("utm_source=play", StatsUtils.prefs(app).preferences.getString("install_referer", null))
    }

    @Test fun initialiseOutsideTheMainProcessLeavesTheLibraryUninitialised() {
        ShadowApplication.setProcessName("${app.packageName}:remote")
        PelririxStats.initialise(app)
        assertThrows(InitException::class.java) { PelririxStats.dispatchEvent(app, InternalEventKey.DAU) }
    }

    @Test fun dauIsStoredOncePerDay() {
        server.active = false
        initialise()
        // Resetting hasInitialised lets initialise run again on the same day; the dau_day mark
        // then keeps a second DAU from being stored.
        PelririxStats.hasInitialised = false
        PelririxStats.initialise(app)
        PelririxStats.dispatchEvent(app, InternalEventKey.PURCHASE_CURRENT)
        await { stored("purchase_current").isNotEmpty() }
        // Waiting for the later event first gives a second DAU, if one were stored, time to
        // appear.
        assertEquals(1, stored("dau").size)

        // Day 0 never equals today, so the next initialise stores a second DAU. commit finishes
        // the write before initialise reads it.
        StatsUtils.prefs(app).preferences.edit().putLong("dau_day", 0).commit()
        PelririxStats.hasInitialised = false
        PelririxStats.initialise(app)
        await { stored("dau").size == 2 }
    }
}
