/*
 * Logs library messages under PelririxStats.TAG and, while logFile is set, also appends them with
 * a local timestamp and a level letter. logd skips building its message unless the tag is loggable
 * at DEBUG; loge always logs and adds the exception text.
 */
package com.pelririx.android.stats.logging

import android.util.Log
import com.pelririx.android.stats.PelririxStats
import java.io.File
import java.time.LocalDateTime

object StatsLogger {
    /** The debug log file while file writing is on (API 26 and up), else null. */
    @Volatile internal var logFile: File? = null

    fun isDebugEnabled() = Log.isLoggable(PelririxStats.TAG, Log.DEBUG)

    /**
     * Synchronized so lines from different threads don't interleave; with logFile null nothing is
     * written.
     */
    @Synchronized internal fun writeToFile(level: String, message: String) {
        logFile?.appendText("${LocalDateTime.now()} $level $message\n")
    }
}

internal inline fun logd(message: () -> String) {
    if (!StatsLogger.isDebugEnabled()) return
    val text = message()
    Log.d(PelririxStats.TAG, text)
    StatsLogger.writeToFile("D", text)
}

internal inline fun loge(e: Throwable, message: () -> String) {
    val text = message()
    Log.e(PelririxStats.TAG, text, e)
    StatsLogger.writeToFile("E", "$text: $e")
}
