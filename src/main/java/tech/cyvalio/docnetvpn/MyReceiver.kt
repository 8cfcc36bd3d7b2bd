/*
 * Relays broadcast intents to the Flutter side. Each recognised extra key in an incoming intent
 * becomes one invokeMethod call on one of five MethodChannels supplied at construction, and the
 * call carries that extra's value. The keys are tested independently, so an intent holding several
 * keys produces several calls, in the order the checks appear. Every call passes a Result with
 * empty callbacks, so replies, errors and missing Dart handlers are all discarded. The caller must
 * register this receiver for it to see any intents.
 */
package tech.cyvalio.docnetvpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.flutter.plugin.common.MethodChannel

/**
 * The five channels are the only state the receiver holds. statusChannel receives six of the ten
 * keys, and each of the other channels receives exactly one.
 */
class MyReceiver(private var statusChannel:MethodChannel,private var logChannel: MethodChannel,private var testChannel:MethodChannel,private var confirmChannel: MethodChannel,private var countDownChannel: MethodChannel):BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        // getStringExtra yields null when the value under the key is not a String, and that null
        // is then sent to Dart as the argument.
        if (intent.hasExtra("message")) {
            statusChannel.invokeMethod("updateStatus", intent.getStringExtra("message"),object :
                MethodChannel.Result{
                // Left empty, so a later failure of the Dart call is neither logged nor retried,
                // and the checks below run regardless.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {

                }

                override fun notImplemented() {

                }

                override fun success(result: Any?) {

                }

            })
        }
        // The Dart method name differs from the extra key here ("idclient" becomes "setClientID"),
        // so both sides must be kept in step when either is renamed.
        if (intent.hasExtra("idclient")) {
            statusChannel.invokeMethod("setClientID", intent.getStringExtra("idclient"),object :
                MethodChannel.Result{
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {

                }

                override fun notImplemented() {

                }

                override fun success(result: Any?) {

                }

            })
        }
        // Test results go to testChannel rather than statusChannel, so a "testResult" handler
        // registered only on statusChannel would never be called.
        if (intent.hasExtra("msgtest")) {
            testChannel.invokeMethod("testResult", intent.getStringExtra("msgtest"),object :
                MethodChannel.Result{
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {

                }

                override fun notImplemented() {

                }

                override fun success(result: Any?) {

                }

            })
        }
        // "msgalert" and "message" both reach statusChannel, but they go to different Dart
        // methods.
        if (intent.hasExtra("msgalert")) {
            statusChannel.invokeMethod("msgDialog", intent.getStringExtra("msgalert"),object :
                MethodChannel.Result{
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {

                }

                override fun notImplemented() {

                }

                override fun success(result: Any?) {

                }

            })
        }
        if (intent.hasExtra("resetPro")) {
            statusChannel.invokeMethod("resetAccount", intent.getStringExtra("resetPro"),object :
                MethodChannel.Result{
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {

                }

                override fun notImplemented() {

                }

                override fun success(result: Any?) {

                }

            })
        }
        if (intent.hasExtra("status")) {
            statusChannel.invokeMethod("feedbackStatus", intent.getStringExtra("status"),object :
                MethodChannel.Result{
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {

                }

                override fun notImplemented() {

                }

                override fun success(result: Any?) {

                }

            })
        }
        // Log lines use their own channel. An intent that carries "logAdd" alongside a status key
        // produces two calls in one onReceive.
        if (intent.hasExtra("logAdd")) {
            logChannel.invokeMethod("addLog", intent.getStringExtra("logAdd"),object :
                MethodChannel.Result{
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {

                }

                override fun notImplemented() {

                }

                override fun success(result: Any?) {

                }

            })
        }
        // The proxy count is read as a String, so an Int stored under "multiproxynumber" would
        // reach Dart as null.
        if (intent.hasExtra("multiproxynumber")) {
            statusChannel.invokeMethod("multiproxyUpdate", intent.getStringExtra("multiproxynumber"),object :
                MethodChannel.Result{
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {

                }

                override fun notImplemented() {

                }

                override fun success(result: Any?) {

                }

            })
        }
        if (intent.hasExtra("countdowntime")) {
            // Unlike the other keys, this one is read as an Int with a default of 0. An extra
            // stored as the String "30", or as a Long, passes hasExtra but is sent as 0.
            countDownChannel.invokeMethod("countdowntime", intent.getIntExtra("countdowntime",0),object :
                MethodChannel.Result{
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {

                }

                override fun notImplemented() {

                }

                override fun success(result: Any?) {

                }

            })
        }
        if (intent.hasExtra("confirmUnlock")) {
            // This call is routed to confirmChannel, so its Dart handler must be registered on
            // that channel.
            confirmChannel.invokeMethod("confirmUnlock", intent.getStringExtra("confirmUnlock"),object :
                MethodChannel.Result{
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                }

                override fun notImplemented() {

                }

                override fun success(result: Any?) {

                }

            })
        }
    }
}
