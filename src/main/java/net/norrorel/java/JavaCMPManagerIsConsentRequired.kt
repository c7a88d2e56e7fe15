/*
 * Bridges the Kotlin callback-based consent check to a Java listener by unwrapping the Result and
 * delivering it on the main thread.
 */
package net.norrorel.java

import android.os.Handler
import android.os.Looper
import net.norrorel.cm_sdk_android_v3.ConsentManager

object JavaCMPManagerIsConsentRequired {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Asks the manager whether consent is required and forwards the
     * result to the Java listener on the main thread.
     */
    @JvmStatic
    fun run(
        consentManager: ConsentManager,
        listener: ConsentRequiredListener
    ) {
        consentManager.isConsentRequired { result: Result<Boolean> ->
            mainHandler.post {
                val value = result.getOrNull()
                val exception = result.exceptionOrNull()

                if (exception == null) {
                    // With no exception the Result holds a success, so the value is its Boolean.
                    listener.onSuccess(value as Boolean)
                } else {
                    listener.onFailure(exception)
                }
            }
        }

    }
}
