/*
 * Stand-in for the Google Play Store app's age-signals service, which this machine doesn't have,
 * under Robolectric: it installs com.android.vending as the Play client library checks it (Google's
 * certificate, a recent version) and binds a service that answers checkAgeRange with the values
 * that its caller gave, or with an error code.
 */
package playstore

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.google.android.play.agesignals.protocol.IAgeSignalsService
import com.google.android.play.agesignals.protocol.IAgeSignalsServiceCallback
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.cert.CertificateFactory

object PlayStoreStandIn {
    private const val PACKAGE = "com.android.vending"

    /** Installs the Play Store; with [errorCode] not 0 its service answers that error. */
    fun install(
        app: Application,
        userStatus: Int? = null,
        ageLower: Int? = null,
        ageUpper: Int? = null,
        installId: String? = null,
        mostRecentApprovalDate: Long? = null,
        errorCode: Int = 0,
    ) {
        val certificate = File("stubs/playstore/play-store-cert.pem").inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it).encoded
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            longVersionCode = 82380000
            signatures = arrayOf(Signature(certificate))
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE; enabled = true }
        })
        val service = object : IAgeSignalsService.Stub() {
            override fun checkAgeRange(packageName: String, request: Bundle, callback: IAgeSignalsServiceCallback) {
                if (errorCode != 0) return callback.onError(Bundle().apply { putInt("error.code", errorCode) })
                callback.onCompleteCheckAgeSignals(Bundle().apply {
                    userStatus?.let { putInt("user.status", it) }
                    ageLower?.let { putInt("age.range.lower", it) }
                    ageUpper?.let { putInt("age.range.upper", it) }
                    installId?.let { putString("install.id", it) }
                    mostRecentApprovalDate?.let { putLong("most.recent.approval.date", it) }
                })
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.finsky.ageverification.BIND").setPackage(PACKAGE),
            ComponentName(PACKAGE, "AgeSignalsService"),
            service,
        )
    }
}
