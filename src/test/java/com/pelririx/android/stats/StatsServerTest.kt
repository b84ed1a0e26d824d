/*
 * Checks the exchange with the local stats server. Dispatched events and the DAU event are sent
 * and leave the database. A scheduled stats request picks up an event stored without immediate
 * dispatch. Events stay stored while the server is inactive or stopped.
 */
package com.pelririx.android.stats

import app.threads.ThreadFlags
import com.pelririx.android.stats.events.InternalEventKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class StatsServerTest : StatsTestBase() {

    @Test fun dispatchedEventsReachTheServerAndLeaveTheDatabase() {
        // The apid, acid and a cached referrer are set before initialise so that the first config
        // request carries them.
        PelririxStats.setApId("app-1")
        PelririxStats.setAcId(app, "ac-1")
        StatsUtils.prefs(app).preferences.edit().putString("install_referer", "utm_source=cache").commit()
        initialise()
        PelririxStats.dispatchEvent(app, InternalEventKey.PRODUCTS, mapOf("count" to 2))
        // Two events, DAU plus PRODUCTS. An empty database and a cleared pending flag follow only
        // from a 2xx stats answer.
        await { server.events["app-1"].orEmpty().size == 2 && stored().isEmpty() && !ThreadFlags.pending }

        assertEquals(2, params(InternalEventKey.PRODUCTS.printableName).single().getInt("count"))
        assertEquals(StatsUtils.getCgid(app), received("dau").single().getString("cgid"))
        val config = server.configRequests.getValue("app-1").single()
        assertEquals(listOf("ac-1", "utm_source=cache"), listOf(config["acid"], config["referrer"]))
    }

    @Test fun scheduledStatsRequestSendsEventsStoredWithoutImmediateDispatch() {
        // DAU already counted today, so no stats request is queued before the scheduled one
        StatsUtils.prefs(app).preferences.edit().putLong("dau_day", System.currentTimeMillis() / (24 * 60 * 60 * 1000L)).commit()
        PelririxStats.initialise(app)
        // Waits for the config answer so active is already set when the event is stored.
        await { ThreadFlags.timestamp != 0L }
        // Stored without a stats request, so only the 15-minute schedule can send it.
        PelririxStats.dispatchEvent(app, InternalEventKey.PURCHASE_HISTORY, shouldDispatchImmediately = false)
        await { stored("purchase_history").isNotEmpty() }
        assertTrue(received("purchase_history").isEmpty())

        // Moves the clock one STATS_INTERVAL ahead so the scheduled stats request comes due.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
        await { received("purchase_history").isNotEmpty() }
    }

    @Test fun eventsStayWhileTheServerIsInactiveOrDown() {
        server.active = false
        initialise()
        PelririxStats.dispatchEvent(app, InternalEventKey.PURCHASE_UPDATE)
        // The inactive config answer stops stats requests, so DAU and PURCHASE_UPDATE both stay
        // and pending is set.
        await { stored().size == 2 && ThreadFlags.pending }

        server.stop()
        // With the server stopped and active forced on, the next scheduled request reaches the
        // network and fails; onError logs it and nothing is deleted.
        ThreadFlags.active = true
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
        await { ShadowLog.getLogsForTag(PelririxStats.TAG).any { it.msg == "stats request failed" } }
        assertEquals(2, stored().size)
        assertTrue(server.events.isEmpty())
    }
}
