/*
 * Stand-in for the Flutter embedding's FlutterActivity (io.flutter.embedding.android), which no
 * registry here serves: a plain Activity that creates its engine, attaches the engine's plugins to
 * itself, lets the app configure the engine, and detaches the plugins when it is destroyed.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        engine.plugins.attachToActivity(this)
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.plugins?.run {
            detachFromActivity()
            removeAll()
        }
        super.onDestroy()
    }
}
