/*
 * Drives MainActivity under Robolectric through Phone, which calls the helper method channel as
 * Dart would and records every call Dart hears. Each test builds a fresh Phone, so heard calls and
 * started services begin empty. Replies are compared as the "success: …" or "error: …" strings
 * Phone makes from the result. The tests cover echoes, consent handling, settings screens,
 * permissions, router rules run through su, and the receiver that relays the service's broadcasts
 * to Dart channels.
 */
package tech.cyvalio.docnetvpn

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.telephony.SubscriptionManager
import com.appodeal.ads.Appodeal
import com.mmaos.upopenscr
import io.flutter.plugins.GeneratedPluginRegistrant
import mma.mmaupdate.upSend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.util.ReflectionHelpers
import tech.cyvalio.docnetvpn.services.SocksVpnService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startMakesTheChannelsAndRegistersTheReceiverAndPlugins() {
        // Building the activity alone must hand it to upSend and upopenscr, register the plugins
        // on its engine and register a receiver for the service's message action; with no service
        // running, vpnstatus answers false.
        val phone = Phone()
        assertEquals(phone.activity, upSend.processed)
        assertEquals(phone.activity, upopenscr.processed)
        assertTrue(GeneratedPluginRegistrant.registered.contains(phone.activity.getFlutterEngine()))
        assertTrue(shadowOf(phone.app).registeredReceivers.any { it.intentFilter.hasAction(SocksVpnService.SENDMESAGGE) })
        assertEquals("success: false", phone.call("vpnstatus"))
    }

    @Test
    fun refusedConsentTellsDartAndShowsAToast() {
        // With grantVpn false, Phone answers the consent dialog with result 0, canceled, so no
        // service is started.
        val phone = Phone(grantVpn = false)
        phone.call("requestStartVPN_CUSTOM", mapOf("server" to "127.0.0.1", "port" to "22"))
        assertEquals(listOf("vpnservicedenied"), phone.heard("updateStatus"))
        assertEquals("VPN Permission denied!", ShadowToast.getTextOfLatestToast())
        assertTrue(phone.services.isEmpty())
    }

    @Test
    fun echoesGoBackToDart() {
        val phone = Phone()
        // These calls are only reflected back to Dart in call order: three on statusChannel and
        // the card on cardChannel.
        phone.call("customStatus", "Connecting")
        phone.call("restart", true)
        phone.call("restartStatus", "done")
        phone.call("changeCardServerInfo", mapOf("name" to "BR 1"))
        assertEquals(listOf(
            Phone.Heard("statusChannel", "updateStatus", "Connecting"),
            Phone.Heard("statusChannel", "restart", true),
            Phone.Heard("statusChannel", "restartStatus", "done"),
            Phone.Heard("cardChannel", "updateCard", mapOf("name" to "BR 1"))), phone.heard)
    }

    @Test
    fun systemScreensOpenOrTheToastShows() {
        val phone = Phone()
        // pushCellular opens an explicit component while the other two use settings actions. Once
        // checkActivities(true) makes unresolvable activities fail to start, pushAPN shows the
        // toast instead.
        phone.call("pushCellular")
        assertEquals("com.android.phone.settings.RadioInfo", shadowOf(phone.app).nextStartedActivity.component!!.className)
        phone.call("pushTethering")
        assertEquals("android.settings.TETHER_SETTINGS", shadowOf(phone.app).nextStartedActivity.action)
        phone.call("pushAPN")
        assertEquals(Settings.ACTION_APN_SETTINGS, shadowOf(phone.app).nextStartedActivity.action)
        shadowOf(phone.app).checkActivities(true)
        phone.call("pushAPN")
        assertEquals(" Device not supported", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hotspotStateAndAddresses() {
        val phone = Phone()
        // Only the shape is checked, since the values depend on the host: a number for the state,
        // then one IPv4 address per line with the SOCKS port.
        assertTrue(phone.call("checkHotspotStatus")!!.matches(Regex("success: \\d+")))
        val lines = phone.call("checkHotspotIpaddr")!!.removePrefix("success: ").lines().filter { it.isNotEmpty() }
        assertTrue(lines.all { it.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+:55080")) })
    }

    @Test
    fun routerRulesGoThroughSuOnTheSimulatedDevice() {
        // The test steers su only through the folder named by SU_DEVICE. While it is a plain file
        // or an empty folder checkRooted fails; with the tethered wifi state and the wlan0
        // ifconfig answer it succeeds.
        val device = File(System.getenv("SU_DEVICE")).apply { deleteRecursively(); writeText("not a folder: su fails") }
        val phone = Phone()
        assertEquals("success: false", phone.call("checkRooted"))
        device.apply { delete(); mkdirs() }
        assertEquals("success: false", phone.call("checkRooted"))
        File(device, "wifi").writeText("curState=TetheredState\n")
        File(device, "ifconfig-wlan0").writeText("wlan0 Link encap:Ethernet\n inet addr:192.168.43.1  Bcast:192.168.43.255\n")
        assertEquals("success: true", phone.call("checkRooted"))
        // The commands file lists what was run, in order: forwarding is switched on first, then
        // the /24 around the wlan0 address, x.y.z.1 giving x.y.z.0/24, is sent to table 61.
        // revertRouter deletes that rule.
        val applied = File(device, "commands").readLines()
        assertEquals("echo 1 > /proc/sys/net/ipv4/ip_forward", applied.first())
        assertTrue(applied.contains("ip rule add from 192.168.43.0/24 lookup 61"))
        assertEquals("success: true", phone.call("revertRouter"))
        assertTrue(File(device, "commands").readLines().contains("ip rule del from 192.168.43.0/24 lookup 61"))
    }

    @Test
    fun operatorNamesOrNoOp() {
        val phone = Phone()
        val subscriptions = shadowOf(phone.app.getSystemService(SubscriptionManager::class.java))
        // With no active subscriptions the call errors with code noOp; with two it lists their
        // carrier names in subscription order.
        assertEquals("error: noOp No operator(s) found", phone.call("getOperatorNames"))
        subscriptions.setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("Vivo").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setCarrierName("Claro").buildSubscriptionInfo())
        assertEquals("success: [Vivo, Claro]", phone.call("getOperatorNames"))
    }

    @Test
    fun permissionCalls() {
        val phone = Phone()
        // No immediate reply while the permission is requested; the reply arrives through
        // onRequestPermissionsResult, which Phone keeps in reply. The notification check answers
        // -1 when denied and 0 when granted, and below the SDK level that added POST_NOTIFICATIONS
        // it answers 0 even when denied.
        assertNull(phone.call("testPermissionForTelephone"))
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(phone.activity).lastRequestedPermission.requestedPermissions[0])
        phone.activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(0))
        assertEquals("success: true", phone.reply)
        assertEquals("success: -1", phone.call("checkNotificationsPermission"))
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals("success: true", phone.call("testPermissionForTelephone"))
        phone.call("requestNotificationsPermission")
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(phone.activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        phone.activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        assertEquals("success: 0", phone.call("checkNotificationsPermission"))
        shadowOf(phone.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field, so finally restores it for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            assertEquals("success: 0", phone.call("checkNotificationsPermission"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun appodealIsInitialisedWithoutAutoCache() {
        Phone().call("startAppodeal")
        assertTrue(Appodeal.isInitialized(391))
        assertFalse(Appodeal.isAutoCacheEnabled(391))
    }

    @Test
    fun receiverRelaysEachServiceMessageToItsChannel() {
        val phone = Phone()
        // Each extra carries its own key as its value, so the argument shows which broadcast
        // reached which channel and method. system() runs the main looper so every broadcast is
        // handled, in order, before the check; countdowntime must arrive as an Int.
        val extras = listOf("message", "idclient", "msgtest", "msgalert", "resetPro", "status", "logAdd", "multiproxynumber", "confirmUnlock")
        for (key in extras) phone.app.sendBroadcast(Intent(SocksVpnService.SENDMESAGGE).putExtra(key, key))
        phone.app.sendBroadcast(Intent(SocksVpnService.SENDMESAGGE).putExtra("countdowntime", 42))
        phone.system()
        assertEquals(listOf(
            Phone.Heard("statusChannel", "updateStatus", "message"),
            Phone.Heard("statusChannel", "setClientID", "idclient"),
            Phone.Heard("testChannels", "testResult", "msgtest"),
            Phone.Heard("statusChannel", "msgDialog", "msgalert"),
            Phone.Heard("statusChannel", "resetAccount", "resetPro"),
            Phone.Heard("statusChannel", "feedbackStatus", "status"),
            Phone.Heard("logChannel", "addLog", "logAdd"),
            Phone.Heard("statusChannel", "multiproxyUpdate", "multiproxynumber"),
            Phone.Heard("confirmChannel", "confirmUnlock", "confirmUnlock"),
            Phone.Heard("countDownChannel", "countdowntime", 42)), phone.heard)
    }
}
