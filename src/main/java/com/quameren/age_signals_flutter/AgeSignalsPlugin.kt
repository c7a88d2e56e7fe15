/*
 * Exposes the Play Age Signals check to Flutter over a method channel. Attaching to the engine
 * creates the channel and registers this object as its handler. The activity callbacks keep a
 * reference to the current Activity, which is null between a detach and the next reattach. A
 * getAgeSignals call runs through checkAgeSignals, which builds a request and creates a manager
 * from the activity's application context. It then answers the Flutter result asynchronously from
 * the task's success or failure listener. A success is flattened into a map of plain values, and a
 * failure carries an error code read from the exception by reflection.
 */
package com.quameren.age_signals_flutter

import android.app.Activity
import android.util.Log

import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Date

/** AgeSignalsPlugin */
class AgeSignalsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Assigned in onAttachedToEngine, and because it is lateinit, any use before that assignment
     * throws, including in onDetachedFromEngine.
     */
    private lateinit var channel: MethodChannel

    /**
     * Nulled on every detach and set again on attach or reattach, so it is null during
     * configuration changes, and checkAgeSignals must handle that.
     */
    private var activity: Activity? = null

    companion object {
        private const val TAG = "AgeSignalsPlugin"
        private const val CHANNEL_NAME = "com.quameren.age_signals_flutter"
        private const val METHOD_GET_AGE_SIGNALS = "getAgeSignals"
        private const val USE_FAKE_MANAGER = false
    }

    /**
     * Registering this object as the handler routes every call on the channel to onMethodCall.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)

        Log.d(TAG, "AgeSignalsPlugin attached to engine")
    }

    /**
     * Dispatch goes by method name only and ignores the arguments; any name other than
     * getAgeSignals is answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            METHOD_GET_AGE_SIGNALS -> checkAgeSignals(result)
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops further channel calls from reaching this instance once the
        // engine is gone.
        channel.setMethodCallHandler(null)
        Log.d(TAG, "AgeSignalsPlugin detached from engine")
    }

    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        activity = activityPluginBinding.activity
        Log.d(TAG, "Plugin attached to activity")
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
        Log.d(TAG, "Plugin detached from activity for config changes")
    }

    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
        activity = activityPluginBinding.activity
        Log.d(TAG, "Plugin reattached to activity for config changes")
    }

    override fun onDetachedFromActivity() {
        activity = null
        Log.d(TAG, "Plugin detached from activity")
    }

    /**
     * Each call builds a new request and a new manager, and nothing is cached between calls.
     */
    private fun checkAgeSignals(result: MethodChannel.Result) {
        // Ensure activity is available
        val currentActivity = activity
        // The field is copied to a local first, so the null check and the later use see the same
        // value even if a lifecycle callback clears the field in between.
        if (currentActivity == null) {
            Log.e(TAG, "Activity not attached, cannot check age signals")
            // Returns before any Play call when no activity is attached, passing NO_ACTIVITY as
            // the code.
            result.error(
                "NO_ACTIVITY",
                "Activity not attached",
                null,
            )
            return
        }

        // This try covers only the synchronous work of building the request, creating the manager
        // and starting the task; exceptions inside the listeners happen later and are handled
        // there.
        try {
            // Create age signals request
            val request = AgeSignalsRequest.builder().build()

            // Use real manager
            Log.d(TAG, "Using real AgeSignalsManager")
            // Only the application context is taken from the activity.
            val ageSignalsManager = AgeSignalsManagerFactory.create(currentActivity.applicationContext)

            Log.d(TAG, "Checking age signals with REAL manager")

            // The task ends in either success or failure, so exactly one of the two listeners
            // answers result.
            ageSignalsManager.checkAgeSignals(request)
                .addOnSuccessListener { ageSignalsResult ->
                    try {
                        // Convert AgeSignalsResult to Map
                        val resultMap = HashMap<String, Any?>().apply {
                            // Values are stored as returned, nulls included, so the map always
                            // holds all five keys.
                            put("userStatus", ageSignalsResult.userStatus())
                            put("ageLower", ageSignalsResult.ageLower())
                            put("ageUpper", ageSignalsResult.ageUpper())
                            put("installId", ageSignalsResult.installId())

                            // Handle nullable date
                            val approvalDate = ageSignalsResult.mostRecentApprovalDate()
                            if (approvalDate != null) {
                                // Date.time gives milliseconds since the epoch, so Dart receives a
                                // number; a Date one second after the epoch becomes 1000.
                                put("mostRecentApprovalDate", approvalDate.time)
                            } else {
                                // The key is stored even when null, so the shape of the map never
                                // depends on the approval date.
                                put("mostRecentApprovalDate", null)
                            }
                        }

                        Log.d(TAG, "Age Signals retrieved successfully: userStatus=${resultMap["userStatus"]}, ageLower=${resultMap["ageLower"]}, ageUpper=${resultMap["ageUpper"]}")

                        // Send success result to Flutter
                        result.success(resultMap)

                    } catch (exception: Exception) {
                        Log.e(TAG, "Error processing Age Signals result", exception)

                        // Any exception while reading or converting the result is answered with
                        // PROCESSING_ERROR and the exception's message.
                        result.error(
                            "PROCESSING_ERROR",
                            "Failed to process age signals result: ${exception.message}",
                            null,
                        )
                    }
                }
                .addOnFailureListener { exception ->
                    Log.e(TAG, "Failed to fetch Age Signals", exception)

                    // Map Play Store errors to error codes and messages
                    val errorCode = extractErrorCode(exception)
                    // Falls back to fixed text when the exception has no message. The details map
                    // pairs errorCode, which is null when extractErrorCode finds none, with
                    // errorType, the exception's simple class name.
                    val errorMessage = exception.message ?: "Unknown error occurred while fetching age signals"

                    // Send error result to Flutter
                    result.error(
                        "AGE_SIGNALS_ERROR",
                        errorMessage,
                        mapOf(
                            "errorCode" to errorCode,
                            "errorType" to exception.javaClass.simpleName,
                        ),
                    )
                }
        } catch (exception: Exception) {
            // Reached only for exceptions thrown before the task is returned, such as from the
            // builder or the factory.
            Log.e(TAG, "Unexpected error in checkAgeSignals", exception)

            result.error(
                "UNEXPECTED_ERROR",
                "Unexpected error: ${exception.message}",
                null,
            )
        }
    }

    /**
     * Builds an AgeSignalsResult with fixed sample values for the given status. For example,
     * SUPERVISED gives an age range of 13 to 17, an install id and the current time as the approval
     * date, while UNKNOWN sets only the status. The when has no else, so an Int outside VERIFIED to
     * DECLARED (0 to 5) reaches build with nothing set.
     */
    private fun createFakeAgeSignalsResult(userStatus: Int?): AgeSignalsResult {
        val builder = AgeSignalsResult.builder()

        when (userStatus) {
            AgeSignalsVerificationStatus.SUPERVISED -> {
                builder
                    .setUserStatus(AgeSignalsVerificationStatus.SUPERVISED)
                    .setAgeLower(13)
                    .setAgeUpper(17)
                    .setInstallId("fake-install-id-12345")
                    .setMostRecentApprovalDate(Date())
            }
            AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING -> {
                builder
                    .setUserStatus(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING)
                    .setAgeLower(13)
                    .setAgeUpper(17)
                    .setInstallId("fake-install-id-12345")
            }
            AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED -> {
                builder
                    .setUserStatus(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED)
                    .setAgeLower(13)
                    .setAgeUpper(17)
                    .setInstallId("fake-install-id-12345")
                    .setMostRecentApprovalDate(Date())
            }
            AgeSignalsVerificationStatus.UNKNOWN -> {
                builder
                    .setUserStatus(AgeSignalsVerificationStatus.UNKNOWN)
            }
            AgeSignalsVerificationStatus.DECLARED -> {
                builder
                    .setUserStatus(AgeSignalsVerificationStatus.DECLARED)
                    .setAgeLower(13)
                    .setAgeUpper(17)
            }
            AgeSignalsVerificationStatus.VERIFIED -> {
                builder
                    .setUserStatus(AgeSignalsVerificationStatus.VERIFIED)
                    .setAgeLower(18)
            }
            null -> {
                builder.setUserStatus(null)
            }
        }

        return builder.build()
    }

    /**
     * Looks up a public getErrorCode method by reflection, so any exception type that exposes one
     * works without a compile-time type. A getter returning -2 yields "-2". A non-Int return
     * becomes null through as? without logging, while a missing method or failed invoke is logged
     * and also gives null.
     */
    private fun extractErrorCode(exception: Throwable): String? = try {
        val getErrorCodeMethod = exception.javaClass.getMethod("getErrorCode")
        val errorCode = getErrorCodeMethod.invoke(exception) as? Int
        errorCode?.toString()
    } catch (e: Exception) {
        Log.w(TAG, "Could not extract error code from exception", e)
        null
    }
}
