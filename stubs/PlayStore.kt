// Stand-in for the Play Store's install referrer service, for Robolectric: it installs
// com.android.vending with GetInstallReferrerService and binds the client to a service that
// answers with the referrer its caller gave for a package. Compiled with the tests and the example only.
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

object PlayStore {
    private const val ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
    private val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")

    /** Installs the Play Store, which answers [referrer] for the app's package. */
    fun install(app: Application, referrer: String) {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = service.packageName
            longVersionCode = 80837300
        })
        packageManager.addServiceIfNotPresent(service)
        packageManager.addIntentFilterForService(service, IntentFilter(ACTION))
        // As on a device, unbinding doesn't report a lost connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(ACTION).setComponent(service), service, ReferrerService(mapOf(app.packageName to referrer))
        )
    }

    private class ReferrerService(private val referrers: Map<String, String>) : IGetInstallReferrerService.Stub() {
        override fun c(request: Bundle) = Bundle().apply {
            putString("install_referrer", referrers[request.getString("package_name")])
        }
    }
}
