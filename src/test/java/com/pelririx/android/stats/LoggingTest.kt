/*
 * Checks that debug output follows the tag's loggable level and that the log file gets debug lines
 * only between enabling and disabling file writing.
 */
package com.pelririx.android.stats

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import java.io.File

class LoggingTest : StatsTestBase() {

    @Test fun isDebugFollowsTheTagsLoggableLevel() {
        // Stays false until the tag is made loggable at DEBUG.
        assertFalse(PelririxStats.isDebug())
        ShadowLog.setLoggable(PelririxStats.TAG, Log.DEBUG)
        assertTrue(PelririxStats.isDebug())
    }

    @Test fun debugLinesGoToTheFileOnlyWhileFileWritingIsOn() {
        ShadowLog.setLoggable(PelririxStats.TAG, Log.DEBUG)
        listen()
        PelririxStats.enableDebugFileWriting(app, true)
        PelririxStats.sendFirebaseEvent("written")
        PelririxStats.enableDebugFileWriting(app, false)
        PelririxStats.sendFirebaseEvent("not_written")

        val lines = File(app.filesDir, "pelririx_stats.log").readLines()
        // One line only, because not_written is logged after logFile was cleared and the two
        // enable calls write nothing to the file.
        assertEquals(1, lines.size)
        assertTrue(lines.single().endsWith("sendFirebaseEvent() written"))
    }
}
