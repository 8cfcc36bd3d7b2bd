// Stand-in for Flutter's messenger: it carries method calls both ways in process, between the
// platform's MethodChannels and whoever plays the Dart side (dartHandlers, callPlatform).
package io.flutter.plugin.common

class BinaryMessenger {
    internal val platformHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    /** The Dart side's handler of each channel, called when the platform invokes a method. */
    val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side calls the platform's handler of [channel]; a second reply to one call throws. */
    fun callPlatform(channel: String, call: MethodCall, result: MethodChannel.Result) {
        var replied = false
        val once = object : MethodChannel.Result {
            fun reply() = check(!replied) { "Reply already submitted" }.also { replied = true }
            override fun success(value: Any?) = reply().let { result.success(value) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply().let { result.error(errorCode, errorMessage, errorDetails) }
            override fun notImplemented() = reply().let { result.notImplemented() }
        }
        platformHandlers[channel]?.onMethodCall(call, once) ?: once.notImplemented()
    }
}
