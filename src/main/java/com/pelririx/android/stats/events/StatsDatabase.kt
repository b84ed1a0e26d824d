/*
 * Room database of the Event table, built once per process from the application context and kept
 * in a volatile field. EventKeyConverter stores each event's key as its printable name, so rows
 * read back map to the same InternalEventKey. The tests set instance to null so the next get
 * builds a new one.
 */
package com.pelririx.android.stats.events

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters

@Database(entities = [Event::class], version = 1, exportSchema = false)
@TypeConverters(EventKeyConverter::class)
internal abstract class StatsDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao

    companion object {
        @Volatile internal var instance: StatsDatabase? = null

        /** The one database of the process. */
        fun get(context: Context): StatsDatabase = instance ?: synchronized(this) {
            // Checked again inside the lock, so threads that waited on it reuse the instance the
            // first thread built.
            instance ?: Room.databaseBuilder(context.applicationContext, StatsDatabase::class.java, "pelririx_stats.db")
                .build().also { instance = it }
        }
    }
}

/** Stores an event's key as its printableName. */
internal class EventKeyConverter {
    @TypeConverter
    fun toPrintableName(key: InternalEventKey): String = key.printableName

    @TypeConverter
    fun fromPrintableName(printableName: String): InternalEventKey = InternalEventKey.fromPrintableName(printableName)
}
