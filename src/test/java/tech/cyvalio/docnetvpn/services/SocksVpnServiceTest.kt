/*
 * Runs SocksVpnService end to end through Phone: each test starts it from MainActivity with
 * settings aimed at loopback servers, waits for Connected or Disconnected, then checks what Dart
 * heard and what the VPN builder recorded. A CONNECT proxy and an embedded SSH server are started
 * for every test. The @After destroys every service still running and stops the SSH server, so
 * SOCKS_PORT is free for the next test.
 */
package tech.cyvalio.docnetvpn.services

import android.net.ConnectivityManager
import android.net.LinkProperties
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import tech.cyvalio.docnetvpn.Phone
import tun.ShadowVpnBuilder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.ExtendedSSLSession
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket

@RunWith(RobolectricTestRunner::class)
class SocksVpnServiceTest {
    /**
     * Each test instance gets its own Phone, proxy and SSH server, made before the test method
     * runs.
     */
    private val phone = Phone()
    private val proxy = Servers.connectProxy()

    private val sshd = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        // Only one fixed user and password pair is accepted, which the wrong-password test relies
        // on.
        passwordAuthenticator = PasswordAuthenticator { user, password, _ -> user == "vpn" && password == "secret" }
        // Forwarding must be allowed, or relay's direct-tcpip channels could not reach the page
        // server.
        forwardingFilter = AcceptAllForwardingFilter.INSTANCE
        start()
    }

    @After
    fun stop() {
        phone.services.forEach { it.destroy() }
        sshd.stop()
    }

    /**
     * createUnresolved makes Java send the host as a name, so relay's name branch is used;
     * readBytes returns once the page server closes after its Connection: close response.
     */
    private fun fetchThroughSocks(port: Int) = Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", SocksVpnService.SOCKS_PORT))).use {
        it.connect(InetSocketAddress.createUnresolved("127.0.0.1", port))
        it.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
        it.getInputStream().readBytes().decodeToString()
    }

    /**
     * By default the service is aimed at the proxy in direct mode; extra pairs override these
     * because later pairs win in the map sum. waitFor returns once either final status is heard,
     * so later assertions see a finished start.
     */
    private fun connect(method: String = "requestStartVPN_CUSTOM", vararg settings: Pair<String, Any>) {
        phone.call(method, mapOf("server" to "127.0.0.1", "port" to "$proxy", "mode" to "direct") + settings)
        assertTrue(phone.waitFor { "Disconnected" in phone.heard("updateStatus") || "Connected" in phone.heard("updateStatus") })
    }

    @Test
    fun customStartConnectsWithTheGivenDns() {
        // The two given DNS servers must reach the builder in order, and the app itself must be
        // excluded from the VPN.
        connect(settings = arrayOf("redirectDNS" to true, "dns1" to "1.1.1.1", "dns2" to "8.8.4.4"))
        assertEquals(listOf("Connecting", "Connected"), phone.heard("updateStatus"))
        assertEquals(listOf("1.1.1.1", "8.8.4.4"), ShadowVpnBuilder.config!!.dnsServers)
        assertEquals(listOf(phone.app.packageName), ShadowVpnBuilder.config!!.disallowedApplications)
        assertTrue(phone.heard("addLog").isNotEmpty())
    }

    @Test
    fun presetStartTakesTheChosenEntryAndTheSystemDns() {
        val config = """[{"mode": "direct"}, {"mode": "payload", "payload": "CONNECT [host]:[port] HTTP/1.0[crlf][crlf]"}]"""
        // Index 1 picks the payload entry; with redirectDNS off, the network's DNS server set up
        // in Phone is used.
        connect("requestStartVPN_PRESETED", "config" to config, "multiproxy" to true, "indexPresetMultiproxy" to "1")
        assertEquals(listOf("1"), phone.heard("multiproxyUpdate"))
        assertEquals(listOf("Connecting", "Connected"), phone.heard("updateStatus"))
        assertEquals(listOf("192.0.2.53"), ShadowVpnBuilder.config!!.dnsServers)
    }

    @Test
    fun bothStartsGoOnWhenTheNetworkHasNoDnsServer() {
        // With no DNS server on the network, both start paths must still complete a test
        // connection; heard is cleared so each pass checks only its own testResult.
        val connectivity = phone.app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties())
        for (method in listOf("requestStartVPN_CUSTOM", "requestStartVPN_PRESETED")) {
            phone.heard.clear()
            connect(method, "config" to """{"mode": "direct"}""", "test" to true)
            assertEquals(listOf("success"), phone.heard("testResult"))
        }
    }

    @Test
    fun statusCountdownAndStopWhileRunning() {
        // Free sessions count down from FREE_TIME_SECONDS, so the pushed value lies between 1 and
        // that limit.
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
        // Triggers expiry by command instead of waiting out the free time.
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
        // A refused key still sends the device id first, then resetAccount and no confirmUnlock,
        // and the session stays on the free timer, so expiry still alerts.
        connect(settings = arrayOf("pro" to true, "proKey" to "KEY-123"))
        assertEquals(listOf("5e1f2a3b4c5d6e7f"), phone.heard("setClientID"))
        assertEquals(1, phone.heard("resetAccount").size)
        assertTrue(phone.heard("confirmUnlock").isEmpty())
        phone.call("initAlertExpire")
        assertEquals(1, phone.heard("msgDialog").size)
    }

    @Test
    fun emptyServerFailsClearly() {
        // An empty server fails the start with its own log line.
        connect(settings = arrayOf("server" to ""))
        assertEquals(listOf("Connecting", "Disconnected"), phone.heard("updateStatus"))
        assertTrue(phone.heard("addLog").contains("Connection failed: no server given"))
    }

    @Test
    fun sshModeCarriesSocksConnections() {
        val page = Servers.page("hello over ssh")
        // enableFullDebug makes relay log each CONNECT; that log arrives asynchronously, hence the
        // wait.
        connect(settings = arrayOf("port" to "${sshd.port}", "sshMode" to true, "sshUser" to "vpn", "sshPass" to "secret", "enableFullDebug" to true))
        assertTrue(fetchThroughSocks(page).endsWith("hello over ssh"))
        assertTrue(phone.waitFor { phone.heard("addLog").contains("CONNECT 127.0.0.1:$page") })
    }

    @Test
    fun payloadModeCarriesSocksConnectionsThroughTheProxy() {
        val page = Servers.page("hello over the proxy")
        // The payload's [host] and [port] become the page server's address, which the proxy then
        // joins.
        connect(settings = arrayOf("mode" to "payload", "payload" to "CONNECT [host]:[port] HTTP/1.1[crlf]Host: [host][crlf][crlf]"))
        assertTrue(fetchThroughSocks(page).endsWith("hello over the proxy"))
    }

    @Test
    fun wrongSshPasswordDisconnectsWithAClearLog() {
        // JSch's authentication error reaches Dart through start's catch as the failure log line.
        connect(settings = arrayOf("port" to "${sshd.port}", "sshMode" to true, "sshUser" to "vpn", "sshPass" to "wrong"))
        assertEquals(listOf("Connecting", "Disconnected"), phone.heard("updateStatus"))
        assertTrue(phone.heard("addLog").any { "$it".startsWith("Connection failed: Auth fail") })
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt's server sessions do not tell the SNI they were asked for
    fun sniModeSpeaksTlsWithTheSniHost() {
        // The proxy runs on a TLS server socket and records the SNI names each client asked for;
        // test mode opens only the trial tunnel, so exactly one name is expected.
        val names = mutableListOf<String>()
        val tls = SSLContext.getInstance("TLS").apply {
            val keys = KeyStore.getInstance("PKCS12").apply { load(Servers::class.java.getResourceAsStream("/tls.p12"), "secret".toCharArray()) }
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, "secret".toCharArray()) }.keyManagers, null, null)
        }
        val server = tls.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress()) as SSLServerSocket
        val proxy = Servers.connectProxy(server) { socket ->
            names += ((socket as SSLSocket).session as ExtendedSSLSession).requestedServerNames.map { (it as SNIHostName).asciiName }
        }
        connect(settings = arrayOf("port" to "$proxy", "mode" to "sni", "sni" to "cdn.example.com", "test" to true))
        assertEquals(listOf("success"), phone.heard("testResult"))
        assertEquals(listOf("cdn.example.com"), names)
    }
}
