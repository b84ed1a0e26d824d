/*
 * Shared base of the Robolectric tests. Before each test it clears library state held in
 * singletons and static fields, and after each test it stops the server. Its helpers read what the
 * server received, what Room still holds and what the Firebase listener captured. await polls a
 * condition while running the main looper.
 */
package com.pelririx.android.stats

import android.os.Bundle
import android.os.Looper
import app.threads.ThreadFlags
import com.pelririx.android.stats.events.StatsDatabase
import com.pelririx.android.stats.logging.StatsLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StatsServer
import java.util.concurrent.CopyOnWriteArrayList

/** Each test starts on a fresh library state, with a stand-in stats server. */
@RunWith(RobolectricTestRunner::class)
abstract class StatsTestBase {
    protected val app = RuntimeEnvironment.getApplication()
    protected val server = StatsServer(app, active = true)
    protected val firebase = CopyOnWriteArrayList<Pair<String, Bundle>>()

    @Before fun resetLibrary() {
        PelririxStats.hasInitialised = false
        PelririxStats.appContext = app
        // The next StatsDatabase.get builds a new database for this test's application.
        StatsDatabase.instance = null
        StatsLogger.logFile = null
        // Zero is the value initialise() and several tests wait to see change when a config answer
        // arrives.
        ThreadFlags.timestamp = 0
        // Sets two private static fields by reflection, clearing the listener and the early events
        // list so neither carries over between tests.
        mapOf("firebaseEventCallback" to null, "earlyFirebaseEventsList" to arrayListOf<Any>()).forEach { (name, value) ->
            PelririxStats::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    @After fun stopServer() = server.stop()

    /** initialise(), then waits for the config answer and for the DAU event to be sent, or stored while inactive. */
    protected fun initialise() {
        PelririxStats.initialise(app)
        // server.active decides whether DAU is expected at the server or still in Room.
        await { ThreadFlags.timestamp != 0L && (if (server.active) received("dau") else stored("dau")).isNotEmpty() }
    }

    protected fun listen() = PelririxStats.listenToFirebaseEvents { name, params -> firebase.add(name to params) }

    protected fun firebaseNames() = firebase.map { it.first }

    /**
     * Runs the query on the IO dispatcher, off the test's main thread, where Room rejects queries.
     */
    internal fun stored(name: String? = null) = runBlocking(Dispatchers.IO) {
        StatsDatabase.get(app).eventDao().getAll().filter { name == null || it.name.printableName == name }
    }

    protected fun received(name: String) = server.events.values.flatten().filter { it.getString("event_name") == name }

    protected fun params(name: String) = received(name).map { it.getJSONObject("optional_params") }

    protected fun await(condition: () -> Boolean) {
        // 400 rounds of 25 ms give about ten seconds before the test fails.
        repeat(400) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        fail("timed out")
    }
}
