/*
 * Bridges a Flutter UI to SocksVpnService and to Android system features. Dart calls on the helper
 * channel go through one if/else handler. VPN start requests copy their arguments into the
 * activity's fields, ask for VPN consent when needed, then pack those fields as extras into a
 * foreground service intent. Other calls become statusFeedback broadcasts, settings screens,
 * permission prompts or direct replies. Broadcasts carrying SocksVpnService.SENDMESAGGE reach
 * MyReceiver, which holds the five outbound channels made at engine setup. Root-shell helpers add
 * or remove rules that route a Wi-Fi subnet through tun0.
 */
package tech.cyvalio.docnetvpn

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.appodeal.ads.Appodeal
import com.mmaos.upopenscr

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import mma.mmaupdate.upSend

import tech.cyvalio.docnetvpn.services.SocksVpnService

/**
 * The fields below are the state shared between the channel handler and the two start methods. A
 * start request must fill them before startVpnCustom or startVpnPreset reads them, and they have
 * to survive the consent round trip through onActivityResult. A start request overwrites only the
 * fields it reads, so values from an earlier request stay in the others.
 */
class MainActivity: FlutterActivity() {

    private var helperChannel: MethodChannel? = null
    /**
     * Holds the pending Dart reply for testPermissionForTelephone while the phone-state dialog is
     * open. onRequestPermissionsResult answers it and then clears it.
     */
    private var permissionResult: MethodChannel.Result? = null
    /**
     * Keeps the exact receiver instance registered in registerReceivers so onDestroy can
     * unregister it. It stays null until configureFlutterEngine has run.
     */
    private var receiver: MyReceiver? = null
    /**
     * The Dart side must open its channel under this exact name for any of the requests handled in
     * configureFlutterEngine to arrive.
     */
    private val helperChannelName =  "flutter.native/helper"

    /**
     * These are nullable because call.argument yields null for a key the Dart side leaves out. The
     * false and empty defaults only apply until the first start request overwrites them.
     */
    private var enableFullDebug: Boolean? = false
    private var redirectDNS: Boolean? = false
    private var testMode: Boolean? = false
    private var pro: Boolean? = false
    private var multiChannel: Boolean? = false
    private var sshMode: Boolean? = false
    private var sshModeDirect: Boolean? = false
    private var multiproxy: Boolean? = false
    private var proKey: String? = ""
    private var dns1: String? = ""
    private var dns2: String? = ""
    /**
     * server and serverPort are both kept as text. serverPort comes from the "port" argument and
     * is sent to the service under the key "serverPort".
     */
    private var server: String? = ""
    private var serverPort: String? = ""
    /**
     * Only the preset request sets config, and only startVpnPreset sends it.
     */
    private var config: String? = ""

    /**
     * cfProxy, payload, modeConn, sni, dnsttDns, sshUser and sshPass are set only by the custom
     * request and read only by startVpnCustom.
     */
    private var cfProxy: String? = ""
    private var payload: String? = ""
    private var modeConn: String? = ""
    private var sni: String? = ""
    private var dnsttDns: String? = ""
    /**
     * sshType is set by both start requests and sent by both start methods.
     */
    private var sshType: String? = ""
    private var sshUser: String? = ""
    private var sshPass: String? = ""
    private var ipv6: String? = ""
    private var indexPresetMultiproxy: String? = ""

