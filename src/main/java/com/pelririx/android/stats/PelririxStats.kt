package com.pelririx.android.stats

import android.content.Context
import android.os.Build
import android.os.Bundle

import androidx.annotation.RequiresApi

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.ads.CustomImpressionProvider
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.events.StatsDatabase
import com.pelririx.android.stats.exceptions.AdUnitException
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.firebase.FirebaseKey
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge

import app.threads.ThreadFlags

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Entry point for dispatching stats events and forwarding Firebase events.
 */
object PelririxStats {

    const val TAG = "PelririxStats"
    @Volatile internal var hasInitialised = false

    private lateinit var firebaseEventCallback: (String, Bundle) -> Unit
    /**
     * Holds events sent before listenToFirebaseEvents() registers a callback. It is emptied only
     * by processEarlyFirebaseEvents(), which runs once a callback is registered.
     */
    private var earlyFirebaseEventsList: MutableList<Pair<String, Bundle?>> = arrayListOf()

    lateinit var appContext: Context

    /**
     * Dispatches a Stats event occurrence.
     *
     * This function can dispatch predefined events only, occurrences of supported
     * predefined events can be made using the other functions of this object.
     *
     * @param context   The caller Context.
     * @param eventName The internal key of the event to dispatch.
     *
     */
    fun dispatchEvent(context: Context, eventName: InternalEventKey, optionalParams: Map<String, Any?>? = null, shouldDispatchImmediately: Boolean = true) {
        if (hasInitialised)  {
            // The event is built on the caller's thread, and only storage runs on IO. Each call
            // launches in a new scope that nothing cancels.
            val event = StatsUtils.makeEvent(eventName, optionalParams)

            CoroutineScope(Dispatchers.IO).launch {
                storeEvent(context, event, shouldDispatchImmediately)
            }

        } else throw InitException("Please call initialise() before calling dispatchEvent()")
    }

    /**
     * Stores the event and marks it pending; the stats request runs now when
     * [shouldDispatchImmediately], else the next scheduled one sends it.
     */
    internal fun storeEvent(context: Context, event: Event, shouldDispatchImmediately: Boolean) {
        ThreadFlags.pending = true
        StatsDatabase.get(context).eventDao().insert(event)
        logd { "storeEvent() ${event.name.printableName} at ${event.getPrettyTime(event.time)}" }
        if (shouldDispatchImmediately) StatsUtils.sendStatsRequest(context)
    }

    // --- AD EVENTS ---

    /**
     * Dispatches an ad impression event for ad revenue value tracking.
     *
     * @param value      The amount of ad revenue dispatched in the given [currency]
     * @param currency   The currency of the ad revenue value eg "USD"
     * @param adPlatform The mediation network partner name eg "ADMOB"
     *
     */
    fun dispatchAdImpressionEvent(value: Double, currency: String, adPlatform: String = "") {
        dispatchAdImpressionEvent(CustomImpressionProvider(
            value,
            currency,
            networkName = adPlatform
        ))
    }

    /**
     * Dispatches an ad impression event for ad revenue value tracking,
     * without an ad platform.
     *
     * @param value    The amount of ad revenue dispatched in the given [currency]
     * @param currency The currency of the ad revenue value eg "USD"
     *
     */
    fun dispatchAdImpressionEvent(value: Double, currency: String) {
        // Kotlin prefers the overload that needs no default arguments, so a two-argument call
        // lands here rather than on the adPlatform overload.
        dispatchAdImpressionEvent(CustomImpressionProvider(value, currency))
    }

    /**
     * Dispatches an ad impression event for ad revenue value tracking.
     *
     * @param adImpressionProvider The implementation irrelevant [AdImpressionProvider]
     *
     */
    fun dispatchAdImpressionEvent(adImpressionProvider: AdImpressionProvider) {
        // Unlike dispatchEvent(), this function does not check hasInitialised.
        CoroutineScope(Dispatchers.IO).launch {
            processAdImpression(adImpressionProvider)
        }
    }

