/*
 * Holds the library's shared helpers. It builds events carrying a per-install cgid, checks names
 * and currencies, and keeps counters, retention marks and a daily DAU mark in the preferences
 * file. It also talks to the server named in the manifest meta-data. Config requests run on one
 * handler thread and stats requests on another. A 2xx config answer sets ThreadFlags.active, and
 * stats requests send only while that flag is true. A stats request reads every stored Event and
 * deletes those rows only after a 2xx answer, so a failure leaves them for the next run.
 */
package com.pelririx.android.stats

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import app.threads.PriorityThreads
import app.threads.Result
import app.threads.ResultCallback
import app.threads.ThreadFlags
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.events.StatsDatabase
import com.pelririx.android.stats.firebase.FirebaseKey
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Currency
import java.util.UUID

internal object StatsUtils {

    /** The host app's manifest meta-data that holds the stats server's address. */
    private const val SERVER_URL = "com.pelririx.android.stats.SERVER_URL"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, so scheduled config requests run six hours apart.
     */
    private const val CONFIG_INTERVAL = 6 * 60 * 60 * 1000L
    /**
     * 15 × 60 × 1000 = 900,000 ms; StatsServerTest advances the clock by exactly 15 minutes to
     * make a scheduled stats request run.
     */
    private const val STATS_INTERVAL = 15 * 60 * 1000L
    /**
     * 86,400,000 ms. Epoch millis divided by this gives a whole-day number counted from the epoch
     * in UTC, which registerDau and the retention check compare.
     */
    private const val DAY = 24 * 60 * 60 * 1000L

    /** Config requests run on normalThread, stats requests on mediumThread. */
    private val threads by lazy { PriorityThreads() }
    /**
     * Each handler runs its posted requests one at a time on its own thread's looper, so requests
     * block that thread and not the caller's.
     */
    private val configHandler by lazy { Handler(threads.normalThread.looper) }
    private val statsHandler by lazy { Handler(threads.mediumThread.looper) }

    /**
     * Each call wraps the same "pelririx_stats" preferences file, so a value written through one
     * instance is read through any other.
     */
    fun prefs(context: Context) = StatsPreferences(context)

    // --- EVENTS ---

    /** The id of this install. */
    @Synchronized fun getCgid(context: Context): String {
        // Synchronized so two first calls can't each create and store a different UUID. Because
        // apply updates the in-memory preferences at once, later calls read the stored id back.
        val preferences = prefs(context).preferences
        return preferences.getString("cgid", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("cgid", it).apply() }
    }

    /**
     * Uses the cgid of PelririxStats.appContext, not a passed context. A null or empty map gives
     * null optionalParams, while mapOf("sku" to "gold") is stored as the text {"sku":"gold"}.
     */
    fun makeEvent(key: InternalEventKey, optionalParams: Map<String, Any?>?) = Event(
        key,
        UUID.randomUUID().toString(),
        System.currentTimeMillis(),
        getCgid(PelririxStats.appContext),
        optionalParams?.takeIf { it.isNotEmpty() }?.let { JSONObject(it).toString() }
    )

    /**
     * Stores only the name, so EventJobsTest expects LEVEL_UP's Firebase bundle to be empty.
     */
    fun makeCustomRevenueEvent(name: String) = makeEvent(InternalEventKey.CUSTOM_REVENUE, mapOf("name" to name))

    /**
     * Value and currency go into the same params object; EventJobsTest expects ("GEMS", 4.99,
     * "EUR") to arrive as {"name":"GEMS","value":4.99,"currency":"EUR"}.
     */
    fun makeCustomRevenueEvent(name: String, value: Double, currency: String) =
        makeEvent(InternalEventKey.CUSTOM_REVENUE, mapOf("name" to name, "value" to value, "currency" to currency))

    // --- CHECKS ---

    fun isValidForm(name: String) = name.matches(Regex("[A-Z0-9_]+"))

    /**
     * 255 characters pass and 256 fail, which is the length EventJobsTest rejects.
     */
    fun isWithin255CharLength(name: String) = name.length <= 255

