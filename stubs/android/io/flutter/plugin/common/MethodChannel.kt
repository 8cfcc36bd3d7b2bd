// Stand-in for Flutter's MethodChannel, carried by the in-process BinaryMessenger.
package io.flutter.plugin.common

/**
 * Handlers are kept in the messenger's platform map, and invokeMethod runs the Dart handler before
 * returning; real Flutter replies asynchronously.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.platformHandlers.remove(name) else messenger.platformHandlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        messenger.dartHandlers[name]?.onMethodCall(MethodCall(method, arguments), callback) ?: callback.notImplemented()
    }
}
