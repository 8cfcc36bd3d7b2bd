package tech.cyvalio.docnetvpn

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import tech.cyvalio.docnetvpn.services.SocksVpnService
import java.io.File
import java.net.InetAddress

/**
 * Plays the parts around MainActivity: the Dart side (it calls `flutter.native/helper` and hears
 * every channel) and the system's part (the VPN consent dialog, starting the service that
 * MainActivity asks for and listing it as running, the device id, a DNS server for the network).
 */
class Phone(private val grantVpn: Boolean = true) {
    companion object { const val PREPARE = "android.net.vpn.action.PREPARE" }
    data class Heard(val channel: String, val method: String, val argument: Any?)

    val app: Application = RuntimeEnvironment.getApplication()
    val heard = mutableListOf<Heard>()
    val services = mutableListOf<ServiceController<SocksVpnService>>()
    val activity: MainActivity
    /** The reply to Dart's last call, which may come later. */
    var reply: String? = null
    private val messenger get() = activity.getFlutterEngine()!!.dartExecutor.binaryMessenger

    init {
        check(System.getenv("PATH").startsWith(File("stubs/bin").absolutePath)) { "su must be the stand-in in stubs/bin" }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork,
            LinkProperties().apply { setDnsServers(listOf(InetAddress.getByName("192.0.2.53"))) })
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f")
        ShadowVpnService.setPrepareResult(Intent(PREPARE))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (channel in listOf("statusChannel", "logChannel", "testChannels", "confirmChannel", "countDownChannel", "cardChannel")) {
            messenger.dartHandlers[channel] = MethodChannel.MethodCallHandler { call, result ->
                heard.add(Heard(channel, call.method, call.arguments))
                result.success(null)
            }
        }
    }

    /** Dart's call on `flutter.native/helper`; the reply is "success: …", "error: …" or null while none came. */
    fun call(method: String, arguments: Any? = null): String? {
        reply = null
        messenger.callPlatform("flutter.native/helper", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success: $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error: $errorCode $errorMessage" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        system()
        return reply
    }

    /** Runs what is due on the main thread and does the system's part. */
    fun system() {
        shadowOf(Looper.getMainLooper()).idle()
        val consent = shadowOf(activity).peekNextStartedActivityForResult()
        if (consent?.intent?.action == PREPARE) {
            shadowOf(activity).nextStartedActivityForResult
            if (grantVpn) ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(consent.intent, if (grantVpn) -1 else 0, null)
        }
        val started = shadowOf(app).nextStartedService
        if (started?.component?.className == SocksVpnService::class.java.name) {
            services.add(Robolectric.buildService(SocksVpnService::class.java, started).create().startCommand(0, services.size + 1))
        }
        services.removeAll { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } }
        shadowOf(app.getSystemService(ActivityManager::class.java)!!).setServices(services.map {
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, SocksVpnService::class.java) }
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Plays the system until [done] holds, for at most [seconds]. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            system()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun heard(method: String) = heard.filter { it.method == method }.map { it.argument }
}