    /**
     * Accepts letters of either case, so "usd" passes here while "EURO" fails.
     */
    fun isThreeLetters(currency: String) = currency.matches(Regex("[A-Za-z]{3}"))

    /**
     * Matches the JVM's currency codes exactly and by case, so "usd" fails here even though it
     * passes isThreeLetters.
     */
    fun isValidCurrency(currency: String) = Currency.getAvailableCurrencies().any { it.currencyCode == currency }

    // --- COUNTERS AND RETENTION ---

    fun onAdViewed(context: Context) = increment(context, "ads_viewed")

    fun onAdClicked(context: Context) = increment(context, "ads_clicked")

    fun onCustomRevenueOccurred(context: Context) = increment(context, "custom_revenue_occurred")

    /**
     * The read, add and write happen under one lock, so concurrent calls don't lose counts. A
     * missing key reads as 0, so the first call stores and returns 1.
     */
    @Synchronized private fun increment(context: Context, key: String): Long {
        val preferences = prefs(context).preferences
        return (preferences.getLong(key, 0) + 1).also { preferences.edit().putLong(key, it).apply() }
    }

    /** The retention keys whose day count has passed since install, each returned once. */
    @Synchronized fun getRelevantRetentionEvents(context: Context): List<FirebaseKey> {
        // Whole days since install, rounded down. Example: an install 4 days and a few ms ago
        // gives days = 4, so retention keys of 1 and 3 days pass the filter and 7 doesn't.
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        val days = (System.currentTimeMillis() - installed) / DAY
        val preferences = prefs(context).preferences
        // The range 1..days leaves out keys whose retentionDays is 0. Each returned key is marked
        // true under its own name, and because this is synchronized, two callers can't both return
        // the same key.
        return FirebaseKey.values()
            .filter { it.retentionDays in 1..days && !preferences.getBoolean(it.key, false) }
            .onEach { preferences.edit().putBoolean(it.key, true).apply() }
    }

    // --- INIT ---

    fun getProcessName(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Below API 28, /proc/self/cmdline holds NUL-separated arguments, so the text before the
        // first NUL is the process name.
        Application.getProcessName()
    } else File("/proc/self/cmdline").readText().substringBefore('\u0000')

    fun getApplicationId(context: Context): String = context.packageName

