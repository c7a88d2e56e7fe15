/*
 * Stand-in for the Flutter embedding's engine (io.flutter.embedding.engine), which no registry
 * here serves: it runs no Dart, and holds only the messenger and the plugins of the app.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(dartExecutor.binaryMessenger))
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
