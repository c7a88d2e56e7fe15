/*
 * The app's start: the Flutter activity whose engine gets the app's platform plugins.
 */
package com.quameren

import com.quameren.age_signals_flutter.AgeSignalsPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import pusher.plugin.PusherClientPlugin

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(AgeSignalsPlugin())
        PusherClientPlugin().setupChannels(flutterEngine)
    }
}