    /** Stores a DAU event once per UTC calendar day. */
    @Synchronized fun registerDau(context: Context) {
        // The default of -1 never equals a real day, so the first run ever stores a DAU. The day
        // is marked before the event is stored, so a second call that day stops at the check even
        // while the first store is still running.
        val today = System.currentTimeMillis() / DAY
        val preferences = prefs(context).preferences
        if (preferences.getLong("dau_day", -1) == today) return
        preferences.edit().putLong("dau_day", today).apply()
        val event = makeEvent(InternalEventKey.DAU, null)
        CoroutineScope(Dispatchers.IO).launch {
            PelririxStats.storeEvent(context, event, true)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun enableFileWriting(context: Context, enabled: Boolean) {
        // RequiresApi O because StatsLogger timestamps file lines with java.time.LocalDateTime.
        // Passing false clears logFile, which stops writing at once.
        StatsLogger.logFile = if (enabled) File(context.filesDir, "pelririx_stats.log") else null
    }

    // --- REQUESTS ---

    fun scheduleConfigRequest(context: Context) = repeat(configHandler, CONFIG_INTERVAL) { configRequest(context) }

    /**
     * The first scheduled run comes one full interval after this call, not immediately;
     * sendStatsRequest and sendConfigRequest post a single run right away.
     */
    fun scheduleStatsRequest(context: Context) = repeat(statsHandler, STATS_INTERVAL) { statsRequest(context) }

    fun sendConfigRequest(context: Context) = configHandler.post { configRequest(context) }

    fun sendStatsRequest(context: Context) = statsHandler.post { statsRequest(context) }

    /**
     * The runnable reposts itself after each request, so one call starts an endless chain on that
     * handler, and calling it twice starts two chains.
     */
    private fun repeat(handler: Handler, interval: Long, request: () -> Unit) {
        handler.postDelayed(object : Runnable {
            override fun run() {
                request()
                handler.postDelayed(this, interval)
            }
        }, interval)
    }

    private fun configRequest(context: Context) {
        val preferences = prefs(context).preferences
        // A null value becomes an empty string before encoding, giving "apid=&…" when no apid is
        // stored. The referrer utm_source=play is sent as utm_source%3Dplay.
        val query = mapOf(
            "apid" to preferences.getString("apid", null),
            "acid" to preferences.getString("acid", null),
            "cgid" to getCgid(context),
            "referrer" to preferences.getString("install_referer", null)
        ).entries.joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value.orEmpty(), "UTF-8") }

        request(context, "/config?$query", null, object : ResultCallback {
            override fun onResult(result: Result) {
                // On a non-2xx answer ThreadFlags keeps its previous values, including active.
                if (result.code !in 200..299) return logd { "config request answered ${result.code}" }
                // optBoolean gives false when the answer has no "active" field, which stops stats
                // requests.
                ThreadFlags.active = JSONObject(result.body).optBoolean("active")
                // Set only on a 2xx answer; the tests wait for a nonzero timestamp as the sign
                // that a config answer arrived.
                ThreadFlags.timestamp = System.currentTimeMillis()
                logd { "config request: active ${ThreadFlags.active}" }
                // Sends pending events right away when the server turns active, instead of waiting
                // up to 15 minutes for the schedule.
                if (ThreadFlags.active && ThreadFlags.pending) sendStatsRequest(context)
            }

            override fun onError(e: IOException) = loge(e) { "config request failed" }
        })
    }

    /** Sends all stored events while active; they are deleted only once the server takes them. */
    private fun statsRequest(context: Context) {
        // While inactive, stored events and the pending flag stay as they are.
        if (!ThreadFlags.active) return logd { "stats request skipped, not active" }
        val dao = StatsDatabase.get(context).eventDao()
        // This runs on the stats handler thread, so Room's ban on main-thread queries doesn't
        // apply.
        val events = dao.getAll()
        if (events.isEmpty()) return
        val preferences = prefs(context).preferences
        // JSONObject.put with a null value removes the key, so a missing apid or acid is left out
        // of the body rather than sent as null.
        val body = JSONObject()
            .put("apid", preferences.getString("apid", null))
            .put("acid", preferences.getString("acid", null))
            .put("events", JSONArray(events.map { it.asJson() }))

        request(context, "/stats", body.toString(), object : ResultCallback {
            override fun onResult(result: Result) {
                if (result.code !in 200..299) return logd { "stats request answered ${result.code}" }
                // Deletes exactly the rows that were read, so events stored while the request was
                // in flight stay for the next run.
                dao.delete(events)
                ThreadFlags.clearPending()
                logd { "stats request sent ${events.size} events" }
            }

            override fun onError(e: IOException) = loge(e) { "stats request failed" }
        })
    }

    /** GETs, or POSTs a JSON body, on the server of the SERVER_URL setting. */
    private fun request(context: Context, path: String, body: String?, callback: ResultCallback) {
        val result = try {
            // A missing meta-data bundle or key becomes an IOException, so it reaches onError just
            // like a network failure. The path is appended directly, as in server + "/stats".
            val server = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(SERVER_URL) ?: throw IOException("No $SERVER_URL meta-data")
            val connection = URL(server + path).openConnection() as HttpURLConnection
            try {
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // Reading responseCode sends the request. For codes of 400 and above, inputStream
                // throws, so errorStream is read instead; when that is null the body is "".
                val code = connection.responseCode
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                Result(code, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
            } finally {
                // Disconnects even when writing or reading throws.
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Only IOException is caught, and returning here keeps onResult from also running.
            return callback.onError(e)
        }
        // Called outside the try, so an exception thrown inside onResult is not reported as a
        // request failure.
        callback.onResult(result)
    }
}
