/*
 * Calls the age-signals method channel as the Dart side would, after PlayStoreStandIn installs a
 * Play Store whose service answers with the given values or an error code. The tests check that
 * every field is passed on and that Play failures come back as AGE_SIGNALS_ERROR, with the numeric
 * code given as a string. They also cover notImplemented for unknown methods and NO_ACTIVITY once
 * the activity is gone.
 */
package com.quameren

import com.quameren.TestApp.dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import playstore.PlayStoreStandIn

@RunWith(RobolectricTestRunner::class)
class AgeSignalsTest {
    private val channel = "com.quameren.age_signals_flutter"

    @Test
    fun appStartsAndGetAgeSignalsAnswersTheServiceValues() {
        val app = TestApp.start()
        // The arguments are userStatus 1, ages 13 to 17, the install id, and an approval date that
        // must come back as a Long.
        PlayStoreStandIn.install(RuntimeEnvironment.getApplication(), 1, 13, 17, "install-1", 1_700_000_000_000)
        val reply = TestApp.invoke(app.dart, channel, "getAgeSignals")
        assertEquals(
            mapOf("userStatus" to 1, "ageLower" to 13, "ageUpper" to 17, "installId" to "install-1",
                "mostRecentApprovalDate" to 1_700_000_000_000L),
            reply.value,
        )

        // Installing again with only userStatus leaves the other keys out of the service's Bundle,
        // yet the reply still has all five keys, with the missing ones null.
        PlayStoreStandIn.install(RuntimeEnvironment.getApplication(), userStatus = 4)
        assertEquals(
            mapOf("userStatus" to 4, "ageLower" to null, "ageUpper" to null, "installId" to null,
                "mostRecentApprovalDate" to null),
            TestApp.invoke(app.dart, channel, "getAgeSignals").value,
        )
    }

    @Test
    fun playFailuresComeBackAsAgeSignalsError() {
        val app = TestApp.start()
        // Nothing is installed yet in this test, so the call fails and the reply carries code -2.
        val noPlayStore = TestApp.invoke(app.dart, channel, "getAgeSignals")
        assertEquals("AGE_SIGNALS_ERROR", noPlayStore.errorCode)
        assertEquals(mapOf("errorCode" to "-2", "errorType" to "AgeSignalsException"), noPlayStore.errorDetails)

        PlayStoreStandIn.install(RuntimeEnvironment.getApplication(), errorCode = -9)
        val notOwned = TestApp.invoke(app.dart, channel, "getAgeSignals")
        assertEquals("AGE_SIGNALS_ERROR", notOwned.errorCode)
        assertEquals(mapOf("errorCode" to "-9", "errorType" to "AgeSignalsException"), notOwned.errorDetails)
    }

    @Test
    fun noActivityAndUnknownMethods() {
        val app = TestApp.start()
        assertTrue(TestApp.invoke(app.dart, channel, "getAgeRange").notImplemented)

        // Drops the activity as a configuration change would, without reattaching it, so the next
        // call runs with no activity.
        app.flutterEngine!!.plugins.detachFromActivityForConfigChanges()
        assertEquals("NO_ACTIVITY", TestApp.invoke(app.dart, channel, "getAgeSignals").errorCode)
    }
}