    private fun processAdImpression(provider: AdImpressionProvider) {
        val params = mapOf("value" to provider.value, "currency" to provider.currency, "network" to provider.networkName)
        val isValid = provider.value > 0 &&
            StatsUtils.isThreeLetters(provider.currency) && StatsUtils.isValidCurrency(provider.currency)
        val key = if (isValid) InternalEventKey.AD_IMPRESSION else InternalEventKey.AD_IMPRESSION_ERROR
        storeEvent(appContext, StatsUtils.makeEvent(key, params), true)
    }

    // --- TRIGGERS ---

    private fun dispatchRetentionEventsIfNeeded() {
        StatsUtils.getRelevantRetentionEvents(appContext).forEach {
            sendFirebaseEvent(it.key)
        }
    }

    fun onAdViewed() {
        // Uses appContext, so initialise() must have been called before this.
        val totalAdsViewed = StatsUtils.onAdViewed(appContext)
        val allEvents = mutableListOf<FirebaseKey>()
        allEvents.add(FirebaseKey.AdViewed)

        // Exact equality means each milestone fires once, on the call that returns that count. The
        // 21st view sends AdViewed and AdViewed21, and the 22nd sends only AdViewed.
        when (totalAdsViewed) {
            21L -> allEvents.add(FirebaseKey.AdViewed21)
            50L -> allEvents.add(FirebaseKey.AdViewed50)
            200L -> allEvents.add(FirebaseKey.AdViewed200)
        }

        allEvents.forEach { event ->
            sendFirebaseEvent(event.key)
        }
    }

    fun onAdClicked() {
        val totalAdsClicked = StatsUtils.onAdClicked(appContext)
        val allEvents = mutableListOf<FirebaseKey>()
        allEvents.add(FirebaseKey.AdClicked)

        when (totalAdsClicked) {
            5L -> allEvents.add(FirebaseKey.AdClicked5)
            10L -> allEvents.add(FirebaseKey.AdClicked10)
            25L -> allEvents.add(FirebaseKey.AdClicked25)
            50L -> allEvents.add(FirebaseKey.AdClicked50)
        }

        allEvents.forEach { event ->
            sendFirebaseEvent(event.key)
        }
    }

    fun onCustomRevenueOccurred(eventName: String, eventValue: Double = 0.0, eventCurrency: String = "" ) {
        val totalCustomRevenueOccurred = StatsUtils.onCustomRevenueOccurred(appContext)
        val allEvents = mutableListOf<FirebaseKey>()
        allEvents.add(FirebaseKey.CustomRevenueOccurred)

        when (totalCustomRevenueOccurred) {
            5L -> allEvents.add(FirebaseKey.CustomRevenueOccurred5)
            10L -> allEvents.add(FirebaseKey.CustomRevenueOccurred10)
            20L -> allEvents.add(FirebaseKey.CustomRevenueOccurred20)
            50L -> allEvents.add(FirebaseKey.CustomRevenueOccurred50)
        }

        allEvents.forEach { event ->
            sendFirebaseEvent(event.key)
        }


        // Params are attached only when both parts are present. A value of 4.99 with currency ""
        // sends eventName with no params.
        if (eventValue != 0.0 && eventCurrency.isNotEmpty()) {

            // The same value and currency are written under both the standard keys and the av_
            // keys.
            val params = Bundle().apply {
                putDouble("value", eventValue)
                putString("currency", eventCurrency)
                // custom parameters
                putDouble("av_revenue", eventValue)
                putString("av_currency", eventCurrency)
            }
             sendFirebaseEvent(eventName, params)
        } else {
            sendFirebaseEvent(eventName)
        }
    }
    /**
     * Dispatches a Firebase event unique to your implementation.
     *
     * If no Firebase callback has been registered yet, the event is
     * queued and sent once a callback is available.
     *
     * @param eventName The String identifier to be keyed to Firebase dashboard.
     *                  ie: "ad_viewed", "leveled_up" etc
     */
    @Synchronized fun sendFirebaseEvent(eventName: String, bundle: Bundle = Bundle()) {
        // forward to the registered callback, flushing queued events first
        if (::firebaseEventCallback.isInitialized) {

            // Queued events are flushed before the current one so the callback receives events in
            // call order. The method is @Synchronized because the queue is a plain ArrayList
            // shared with this flush.
            processEarlyFirebaseEvents()
            firebaseEventCallback.invoke(eventName, bundle)

            if (bundle.isEmpty) {
                logd { "sendFirebaseEvent() $eventName" }
            } else {
                logd { "sendFirebaseEvent() $eventName with params: $bundle" }
            }
        } else {
            // queue events until a callback is registered
            earlyFirebaseEventsList.add(Pair(eventName, bundle))
        }
    }

