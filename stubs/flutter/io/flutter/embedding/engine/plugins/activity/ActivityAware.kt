/*
 * Stand-in for the Flutter embedding's activity types (io.flutter.embedding.engine.plugins.activity),
 * which no registry here serves.
 */
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity)
