/*
 * Stores one analytics event as a Room row and renders it as JSON or a UTC clock string. The
 * secondary constructor omits id, so the default of 0 lets Room's autoGenerate assign it.
 */
package com.pelririx.android.stats.events

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import util.DefaultParamsInit
import util.OptionalParamsInit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

@Entity
internal data class Event(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "event_name") val name: InternalEventKey,
    @ColumnInfo(name = "event_id") val eventId: String,
    @ColumnInfo(name = "time") val time: Long,
    @ColumnInfo(name = "cgid") val cgid: String,
    @ColumnInfo(name = "optional_params") var optionalParams: String? = null
) {
    constructor(
        name: InternalEventKey,
        eventId: String,
        time: Long,
        cgid: String,
        optionalParams: String? = null
    ) : this(0, name, eventId, time, cgid, optionalParams)

    /**
     * Formats the passed epoch millis as UTC time of day without the date, so 3723004 becomes
     * 01:02:03.004; a new formatter per call avoids sharing SimpleDateFormat, which is not
     * thread-safe.
     */
    fun getPrettyTime(time: Long): String {
        val date = Date(time)
        val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(date)
    }

    // Optional params are only included when present and not blank
    fun asJson(): JSONObject = if (optionalParams.isNullOrBlank().not()) {
        // Whitespace-only params count as absent here and take the default initializer instead.
        JSONObject().also(OptionalParamsInit(this))
    } else JSONObject().also(DefaultParamsInit(this))
}