    /**
     * Scans the running-services list for the VPN service by its fully qualified class name. The
     * string literal has to change if the service class is renamed or moved to another package. On
     * Android 8.0 and later this call lists only the app's own services, which is all this check
     * needs.
     */
    private fun checkServiceStatus(): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE as the limit keeps the list from being cut short before the service is
        // reached.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if ("tech.cyvalio.docnetvpn.services.SocksVpnService" == service.service.className) {
                return true
            }
        }
        return false
    }
    /**
     * VpnService.prepare returns a consent intent when the user has not yet allowed this app's
     * VPN, and null once consent exists. Request code 100 marks the custom path and 101 the preset
     * path. This lets onActivityResult call back here in the same mode. On that second pass
     * prepare returns null, so the matching start method runs.
     */
    private fun checkStartVpn(isPreset: Boolean) {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            if(isPreset){
                startActivityForResult(intent, 101)
            }else{
                startActivityForResult(intent, 100)
            }
        } else {
            if (isPreset) {
                startVpnPreset()
            } else {
                startVpnCustom()
            }
        }
    }
    /**
     * Creates the outbound channels and registers the broadcast receiver before the helper handler
     * is installed, so service broadcasts already have a path to Dart. statusChannel is also
     * captured by the handler for the status-forwarding branches.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Initialize the Flutter engine and register plugins
        val statusChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,"statusChannel"
        )
        val logChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,"logChannel"
        )
        // The channel name is the plural "testChannels", so the Dart side must listen under that
        // name.
        val testChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,"testChannels"
        )

        val confirmChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,"confirmChannel"
        )

        val countDownChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,"countDownChannel"
        )
        registerReceivers(statusChannel, logChannel, testChannel, confirmChannel, countDownChannel)
        val activityEngine = getFlutterEngine()

        if (activityEngine != null) {
            // This override does not call super, so plugins are registered here explicitly. The
            // step is skipped when the activity holds no engine.
            GeneratedPluginRegistrant.registerWith(activityEngine)
        }
        val helperChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            helperChannelName
        )
        // The handler dispatches on call.method. Only checkHotspotStatus, checkHotspotIpaddr,
        // checkRooted, revertRouter, getOperatorNames, testPermissionForTelephone,
        // checkNotificationsPermission and vpnstatus reply through result. The other branches, and
        // method names matching no branch, return without replying.
        helperChannel.setMethodCallHandler {
            call: MethodCall, result: MethodChannel.Result ->
            if (call.method.equals("requestStartVPN_CUSTOM")) {
                // Some argument keys differ from the field names: "test" fills testMode, "port"
                // fills serverPort, "mode" fills modeConn, "cfproxy" fills cfProxy and "dnsttdns"
                // fills dnsttDns.
                multiproxy = call.argument("multiproxy")
                indexPresetMultiproxy = call.argument("indexPresetMultiproxy")
                enableFullDebug = call.argument("enableFullDebug")
                redirectDNS = call.argument("redirectDNS")
                testMode = call.argument("test")
                pro = call.argument("pro")
                multiChannel = call.argument("multiChannel")
                sshMode = call.argument("sshMode")
                sshModeDirect = call.argument("sshModeDirect")
                sshType = call.argument("sshType")
                sshUser = call.argument("sshUser")
                sshPass = call.argument("sshPass")
                proKey = call.argument("proKey")
                dns1 = call.argument("dns1")
                dns2 = call.argument("dns2")
                server = call.argument("server")
                serverPort = call.argument("port")
                modeConn = call.argument("mode")
                payload = call.argument("payload")
                cfProxy = call.argument("cfproxy")
                sni = call.argument("sni")
                dnsttDns = call.argument("dnsttdns")
                ipv6 = call.argument("ipv6")
                // false selects the custom start path and request code 100.
                checkStartVpn(false)
            }else if (call.method.equals("requestStartVPN_PRESETED")) {
                // The preset request reads a smaller key set. It adds config but leaves payload,
                // sni, cfProxy, dnsttDns, SSH credentials, sshModeDirect and modeConn at their
                // previous values.
                indexPresetMultiproxy = call.argument("indexPresetMultiproxy")
                testMode = call.argument("test")
                pro = call.argument("pro")
                multiChannel = call.argument("multiChannel")
                sshMode = call.argument("sshMode")
                sshType = call.argument("sshType")
                proKey = call.argument("proKey")
                enableFullDebug = call.argument("enableFullDebug")
                redirectDNS = call.argument("redirectDNS")
                multiproxy = call.argument("multiproxy")
                dns1 = call.argument("dns1")
                dns2 = call.argument("dns2")
                config = call.argument("config")
                server = call.argument("server")
                serverPort = call.argument("port")
                ipv6 = call.argument("ipv6")
                // true selects the preset start path and request code 101.
                checkStartVpn(true)
            } else if (call.method.equals("checkVpnStatus")) {
                    // Sends a bare statusFeedback broadcast with no extras. This branch does not
                    // reply to result, so any status must come back through the registered
                    // receiver.
                    passMessageToVpnService()
            }else if (call.method.equals("pushCountdownTime")) {
                // Uses the same statusFeedback action, marked by an extra whose key and value are
                // both "pushCountdownTime".
                pushCountdownTime()
            } else if (call.method.equals("pushCellular")) {
                // On Android 11 and later the RadioInfo screen is looked up in the phone package;
                // on earlier versions it is looked up in the settings package. If the activity
                // does not exist, startActivity throws, and the catch turns that into a toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        val intent = Intent(Intent.ACTION_MAIN)
                        intent.setClassName("com.android.phone", "com.android.phone.settings.RadioInfo")
                        startActivity(intent)
                    }catch (e: Exception){
                        Toast.makeText(applicationContext," Device not supported", Toast.LENGTH_LONG).show()
                    }
                } else {
                    try {
                        val intent = Intent(Intent.ACTION_MAIN)
                        intent.setClassName("com.android.settings", "com.android.settings.RadioInfo")
                        startActivity(intent)
                    }catch (e: Exception){
                        Toast.makeText(applicationContext," Device not supported", Toast.LENGTH_LONG).show()
                    }
                }
            }else if (call.method.equals("pushTethering")) {
                // Android 11 and later use the tether settings action string, while older versions
                // target the TetherSettings class directly. Both fall back to the same toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        val intent = Intent("android.settings.TETHER_SETTINGS")
                        startActivity(intent)
                    }catch (e: Exception){
                        Toast.makeText(applicationContext," Device not supported", Toast.LENGTH_LONG).show()
                    }
                } else {
                    try {
                        val intent = Intent(Intent.ACTION_MAIN)
                        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings")
                        startActivity(intent)
                    }catch (e: Exception){
                        Toast.makeText(applicationContext," Device not supported", Toast.LENGTH_LONG).show()
                    }
                }
            }else if (call.method.equals("pushAPN")) {
                try {
                    val intent = Intent(Settings.ACTION_APN_SETTINGS)
                    startActivity(intent)
                }catch (e: Exception){
                    Toast.makeText(applicationContext," Device not supported", Toast.LENGTH_LONG).show()
                }
            } else if (call.method.equals("customStatus")) {
                // Passes the call's arguments unchanged back to Dart as "updateStatus" on
                // statusChannel. The empty Result ignores whatever Dart returns.
                statusChannel.invokeMethod("updateStatus", call.arguments, object :
                    MethodChannel.Result {
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    }
                    override fun success(result: Any?) {
                    }
                    override fun notImplemented() {
                    }
                })
            } else if (call.method.equals("restart")) {
                // Relays "restart" to Dart's statusChannel with the same arguments. Any reply is
                // ignored.
                statusChannel.invokeMethod("restart", call.arguments, object :
                    MethodChannel.Result {
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    }
                    override fun success(result: Any?) {
                    }
                    override fun notImplemented() {
                    }
                })
            } else if (call.method.equals("stop")) {
                sendStopVpnService()
            } else if (call.method.equals("initAlertExpire")) {
                sendInitAlertExpireVpnService()
            } else if (call.method.equals("changeCardServerInfo")) {
                // A new MethodChannel object is built on each call under the same name. Dart's
                // handler for "cardChannel" receives the arguments as "updateCard".
                val cardChannel = MethodChannel(
                    flutterEngine.dartExecutor.binaryMessenger,"cardChannel"
                )
                cardChannel.invokeMethod("updateCard", call.arguments, object :
                    MethodChannel.Result {
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    }
                    override fun success(result: Any?) {
                    }
                    override fun notImplemented() {
                    }
                })
            } else if (call.method.equals("restartStatus")) {
                // Relays "restartStatus" to statusChannel, the same way as the two status branches
                // above.
                statusChannel.invokeMethod("restartStatus", call.arguments, object :
                    MethodChannel.Result {
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    }
                    override fun success(result: Any?) {
                    }
                    override fun notImplemented() {
                    }
                })
            } else if (call.method.equals("checkHotspotStatus")) {
                // Lidar com a chamada para verificar o status do hotspot
                result.success(getHotspotState())
            } else if (call.method.equals("checkHotspotIpaddr")) {
                // The reply may be an empty string when no site-local IPv4 address exists. After a
                // SocketException it ends with the hint text.
                result.success(getIpAddress())
            }else if (call.method.equals("checkRooted")) {
                // Despite the method name, this runs ativarRouter, which changes forwarding and
                // routing through su. true means the Wi-Fi checks passed and the command loop
                // finished. It does not mean each command succeeded, because executeRootCommand
                // turns failures into "".
                result.success(ativarRouter())
            }else if (call.method.equals("revertRouter")) {
                // Replies false only when neither wlan1 nor wlan0 gives a Wi-Fi prefix.
                result.success(revertRouter())
            }else if (call.method.equals("getOperatorNames")) {
                // getOperatorNames returns null, an empty list or a list of names. Only null
                // becomes the "noOp" error; an empty list is sent as a success.
                if (getOperatorNames(this) != null) {  // checking if telephonic SIM service is available on device & network as well.
                    result.success(getOperatorNames(this))  // getting carrier names & sending to flutter
                } else {
                    result.error("noOp", "No operator(s) found", "no_op")
                }
            }else if (call.method.equals("testPermissionForTelephone")) {
                // A null permissionResult in onRequestPermissionsResult means no reply is pending,
                // so it is set only here, just before the dialog opens.
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                    permissionResult = result;
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.READ_PHONE_STATE),
                        1)
                } else {
                    // When the permission is already granted, the reply is sent at once and no
                    // dialog is shown.
                    result.success(true);
                }
            }else if (call.method.equals("checkNotificationsPermission")) {
                // The reply is the raw integer from checkSelfPermission, PERMISSION_GRANTED (0) or
                // PERMISSION_DENIED (-1), not a boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.success(ContextCompat.checkSelfPermission(
                        this, Manifest.permission.POST_NOTIFICATIONS));
                } else {
                    // Before Android 13 notifications need no runtime permission.
                    result.success(PackageManager.PERMISSION_GRANTED)
                }
            }else if (call.method.equals("requestNotificationsPermission")) {
                // The dialog opens only when the permission is denied, and the branch sends no
                // reply. It uses request code 1 without setting permissionResult, so the result is
                // only delivered if a phone-state reply happens to be pending.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(
                            this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED
                    ){
                        ActivityCompat.requestPermissions(
                            this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1
                        )
                    }
                }
            }else if (call.method.equals("startAppodeal")) {
                // Starts the ad SDK. No reply is sent to Dart.
                startAppodeal()
            }else if (call.method.equals("vpnstatus")) {
                // Replies true when checkServiceStatus finds the VPN service running.
                result.success(checkServiceStatus())
            }
        }
    }

    /**
     * Calls WifiManager's getWifiApState through reflection and returns the state as text. It
     * returns "0" only when invoke yields null. Reflection errors are not caught in this method.
     */
    private fun getHotspotState(): String {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val method = wifiManager.javaClass.getMethod("getWifiApState")
        method.isAccessible = true
        val actualState = method.invoke(wifiManager)
        return actualState?.toString() ?: "0"
    }

    private fun getIpAddress(): String {
        var ip = ""
        try {
            val enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (enumNetworkInterfaces.hasMoreElements()) {
                val networkInterface = enumNetworkInterfaces.nextElement()
                val enumInetAddress = networkInterface.inetAddresses
                while (enumInetAddress.hasMoreElements()) {
                    val inetAddress = enumInetAddress.nextElement()
                    if (inetAddress.isSiteLocalAddress) {
                        if (inetAddress is Inet4Address) {
                            ip += """
                        ${inetAddress.hostAddress}:55080
                        
                        """.trimIndent()
                        }
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
            // Appends the hint after any addresses collected before the exception.
            ip += """Ip not found! Please, verify gateway IP in your device, and use GATEWAYIP+PORT(55080)
"""
        }
        return ip
    }

    /**
     * Returns an empty list when SubscriptionManager is missing. It returns null when there is no
     * active subscription, when the first one has no carrier name, or when READ_PHONE_STATE is
     * lacking and a SecurityException is thrown. Otherwise it returns one carrier name per active
     * subscription. Only the first entry's carrier name is checked for null.
     */
    private fun getOperatorNames(context: Context): List<String>? {
        // getting subscription manager from system service
        val subscriptionManager = ContextCompat.getSystemService(context, SubscriptionManager::class.java)
        subscriptionManager?.let {
            // permission already checked while handling method call from flutter
            // getting active subscription list from subscription manager
            return try {
                val activeSubscriptionInfoList = subscriptionManager.activeSubscriptionInfoList
                if (activeSubscriptionInfoList?.firstOrNull()?.carrierName != null) {
                    activeSubscriptionInfoList.map { it.carrierName.toString() }
                } else null
            } catch (securityException: SecurityException) {
                null
            }
        } ?: return listOf()  // returning empty list if no subscription manager is available
    }
    /**
     * Broadcasts "Disconnected" under the plain "passMessage" action, not a SocksVpnService
     * constant.
     */
    private fun passMessageToRestartStatus() {
        val intent = Intent()
        intent.action = "passMessage"
        intent.putExtra("message", "Disconnected")
        sendBroadcast(intent)
    }
    /**
     * A bare statusFeedback broadcast. Any answer comes back asynchronously as a SENDMESAGGE
     * broadcast, not as a return value.
     */
    private fun passMessageToVpnService() {
        val intent = Intent()
        intent.action  = SocksVpnService.statusFeedback
        sendBroadcast(intent)
    }

    /**
     * Sent from onActivityResult when the user refuses VPN consent. It uses the same "passMessage"
     * action with the message "vpnservicedenied".
     */
    private fun passMessageVpnDenied() {
        val intent = Intent()
        intent.action  = "passMessage"
        intent.putExtra("message", "vpnservicedenied")
        sendBroadcast(intent)
    }

    private fun pushCountdownTime() {
        val intent = Intent()
        intent.action = SocksVpnService.statusFeedback
        intent.putExtra("pushCountdownTime", "pushCountdownTime")
        sendBroadcast(intent)
    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The filter has only the
     * SENDMESAGGE action, so MyReceiver sees no other action.
     */
    @SuppressLint("WrongConstant")
    private fun registerReceivers(
        statusChannel: MethodChannel, logChannel: MethodChannel,
        testChannel: MethodChannel, confirmChannel: MethodChannel, countDownChannel:MethodChannel
    ){
        // MyReceiver keeps all five channels so it can forward each incoming broadcast to Dart.
        val receiver = MyReceiver(statusChannel, logChannel, testChannel, confirmChannel, countDownChannel)
        this.receiver = receiver

        val filter = IntentFilter()
        filter.addAction(SocksVpnService.SENDMESAGGE)
        ContextCompat.registerReceiver(
            context,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }
    /**
     * Each command to the service is a statusFeedback broadcast, told apart by one extra whose key
     * and value are the same string. Here that string is "stopVpn".
     */
    private fun sendStopVpnService() {
        val intent = Intent()
        intent.action = SocksVpnService.statusFeedback
        intent.putExtra("stopVpn", "stopVpn")
        sendBroadcast(intent)
    }
    /**
     * Uses the same pattern as sendStopVpnService, with "initAlertExpire" as the extra.
     */
    private fun sendInitAlertExpireVpnService() {
        val intent = Intent()
        intent.action = SocksVpnService.statusFeedback
        intent.putExtra("initAlertExpire", "initAlertExpire")
        sendBroadcast(intent)
    }

    /**
     * The same adTypes value goes to initialize and to setAutoCache. The completion callback
     * therefore turns off auto-caching for exactly the types that were initialized. The error
     * passed to the callback is not inspected.
     */
    private fun startAppodeal() {
        val appKey = "YOUR_APPODEAL_APP_KEY"
        // Combined Appodeal ad type flags
        val adTypes = 391
        Appodeal.initialize(activity, appKey, adTypes) { initializationError ->
            // Invoked when SDK initialization finishes.
            Appodeal.setAutoCache(adTypes, false)
        }
    }

    /**
     * Runs only after checkStartVpn has confirmed consent. Some extra keys differ from the Dart
     * argument keys: "dnstt" versus "dnsttdns", and "serverPort" versus "port". The service reads
     * the extra names.
     */
    private fun startVpnCustom() {
        // Only the first DNS server of the active network, if it has one, is forwarded as dnsSystem.
        val dns = getSystemDnsServers(this)
        val intentObj = Intent(this, SocksVpnService::class.java)
        intentObj.putExtra("multiChannel", multiChannel)
        intentObj.putExtra("enableFullDebug", enableFullDebug)
        intentObj.putExtra("modeConn", modeConn)
        intentObj.putExtra("redirectDNS", redirectDNS)
        intentObj.putExtra("pro",pro)
        intentObj.putExtra("proKey", proKey)
        intentObj.putExtra("test", testMode)
        intentObj.putExtra("dns1", dns1)
        intentObj.putExtra("dns2", dns2)
        intentObj.putExtra("dnstt", dnsttDns)
        intentObj.putExtra("sni", sni)
        intentObj.putExtra("cfproxy", cfProxy)
        intentObj.putExtra("payload", payload)
        intentObj.putExtra("server", server)
        intentObj.putExtra("serverPort", serverPort)
        intentObj.putExtra("sshMode", sshMode)
        intentObj.putExtra("sshType", sshType)
        intentObj.putExtra("sshUser", sshUser)
        intentObj.putExtra("sshPass", sshPass)
        intentObj.putExtra("sshModeDirect", sshModeDirect)
        intentObj.putExtra("ipv6", ipv6)
        intentObj.putExtra("multiproxy", multiproxy)
        intentObj.putExtra("indexPresetMultiproxy", indexPresetMultiproxy)
        // This is null when there is no active network or it lists no DNS servers.
        intentObj.putExtra("dnsSystem", dns.firstOrNull())
        try {
            // On Android 8.0 and later, a service started this way must call startForeground soon
            // after starting. A refused start is caught, shown as a toast and logged.
            ContextCompat.startForegroundService(this, intentObj)
        } catch (e: Exception) {
            Toast.makeText(this, "Start VPN service failed. Please try reboot device.", Toast.LENGTH_LONG).show()
            Log.w("error", e.message.toString())
        }
    }

    /**
     * modeConn is fixed to "preset" here instead of using the field. No payload, sni, cfproxy,
     * dnstt or SSH credential extras are sent, but config is.
     */
    private fun startVpnPreset() {
        val dns = getSystemDnsServers(this)
        val intentObj = Intent(this, SocksVpnService::class.java)
        intentObj.putExtra("pro",pro)
        intentObj.putExtra("multiChannel",multiChannel)
        intentObj.putExtra("proKey",proKey)
        intentObj.putExtra("test",testMode)
        intentObj.putExtra("sshMode", sshMode)
        intentObj.putExtra("sshType", sshType)
        intentObj.putExtra("enableFullDebug", enableFullDebug)
        intentObj.putExtra("redirectDNS", redirectDNS)
        intentObj.putExtra("dns1", dns1)
        intentObj.putExtra("dns2", dns2)
        intentObj.putExtra("config", config)
        intentObj.putExtra("server", server)
        intentObj.putExtra("modeConn", "preset")
        intentObj.putExtra("serverPort", serverPort)
        intentObj.putExtra("ipv6", ipv6)
        intentObj.putExtra("multiproxy", multiproxy)
        intentObj.putExtra("indexPresetMultiproxy", indexPresetMultiproxy)
        intentObj.putExtra("dnsSystem", dns.firstOrNull())
        try {
            ContextCompat.startForegroundService(this, intentObj)
        } catch (e: Exception) {
            Toast.makeText(this, "Start VPN service failed. Please try reboot device.", Toast.LENGTH_LONG).show()
            Log.w("error", e.message.toString())
        }
    }
    /**
     * Enables IPv4 forwarding and adds NAT on tun0, then checks that Wi-Fi is tethered or started.
     * It finds the Wi-Fi prefix on wlan1, falling back to wlan0, and installs rules sending that
     * /24 subnet through tun0. It returns false when a check fails or an exception is thrown.
     */
    fun ativarRouter(): Boolean {
        try {
            // Arrays de comandos
            val initialCommands = mutableListOf(
                "echo 1 > /proc/sys/net/ipv4/ip_forward",
                "iptables -A POSTROUTING -o tun0 -j MASQUERADE -t nat"
            )
            // executeRootCommand returns "" without root, on error or on timeout. toInt then
            // throws NumberFormatException, which the catch below turns into false.
            val tetheredState = executeRootCommand("dumpsys wifi | grep curState=TetheredState | wc -l").trim().toInt()

            // Setup goes on when at least one dumpsys line shows either the tethered state or the
            // started state.
            if (tetheredState < 1 && executeRootCommand("dumpsys wifi | grep curState=StartedState | wc -l").trim().toInt() < 1) {
                println("WiFi não está em um estado adequado. Saindo...")
                return false
            }
            // Obter o IP do WiFi dinamicamente
            val wifiInterface1 = "wlan1"
            val wifiIP = getWifiIP(wifiInterface1)
            val wifiInterface: String
            val wifiIP1: String
            if(wifiIP.isEmpty()){
                wifiInterface = "wlan0"
                wifiIP1 = getWifiIP(wifiInterface)
                if (wifiIP1.isEmpty()) {
                    println("Não foi possível obter o IP do WiFi. Saindo...")
                    return false
                }
            } else {
                wifiInterface = wifiInterface1
                wifiIP1 = wifiIP
            }
            println("IP do WiFi obtido: $wifiIP1, prosseguindo...")

            // Comandos que dependem do IP do WiFi
            val wifiCommands = listOf(
                "ip6tables -I INPUT -i $wifiInterface -j DROP",
                "iptables -F",
                "iptables -A FORWARD -i tun0 -o $wifiInterface -m state --state RELATED,ESTABLISHED -j RETURN",
                "iptables -A FORWARD -i $wifiInterface -o tun0 -m state --state INVALID -j DROP",
                "iptables -A FORWARD -i $wifiInterface -o tun0 -j RETURN",
                "ip rule add from $wifiIP1.0/24 lookup 61",
                "ip route add default dev tun0 scope link table 61",
                "ip route add $wifiIP1.0/24 dev $wifiInterface scope link table 61",
                "ip route add broadcast 255.255.255.255 dev $wifiInterface scope link table 61",
                "ip6tables -I INPUT -i $wifiInterface -j REJECT"
            )

            // Combina todos os comandos em uma lista
            val commands = mutableListOf<String>().apply {
                addAll(initialCommands)
                addAll(wifiCommands)
            }

            // Executa todos os comandos
            commands.forEach { executeRootCommand(it) }

            println("Configuração concluída.")
        } catch (e: Exception) {
            println(e.message)
            return false
        }
        return true // start success
    }

    /**
     * The request codes match checkStartVpn. On RESULT_OK, checkStartVpn runs again in the same
     * mode, prepare now returns null, and the service starts. Any other result broadcasts the
     * denial and shows a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            100 ->       // request permission vpn Connect
                if (resultCode == RESULT_OK) {
                    checkStartVpn(false)
                } else {
                    passMessageVpnDenied()
                    Toast.makeText(this, "VPN Permission denied!", Toast.LENGTH_SHORT).show()
                }
            101 ->       // request permission vpn Connect preset
                if (resultCode == RESULT_OK) {
                    checkStartVpn(true)
                } else {
                    passMessageVpnDenied()
                    Toast.makeText(this, "VPN Permission denied!", Toast.LENGTH_SHORT).show()
                }
        }
    }

    /**
     * upSend.mmaprocess and upopenscr.process are called with the activity before super.onCreate,
     * so they run before the Flutter engine is set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        upSend.mmaprocess(this)
        upopenscr.process(this)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // receiver is null if configureFlutterEngine never ran, so let skips unregistering in that
        // case.
        receiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }
    /**
     * Request code 1 is shared by the phone-state and notification requests. permissionResult is
     * only set by testPermissionForTelephone when it shows the dialog, and it is cleared after
     * replying so that Result is answered only once.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> {
                // An empty grantResults array, which happens when the request is interrupted,
                // counts as not granted.
                permissionResult?.success((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                permissionResult = null
            }
        }
    }

    /**
     * Runs the command string through "su -c" on a new single-thread executor and waits up to 10
     * seconds. The whole string goes to su, so pipes such as "| wc -l" work. It returns stdout, or
     * "" when exec fails, when anything appears on stderr, or on timeout. Because get blocks, the
     * calling thread waits up to 10 seconds per command.
     */
    fun executeRootCommand(command: String): String {
        val executor = Executors.newSingleThreadExecutor()
        val started = AtomicReference<Process>()
        val future = executor.submit(Callable {
            try {
                val process = Runtime.getRuntime().exec(arrayOf("su", "-c", command))
                // The process is published so the timeout path can destroy it.
                started.set(process)
                val output = process.inputStream.bufferedReader().use { it.readText() }
                val error = process.errorStream.bufferedReader().use { it.readText() }

                // Any stderr text, even a warning, throws here. The catch below turns that into
                // "".
                if (error.isNotEmpty()) {
                    throw RuntimeException("Erro ao executar comando root: $error")
                }
                output
            } catch (e: Exception) {
                ""
            }
        })

        // Aguarde o resultado com um timeout
        return try {
            future.get(10, TimeUnit.SECONDS) // Timeout de 10 segundos
        } catch (e: Exception) {
            // A blocked stream read ignores cancel(true): destroying the su process ends it.
            future.cancel(true) // Cancela a execução em caso de falha ou timeout
            // started is still null if exec had not returned, so the safe call skips destroy.
            started.get()?.destroy()
            ""
        } finally {
            // shutdown lets the worker thread end after its task. Each command gets a fresh
            // executor.
            executor.shutdown()
        }
    }

    /**
     * Lists the active network's DNS server addresses in the order LinkProperties gives them. The
     * list is empty when there is no active network or no link properties.
     */
    fun getSystemDnsServers(context: Context): List<String> {
        val dnsServers = mutableListOf<String>()

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork

        activeNetwork?.let {
            val linkProperties = connectivityManager.getLinkProperties(it)
            linkProperties?.dnsServers?.forEach { address ->
                dnsServers.add(address.hostAddress)
            }
        }
        return dnsServers
    }
    fun getWifiIP(interfaceName: String): String {
        val result = executeRootCommand("ifconfig $interfaceName | grep 'inet addr' | cut -d':' -f2 | cut -d' ' -f1 | cut -d'.' -f1-3")
        return result.trim()
    }
    /**
     * Uses the same wlan1-then-wlan0 choice as ativarRouter. It deletes each rule with the same
     * specification that ativarRouter added, since -D and del must match exactly. It returns false
     * only when no prefix is found; an exception still returns true.
     */
    fun revertRouter(): Boolean {
        try {
            val wifiInterface1 = "wlan1"
            val wifiIP = getWifiIP(wifiInterface1)
            val wifiInterface: String
            val wifiIP1: String
            if(wifiIP.isEmpty()){
                wifiInterface = "wlan0"
                wifiIP1 = getWifiIP(wifiInterface)
                if (wifiIP1.isEmpty()) {
                    println("Não foi possível obter o IP do WiFi. Saindo...")
                    return false
                }
            } else {
                wifiInterface = wifiInterface1
                wifiIP1 = wifiIP
            }
            println("IP do WiFi obtido: $wifiIP1, prosseguindo...")
            // Arrays de comandos
            val commands = mutableListOf(
                "iptables -t nat -D POSTROUTING -o tun0 -j MASQUERADE",
                "ip6tables -D INPUT -i $wifiInterface -j DROP",
                "ip6tables -D INPUT -i $wifiInterface -j REJECT",
                "iptables -D FORWARD -i tun0 -o $wifiInterface -m state --state RELATED,ESTABLISHED -j RETURN",
                "iptables -D FORWARD -i $wifiInterface -o tun0 -m state --state INVALID -j DROP",
                "iptables -D FORWARD -i $wifiInterface -o tun0 -j RETURN",
                "ip rule del from $wifiIP1.0/24 lookup 61",
                "ip route del default dev tun0 scope link table 61",
                "ip route del $wifiIP1.0/24 dev $wifiInterface scope link table 61",
                "ip route del broadcast 255.255.255.255 dev $wifiInterface scope link table 61"
            )
            // Each deletion runs in its own su process. A deletion that fails, for example because
            // its rule is absent, returns "" and the loop goes on.
            commands.forEach { executeRootCommand(it) }
            println("Reversão concluída.")
        } catch (e: Exception) {
            println(e.message)
        }
        return true
    }
}
