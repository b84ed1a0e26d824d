// The host app's part, under Robolectric: run it with `mvn -B -q test -Dtest=Example`.
package example

import android.os.Looper
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.events.InternalEventKey
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PlayStore
import stubs.StatsServer

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Created first because its constructor writes its URL into the app's SERVER_URL
        // meta-data; active = true makes every config answer report active.
        val server = StatsServer(app, active = true)
        // Makes the Play Store stub answer utm_source=example as this app's install referrer.
        PlayStore.install(app, "utm_source=example")

        PelririxStats.initialise(app)
        PelririxStats.setApId("example-app")
        PelririxStats.setAcId(app, "example-ad-account")
        PelririxStats.listenToFirebaseEvents { name, params -> println("Firebase: $name $params") }

        PelririxStats.dispatchEvent(app, InternalEventKey.PURCHASE_CURRENT, mapOf("sku" to "gold"))
        PelririxStats.dispatchCustomRevenueEvent("LEVEL_UP", 0.99, "USD")
        PelririxStats.dispatchAdViewedEvent("home_banner")
        PelririxStats.dispatchAdImpressionEvent(0.002, "USD", "ADMOB")
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("gold", 1_990_000, "USD", BillingAction.PURCHASE))

        var waits = 0
        // Polls up to 200 times, about five seconds of sleeps, until six events are stored across
        // all apids; it stops either way, so the check below only requires one.
        while (server.events.values.sumOf { it.size } < 6 && waits++ < 200) {
            // Robolectric runs queued main-looper tasks only when idled, so work posted to the
            // main thread would otherwise stay pending.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        val received = server.events.values.flatten()
        check(received.isNotEmpty()) { "the server received nothing" }
        // Events without optional_params print an empty string in its place.
        received.forEach { println("Server got: ${it.getString("event_name")} ${it.optJSONObject("optional_params") ?: ""}") }
        server.configRequests.values.flatten().forEach { println("Config request referrer: ${it["referrer"]}") }
        // Stops at once with no grace delay.
        server.stop()
    }
}
