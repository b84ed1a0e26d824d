/*
 * Room access to stored events: inserts one, reads all in id order, and deletes a list matched by
 * primary key.
 */
package com.pelririx.android.stats.events

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
internal interface EventDao {
    @Insert
    fun insert(event: Event)

    @Query("SELECT * FROM Event ORDER BY id")
    fun getAll(): List<Event>

    @Delete
    fun delete(events: List<Event>)
}
