// Stand-in for Flutter's messenger: it carries method calls both ways in process, between the
// platform's MethodChannels and whoever plays the Dart side (dartHandlers, callPlatform).
package io.flutter.plugin.common

class BinaryMessenger {
    internal val platformHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    /** The Dart side's handler of each channel, called when the platform invokes a method. */
    val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side calls the platform's handler of [channel]. */
    fun callPlatform(channel: String, call: MethodCall, result: MethodChannel.Result) {
        platformHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