    private fun processEarlyFirebaseEvents() {
        if (earlyFirebaseEventsList.isEmpty()) return

        // A null bundle is delivered as an empty Bundle, so the callback never receives null.
        earlyFirebaseEventsList.forEach { (eventKey, eventBundle) ->

            val safeEventsParams = eventBundle ?: Bundle()

            firebaseEventCallback.invoke(eventKey, safeEventsParams)

            if (safeEventsParams.isEmpty) {
                logd { "DISPATCH (EARLY): $eventKey" }
            } else {
                logd { "DISPATCH (EARLY): $eventKey with parameters: $safeEventsParams" }
            }
        }
        earlyFirebaseEventsList.clear()
    }


    /**
     * Sets the app's apid.
     *
     * This function stores the given String in the stats preferences.
     *
     * @param apid   The app's identification key.
     */
    fun setApId(apid: String) {
        // Reads appContext, which is lateinit, so initialise() must have run first. Otherwise
        // Kotlin throws UninitializedPropertyAccessException.
        StatsUtils.prefs(appContext).saveApId(apid)
    }

    /**
     * Stores the given acid in the stats preferences.
     *
     * @param acid   The app's ad unit id.
     */
    fun setAcId(context: Context, acid: String) {
        StatsUtils.prefs(context).saveAcId(acid)
    }

    /**
     * Registers the callback that receives Firebase events and
     * dispatches any relevant retention events.
     *
     * @param firebaseEventCallback - A callback for the event and bundle
     */
    @Synchronized fun listenToFirebaseEvents(firebaseEventCallback: (String, Bundle) -> Unit) {
        // A second call replaces the earlier callback. Events already delivered are not re-sent.
        this.firebaseEventCallback = firebaseEventCallback
        // Queued events are flushed first, so they reach the callback even when no retention
        // event is relevant.
        processEarlyFirebaseEvents()
        dispatchRetentionEventsIfNeeded()
    }

    // --- INIT ---
    /**
     * Initializes this library before any dispatchEvent calls are made.
     *
     * This also schedules the config and stats requests and registers the daily active user.
     *
     * @param context The current application context or user implementation context.
     */
    @Synchronized fun initialise(context: Context) {
        // Set before the process check, so appContext is available even in processes where
        // initialisation is skipped.
        appContext = context

        val processName = StatsUtils.getProcessName()
        val applicationId = StatsUtils.getApplicationId(context)

        // if this is not the process where the lib should load - return silently
        if (processName != applicationId) {
            logd { "initialise() skipped, not running in the application process" }
            return
        }

        // Repeated calls are no-ops. @Synchronized together with the @Volatile flag keeps the
        // setup below from running twice.
        if (hasInitialised) return

        // reset the flags
        ThreadFlags.pending = false
        ThreadFlags.active = false

        // Called synchronously with a cached referrer, or later from an IO coroutine once the
        // client returns a URL.
        val onSuccess = fun(url: String?) {
            dispatchFromServer(context, url)
        }

        // attempt to get the referrer from cache, if not there - query the install referrer client
        val storedInstallReferrer = StatsUtils.prefs(context).preferences.getString("install_referer", null)
        // A blank cached value counts as missing, so the install referrer client is queried again.
        if (storedInstallReferrer.isNullOrBlank()) {
            val referrerClient = InstallReferrerClient.newBuilder(context).build()
            CoroutineScope(Dispatchers.IO).launch {
                fetchInstallReferrerUrl(referrerClient, context, onSuccess)
            }
        } else {
            onSuccess(storedInstallReferrer)
        }

        // Schedule jobs
        StatsUtils.scheduleConfigRequest(context)
        StatsUtils.scheduleStatsRequest(context)
        StatsUtils.registerDau(context)

        // Set only after the jobs are scheduled, so callers never see true before that setup has
        // run.
        hasInitialised = true
    }

