/*
 * Stand-in for the Flutter embedding's plugin types (io.flutter.embedding.engine.plugins), which
 * no registry here serves. The registry attaches each plugin to the engine when it is added, and
 * an ActivityAware one to the activity while one is attached.
 */
package io.flutter.embedding.engine.plugins

import android.app.Activity
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}

class PluginRegistry(private val engineBinding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = ArrayList<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null
    private val activityAware get() = plugins.filterIsInstance<ActivityAware>()

    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(engineBinding)
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun attachToActivity(activity: Activity) {
        val binding = ActivityPluginBinding(activity)
        activityBinding = binding
        activityAware.forEach { it.onAttachedToActivity(binding) }
    }

    /** As in a configuration change: the plugins lose the activity until it comes back. */
    fun detachFromActivityForConfigChanges() {
        activityBinding = null
        activityAware.forEach { it.onDetachedFromActivityForConfigChanges() }
    }

    fun detachFromActivity() {
        activityBinding = null
        activityAware.forEach { it.onDetachedFromActivity() }
    }

    fun removeAll() {
        plugins.forEach { it.onDetachedFromEngine(engineBinding) }
        plugins.clear()
    }
}
