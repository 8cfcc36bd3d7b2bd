package tech.cyvalio.docnetvpn.services

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.cyvalio.docnetvpn.Phone
import tun.ShadowVpnBuilder

@RunWith(RobolectricTestRunner::class)
class SocksVpnServiceTest {
    private val phone = Phone()
    private val proxy = Servers.connectProxy()

    @After
    fun stopServices() = phone.services.forEach { it.destroy() }

    private fun connect(method: String = "requestStartVPN_CUSTOM", vararg settings: Pair<String, Any>) {
        phone.call(method, mapOf("server" to "127.0.0.1", "port" to "$proxy", "mode" to "direct") + settings)
        assertTrue(phone.waitFor { "Disconnected" in phone.heard("updateStatus") || "Connected" in phone.heard("updateStatus") })
    }

    @Test
    fun customStartConnectsWithTheGivenDns() {
        connect(settings = arrayOf("redirectDNS" to true, "dns1" to "1.1.1.1", "dns2" to "8.8.4.4"))
        assertEquals(listOf("Connecting", "Connected"), phone.heard("updateStatus"))
        assertEquals(listOf("1.1.1.1", "8.8.4.4"), ShadowVpnBuilder.config!!.dnsServers)
        assertEquals(listOf(phone.app.packageName), ShadowVpnBuilder.config!!.disallowedApplications)
        assertTrue(phone.heard("addLog").isNotEmpty())
    }

    @Test
    fun presetStartTakesTheChosenEntryAndTheSystemDns() {
        val config = """[{"mode": "direct"}, {"mode": "payload", "payload": "CONNECT [host]:[port] HTTP/1.0[crlf][crlf]"}]"""
        connect("requestStartVPN_PRESETED", "config" to config, "multiproxy" to true, "indexPresetMultiproxy" to "1")
        assertEquals(listOf("1"), phone.heard("multiproxyUpdate"))
        assertEquals(listOf("Connecting", "Connected"), phone.heard("updateStatus"))
        assertEquals(listOf("192.0.2.53"), ShadowVpnBuilder.config!!.dnsServers)
    }

    @Test
    fun statusCountdownAndStopWhileRunning() {
        connect()
        assertEquals("success: true", phone.call("vpnstatus"))
        phone.call("checkVpnStatus")
        assertEquals(listOf("Connected"), phone.heard("feedbackStatus"))
        phone.call("pushCountdownTime")
        assertTrue(phone.heard("countdowntime").single() as Int in 1..SocksVpnService.FREE_TIME_SECONDS)
        phone.call("stop")
        assertEquals(listOf("Connecting", "Connected", "Disconnected"), phone.heard("updateStatus"))
        assertEquals("success: false", phone.call("vpnstatus"))
    }

    @Test
    fun expiryAlertsThenDisconnects() {
        connect()
        phone.call("initAlertExpire")
        assertEquals(1, phone.heard("msgDialog").size)
        assertEquals("Disconnected", phone.heard("updateStatus").last())
    }

    @Test
    fun testModeOnlyTriesTheConnection() {
        connect(settings = arrayOf("test" to true))
        assertEquals(listOf("success"), phone.heard("testResult"))
        assertEquals(listOf("Connecting", "Disconnected"), phone.heard("updateStatus"))
    }

    @Test
    fun refusedProKeyResetsTheAccountAndStaysFree() {
        connect(settings = arrayOf("pro" to true, "proKey" to "KEY-123"))
        assertEquals(listOf("5e1f2a3b4c5d6e7f"), phone.heard("setClientID"))
        assertEquals(1, phone.heard("resetAccount").size)
        assertTrue(phone.heard("confirmUnlock").isEmpty())
        phone.call("initAlertExpire")
        assertEquals(1, phone.heard("msgDialog").size)
    }

    @Test
    fun emptyServerFailsClearly() {
        connect(settings = arrayOf("server" to ""))
        assertEquals(listOf("Connecting", "Disconnected"), phone.heard("updateStatus"))
        assertTrue(phone.heard("addLog").contains("Connection failed: no server given"))
    }
}