    /**
     * Reads the install referrer through the Play Store; hands null to [onSuccess] when there is
     * none, so the config request still runs.
     */
    private fun fetchInstallReferrerUrl(referrerClient: InstallReferrerClient, context: Context, onSuccess: (String?) -> Unit) {
        try {
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    val url = try {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            referrerClient.installReferrer.installReferrer
                        } else null
                    } catch (e: Exception) {
                        loge(e) { "fetchInstallReferrerUrl() failed for ${context.packageName}" }
                        null
                    }
                    referrerClient.endConnection()
                    onSuccess(url)
                }

                override fun onInstallReferrerServiceDisconnected() {
                    referrerClient.endConnection()
                    onSuccess(null)
                }
            })
        } catch (e: Exception) {
            loge(e) { "fetchInstallReferrerUrl() failed for ${context.packageName}" }
            onSuccess(null)
        }
    }

    /** Caches a non-blank install referrer under "install_referer" and runs the config request now. */
    private fun dispatchFromServer(context: Context, url: String?) {
        if (!url.isNullOrBlank()) {
            StatsUtils.prefs(context).preferences.edit().putString("install_referer", url).apply()
        }
        StatsUtils.sendConfigRequest(context)
    }

    // --- REVENUE EVENTS ---

    /**
     * 1. Dispatches a custom revenue event.
     *
     * Must contain only uppercase letters, digits and underscores. Example "PURCHASE_STARTED"
     *
     * @param eventName Event identifier (length limitation: 255 chars)
     *
     *
     */
    fun dispatchCustomRevenueEvent(eventName: String) {
        if (hasInitialised)  {

            if (eventName.isNotBlank()) {
                if (StatsUtils.isValidForm(eventName)) {
                    if (StatsUtils.isWithin255CharLength(eventName)) {
                        // The name is checked in its raw form and uppercased only afterwards. The
                        // raw name is what gets passed to sendCustomRevenueEvent.
                        val transformedEventName = eventName.uppercase()
                        val customRevenueEvent = StatsUtils.makeCustomRevenueEvent(transformedEventName)

                        CoroutineScope(Dispatchers.IO).launch {
                            sendCustomRevenueEvent(customRevenueEvent, eventName)
                        }

                    } else throw IllegalArgumentException("Event name should not be longer then 256 chars")
                } else throw IllegalArgumentException("Event name should contain only uppercase letters (A-Z), digits (0-9), and underscores (_)")
            } else throw IllegalArgumentException("Event name should not be blank")
        } else throw InitException("Please call initialise() before calling dispatchEvent()")
    }

    /**
     * 2. Dispatches a custom revenue event with a value and currency.
     *
     * Must contain only uppercase letters, digits and underscores. Example "PURCHASE_STARTED"
     *
     * @param eventName Event identifier (length limitation: 255 chars)
     * @param eventValue Number representation of the event value (ie 4.99)
     * @param eventCurrency Three letter currency code
     *
     *
     */
    fun dispatchCustomRevenueEvent(eventName: String, eventValue: Double, eventCurrency: String) {
        if (hasInitialised)  {
            if (eventName.isNotBlank()) {
                if (StatsUtils.isValidForm(eventName)) {
                    if (StatsUtils.isWithin255CharLength(eventName)) {

                        // Currency checks also run on the raw string, before uppercasing.
                        if (StatsUtils.isThreeLetters(eventCurrency)) {

                            if (StatsUtils.isValidCurrency(eventCurrency)) {

                                val transformedEventName = eventName.uppercase()
                                val transformedEventCurrency = eventCurrency.uppercase()
                                val customRevenueEvent =
                                    StatsUtils.makeCustomRevenueEvent(transformedEventName, eventValue, transformedEventCurrency)

                                CoroutineScope(Dispatchers.IO).launch {
                                    sendCustomRevenueEventWithValue(customRevenueEvent, eventName, eventValue, eventCurrency)
                                }
                            } else throw IllegalArgumentException("Unknown currency, please use a valid currency!")
                        } else throw IllegalArgumentException("Event currency should be 3 letters!")
                    } else throw IllegalArgumentException("Event name should not be longer then 256 chars")
                } else throw IllegalArgumentException("Event name should contain only uppercase letters (A-Z), digits (0-9), and underscores (_)")
            } else throw IllegalArgumentException("Event name should not be blank")
        } else throw InitException("Please call initialise() before calling dispatchEvent()")
    }

    private fun sendCustomRevenueEvent(event: Event, eventName: String) {
        storeEvent(appContext, event, true)
        onCustomRevenueOccurred(eventName)
    }

    private fun sendCustomRevenueEventWithValue(event: Event, eventName: String, eventValue: Double, eventCurrency: String) {
        storeEvent(appContext, event, true)
        onCustomRevenueOccurred(eventName, eventValue, eventCurrency)
    }

    // --- AD VIEWED/CLICKED EVENTS ---
    /**
     * Dispatches an event based on which ad was viewed.
     *
     * @param adUnitId    The string identifier, ie: "ad_unit_id", "ad_placement_name", etc...
     */
    fun dispatchAdViewedEvent(adUnitId: String) {
        if (hasInitialised)  {

            // An empty ad unit is only logged. The event is still built and sent with "adunit" set
            // to "".
            if (adUnitId.isEmpty()) {
                try {
                    throw AdUnitException("Ad unit string cannot be null or empty")
                } catch (e: AdUnitException) {
                    loge(e) { e.message.orEmpty() }
                }
            }

            val event = StatsUtils.makeEvent(InternalEventKey.AD_VIEWED, mapOf("adunit" to adUnitId))

            CoroutineScope(Dispatchers.IO).launch {
                sendAdViewedEvent(event)
            }

        } else throw InitException("Please call initialise() before calling dispatchAdViewedEvent()")
    }

    /**
     * Dispatches an event based on which ad was clicked.
     *
     * @param adUnitId    The string identifier, ie: "ad_unit_id", "ad_placement_name", etc...
     */
    fun dispatchAdClickedEvent(adUnitId: String) {
        if (hasInitialised)  {

            if (adUnitId.isEmpty()) {
                try {
                    throw AdUnitException("Ad unit string cannot be null or empty")
                } catch (e: AdUnitException) {
                    loge(e) { e.message.orEmpty() }
                }
            }

            val event = StatsUtils.makeEvent(InternalEventKey.AD_CLICKED, mapOf("adunit" to adUnitId))

            CoroutineScope(Dispatchers.IO).launch {
                sendAdClickedEvent(event)
            }
        } else throw InitException("Please call initialise() before calling dispatchAdClickedEvent()")
    }

    private fun sendAdViewedEvent(event: Event) {
        storeEvent(appContext, event, true)
        onAdViewed()
    }

    private fun sendAdClickedEvent(event: Event) {
        storeEvent(appContext, event, true)
        onAdClicked()
    }

    // --- INAPP BILLING EVENTS ---

    /**
     * 1. Dispatches a revenue event for the given in-app billing provider.
     *
     */
    fun dispatchBillingEvent(billingProvider: BillingProvider) {
        // No hasInitialised check here, so this can run before initialise().
        CoroutineScope(Dispatchers.IO).launch {
            processBillingEvent(billingProvider)
        }
    }

    private fun processBillingEvent(provider: BillingProvider) {
        if (provider.isFree()) return logd { "processBillingEvent() ${provider.productId} is free, nothing sent" }
        val key = when (provider.action) {
            BillingAction.PURCHASE ->
                if (provider.isValid()) InternalEventKey.AD_PURCHASE else InternalEventKey.AD_PURCHASE_ERROR
            BillingAction.SUBSCRIPTION ->
                if (provider.isValid()) InternalEventKey.AD_SUBSCRIPTION else InternalEventKey.AD_SUBSCRIPTION_ERROR
        }
        val params = mapOf("product_id" to provider.productId, "value" to provider.value, "currency" to provider.currency)
        storeEvent(appContext, StatsUtils.makeEvent(key, params), true)
    }

    // --- DEBUG ---
    /**
     * Returns whether debug logging is enabled.
     *
     * @return Returns the logger value.
     */
    fun isDebug() = StatsLogger.isDebugEnabled()

    /**
     * Toggles on logging to file. Works only from 26 and up.
     *
     * @param enabled Defines whether or not to persist logs to local storage
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun enableDebugFileWriting(context: Context, enabled: Boolean) {
        // The runtime check keeps calls from older API levels a no-op, since @RequiresApi is only
        // enforced by lint.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            StatsUtils.enableFileWriting(context, enabled)
        }
    }
}
