/*
 * Runs each public dispatch call end to end. Every test initialises against the local stats
 * server, dispatches, then polls until the events the server received and the Firebase captures
 * match. It covers custom revenue events and their name and currency checks, ad view and click
 * counts with their milestone events, impression checks and billing events chosen by
 * BillingAction. The last test covers Firebase events sent before any listener exists, and
 * retention keys.
 */
package com.pelririx.android.stats

import com.pelririx.android.stats.ads.CustomImpressionProvider
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class EventJobsTest : StatsTestBase() {

    /**
     * Each dispatch also emits custom_revenue_occurred once, hence the count of 2. GEMS's value
     * and currency appear in Firebase as av_revenue and av_currency.
     */
    @Test fun customRevenueEventsAreSentAndReachFirebase() {
        initialise()
        listen()
        PelririxStats.dispatchCustomRevenueEvent("LEVEL_UP")
        PelririxStats.dispatchCustomRevenueEvent("GEMS", 4.99, "EUR")
        // Waits on both the server and the Firebase captures, since the two receive the event by
        // separate paths.
        await { received("custom_revenue").size == 2 && firebaseNames().containsAll(listOf("LEVEL_UP", "GEMS")) }

        assertTrue(params("custom_revenue").any { it.toString() == """{"name":"GEMS","value":4.99,"currency":"EUR"}""" })
        assertTrue(firebase.single { it.first == "LEVEL_UP" }.second.isEmpty)
        val gems = firebase.single { it.first == "GEMS" }.second
        assertEquals(listOf(4.99, "EUR"), listOf(gems.getDouble("av_revenue"), gems.getString("av_currency")))
        assertEquals(2, firebaseNames().count { it == "custom_revenue_occurred" })
    }

    /**
     * The cases are a blank name, a lowercase name that fails [A-Z0-9_]+, 256 characters (one over
     * the limit), a four-letter currency, and three letters that aren't a known currency code;
     * each must throw from the call itself.
     */
    @Test fun customRevenueRejectsBadNamesAndCurrencies() {
        initialise()
        listOf<() -> Unit>(
            { PelririxStats.dispatchCustomRevenueEvent(" ") },
            { PelririxStats.dispatchCustomRevenueEvent("level_up") },
            { PelririxStats.dispatchCustomRevenueEvent("A".repeat(256)) },
            { PelririxStats.dispatchCustomRevenueEvent("GEMS", 1.0, "EURO") },
            { PelririxStats.dispatchCustomRevenueEvent("GEMS", 1.0, "XYZ") },
        ).forEach { assertThrows(IllegalArgumentException::class.java, it) }
    }

    @Test fun adViewsAndClicksAreSentWithMilestonesOnce() {
        initialise()
        listen()
        // Twenty-two views pass the 21 milestone once, and six clicks pass the 5 milestone once.
        // Every view and click also sends its plain key, giving the expected counts 22, 1, 6 and
        // 1.
        repeat(22) { PelririxStats.dispatchAdViewedEvent("banner") }
        repeat(6) { PelririxStats.dispatchAdClickedEvent("") }
        val keys = listOf("ad_viewed", "ad_viewed_21", "ad_clicked", "ad_clicked_5")
        await {
            received("ad_viewed").size == 22 && received("ad_clicked").size == 6 &&
                keys.map { key -> firebaseNames().count { it == key } } == listOf(22, 1, 6, 1)
        }
        assertEquals("banner", params("ad_viewed").first().getString("adunit"))
        assertEquals("", params("ad_clicked").first().getString("adunit"))
        // An empty ad unit is still sent as "", but each of the six clicks logs the empty-unit
        // message once.
        assertEquals(6, ShadowLog.getLogsForTag(PelririxStats.TAG).count { it.msg == "Ad unit string cannot be null or empty" })
    }

    /**
     * Only the first impression counts as valid; the lowercase currency and the zero value each
     * become an av_ad_impression_error event.
     */
    @Test fun adImpressionsAreCheckedForValueAndCurrency() {
        initialise()
        PelririxStats.dispatchAdImpressionEvent(0.25, "USD", "ADMOB")
        PelririxStats.dispatchAdImpressionEvent(0.25, "usd")
        PelririxStats.dispatchAdImpressionEvent(CustomImpressionProvider(0.0, "USD"))
        await { received("av_ad_impression").size == 1 && received("av_ad_impression_error").size == 2 }
        assertEquals("ADMOB", params("av_ad_impression").single().getString("network"))
    }

    @Test fun billingEventsFollowTheirActionAndValidity() {
        initialise()
        // A price of 0 micros produces no event at all, neither a purchase nor a purchase error,
        // so only gold makes up the single purchase.
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("free", 0, "USD", BillingAction.PURCHASE))
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("gold", 1_990_000, "USD", BillingAction.PURCHASE))
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("vip", 4_990_000, "EUR", BillingAction.SUBSCRIPTION))
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("bad", 4_990_000, "", BillingAction.SUBSCRIPTION))
        val names = listOf("av_in_app_purchase", "av_in_app_subscription", "av_in_app_subscription_error")
        await { names.all { received(it).size == 1 } }

        // 1,990,000 micros become the value 1.99.
        assertEquals("""{"product_id":"gold","value":1.99,"currency":"USD"}""", params("av_in_app_purchase").single().toString())
        // The subscription with an empty currency becomes an error event but still carries its
        // product_id "bad".
        assertEquals(listOf("vip", "bad"), names.drop(1).map { params(it).single().getString("product_id") })
        assertTrue(received("av_in_app_purchase_error").isEmpty())
    }

    @Test fun earlyFirebaseEventsComeFirstAndRetentionKeysOnce() {
        initialise()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
            System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L
        PelririxStats.sendFirebaseEvent("early_1")
        PelririxStats.sendFirebaseEvent("early_2")
        listen()
        listen()
        // Events sent before any listener are kept and handed, in order, to the first listener,
        // followed by the due retention keys. The second listen() adds nothing. With no await
        // here, all of them arrive within the listen() calls.
        assertEquals(listOf("early_1", "early_2", "retention_day_1", "retention_day_3"), firebaseNames())
    }
}
