// Stand-in for the registrant that Flutter's tool generates from the Dart side's plugin list,
// which is not here: it only notes each engine whose plugins were registered.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    val registered = mutableListOf<FlutterEngine>()

    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        registered.add(flutterEngine)
    }
}
