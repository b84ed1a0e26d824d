package com.pelririx.android.stats

import android.content.Context
import android.content.SharedPreferences

/** The stats preferences: apid, acid, cgid, counters, the DAU day, retention marks and the install referrer. */
internal class StatsPreferences(context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("pelririx_stats", Context.MODE_PRIVATE)

    fun saveApId(apid: String) = preferences.edit().putString("apid", apid).apply()

    fun saveAcId(acid: String) = preferences.edit().putString("acid", acid).apply()
}
