/*
 * Runs a foreground VPN service that takes its settings from the start intent's extras, opens a
 * way to the server and then serves SOCKS5 locally. Each SOCKS client is relayed either through an
 * SSH direct-tcpip channel or through a fresh tunnel, which is a plain socket, TLS with an SNI
 * name or a dnstt connection, optionally preceded by an HTTP payload. Control runs from
 * onStartCommand to start on a background thread, which calls preset, checkPro, open and establish
 * in that order, and every failure ends in disconnect. The settings, the state string and the
 * countdown are shared by that thread, the SOCKS threads, the timer thread and the command
 * receiver.
 */
package tech.cyvalio.docnetvpn.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.jcraft.jsch.ChannelDirectTCPIP
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.SocketFactory

import dnstt.DnsttClient
import licence.LicenceServer
import tun2socks.Tun2Socks

import org.json.JSONArray
import org.json.JSONObject

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * The VPN. MainActivity starts it with its settings as extras. It opens the tunnel to the server
 * (by modeConn, with SSH over it when sshMode), serves SOCKS5 on port 55080 and hands the VPN
 * interface to tun2socks, which carries the device's traffic to that port. Its messages go out
 * on SENDMESAGGE, which MyReceiver relays to Dart; commands come in on statusFeedback.
 */
class SocksVpnService : VpnService() {
    companion object {
        const val statusFeedback = "statusFeedback"
        const val SENDMESAGGE = "passMessage"
        /**
         * The ServerSocket is bound with only this port, so it listens on all interfaces, while
         * tun2socks is pointed at it on 127.0.0.1.
         */
        const val SOCKS_PORT = 55080
        /** Seconds of VPN that a free (not unlocked) session gets. */
        const val FREE_TIME_SECONDS = 3600
        /**
         * Used when the payload setting is empty; for host h and port 22, tunnel turns it into
         * "CONNECT h:22 HTTP/1.1" followed by two CRLFs.
         */
        private const val DEFAULT_PAYLOAD = "CONNECT [host]:[port] HTTP/1.1[crlf][crlf]"
    }

    /**
     * Filled from the start extras and, for presets, overwritten key by key by the chosen entry;
     * read later by the start thread and every relay thread.
     */
    private val settings = JSONObject()
    /**
     * Volatile because the receiver reads it on the main thread while start and disconnect write
     * it from other threads.
     */
    @Volatile private var state = "Disconnected"
    /**
     * Only the single timer thread decrements it; the receiver only reads it.
     */
    @Volatile private var secondsLeft = FREE_TIME_SECONDS
    private var timer: ScheduledExecutorService? = null
    private var socks: ServerSocket? = null
    private var session: Session? = null
    private var tun: ParcelFileDescriptor? = null

    /**
     * An intent carrying none of the three known extras is answered with the current state under
     * the status key.
     */
    private val commands = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when {
                intent.hasExtra("stopVpn") -> disconnect()
                // Sent directly rather than through send, which only puts strings, so Dart
                // receives the count as an Int.
                intent.hasExtra("pushCountdownTime") -> sendBroadcast(message().putExtra("countdowntime", secondsLeft))
                intent.hasExtra("initAlertExpire") -> expire()
                else -> send("status", state)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registered as not exported, so other apps' broadcasts on statusFeedback cannot reach it;
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(this, commands, IntentFilter(statusFeedback), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel and the ongoing notification must exist before startForeground, and creating
        // the same channel again on a later start is harmless.
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "vpn").setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("VPN").setOngoing(true).build())
        // Extras are copied with their types kept, so a Boolean extra works with flag; optString
        // still renders any value as text.
        intent?.extras?.let { extras -> for (key in extras.keySet()) settings.put(key, extras.get(key)) }
        // Connecting is network work that cannot run on the main thread. START_NOT_STICKY keeps
        // the system from recreating the service on its own after it is killed.
        thread { start() }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        disconnect()
    }

    override fun onDestroy() {
        disconnect()
        unregisterReceiver(commands)
        super.onDestroy()
    }

    /**
     * A missing key reads as an empty string here and as false in flag, so an absent setting
     * counts as off.
     */
    private fun setting(name: String) = settings.optString(name)

    private fun flag(name: String) = settings.optBoolean(name)

    /**
     * Throws on an empty or non-numeric port; both start and relay catch that and fail the
     * attempt.
     */
    private fun serverPort() = setting("serverPort").toInt()

    private fun message() = Intent(SENDMESAGGE).setPackage(packageName)

    private fun send(key: String, value: String?) = sendBroadcast(message().putExtra(key, value))

    private fun log(line: String) = send("logAdd", line)

    /**
     * Keeps state and the message to Dart in step.
     */
    private fun status(newState: String) {
        state = newState
        send("message", newState)
    }

    /**
     * The order matters: preset must merge its entry before any setting is read, checkPro runs
     * first so an unlocked session never starts the timer, and the SOCKS server is bound before
     * establish so tun2socks finds it listening.
     */
    private fun start() {
        try {
            if (setting("modeConn") == "preset") preset()
            status("Connecting")
            val unlocked = checkPro()
            if (setting("server").isEmpty()) throw IOException("no server given")
            log("Connecting to ${setting("server")}:${setting("serverPort")} (${setting("modeConn")})")
            // In test mode open is only tried, its outcome is sent as "success" or "failed: …",
            // and everything is torn down without making the VPN interface.
            if (flag("test")) {
                send("msgtest", try { open(); "success" } catch (e: Exception) { "failed: ${e.message}" })
                disconnect()
                return
            }
            open()
            // reuseAddress lets a new start bind the port right after a previous server socket
            // closed; if the port is still taken, bind throws and the start fails.
            val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(SOCKS_PORT)) }
            socks = server
            thread { serveSocks(server) }
            establish()
            status("Connected")
            // Free sessions tick once a second, and expire runs when the count reaches zero, for
            // example after 3600 ticks from FREE_TIME_SECONDS.
            if (!unlocked) {
                timer = Executors.newSingleThreadScheduledExecutor()
                timer!!.scheduleAtFixedRate({ if (--secondsLeft <= 0) expire() }, 1, 1, TimeUnit.SECONDS)
            }
        } catch (e: Exception) {
            // Any failure lands here, such as a bad port, a refused payload, a failed SSH login or
            // an unbuildable interface, and disconnect tears down whatever was already opened.
            log("Connection failed: ${e.message}")
            disconnect()
        }
    }

    /** A preset's settings come in `config`: one entry, or with multiproxy an array of them. */
    private fun preset() {
        // With multiproxy, an index that does not parse picks a random entry, and an index out of
        // range throws from getJSONObject. For example, index 1 of a two-entry array with mode
        // payload switches the session to payload mode.
        val entry = if (flag("multiproxy")) {
            val entries = JSONArray(setting("config"))
            val index = setting("indexPresetMultiproxy").toIntOrNull() ?: Random.nextInt(entries.length())
            send("multiproxynumber", index.toString())
            entries.getJSONObject(index)
        } else JSONObject(setting("config"))
        for (key in entry.keys()) settings.put(key, entry.get(key))
        // An entry without a mode gives an empty modeConn, which tunnel treats as a plain socket.
        settings.put("modeConn", entry.optString("mode"))
    }

    /** A pro key is checked with the licence server for this device; true when it unlocks. */
    private fun checkPro(): Boolean {
        val key = setting("proKey")
        // Returns false without any network call when pro is off or no key is given.
        if (!flag("pro") || key.isEmpty()) return false
        val id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        send("idclient", id)
        // A blocking call on the start thread; if it throws, the whole start fails.
        val unlocked = LicenceServer.check(key, id)
        if (unlocked) send("confirmUnlock", key) else send("resetPro", "The pro key was refused")
        return unlocked
    }

    /** Opens the way to the server: the SSH session, or without SSH one tunnel as a trial. */
    private fun open() {
        // Without SSH the trial tunnel is closed at once. It only proves that the server answers
        // the payload, aimed here at the server's own host and port, and relay opens a new tunnel
        // for each client.
        if (flag("sshMode")) session = sshSession() else tunnel(setting("server"), serverPort()).close()
    }

    private fun establish() {
        // One IPv4 address and a default route send all IPv4 traffic into the interface.
        val builder = Builder().setSession(setting("server")).setMtu(1500)
            .addAddress(InetAddress.getByName("10.0.0.2"), 32).addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // Compared as text, so a Boolean true extra also matches through optString.
        if (setting("ipv6") == "true") {
            builder.addAddress(InetAddress.getByName("fd00::2"), 128).addRoute(InetAddress.getByName("::"), 0)
        }
        // With redirectDNS the two configured servers are used, otherwise dnsSystem; empty entries
        // are dropped, so the interface may get no DNS server at all.
        val dns = if (flag("redirectDNS")) listOf(setting("dns1"), setting("dns2")) else listOf(setting("dnsSystem"))
        dns.filter { it.isNotEmpty() }.forEach { builder.addDnsServer(InetAddress.getByName(it)) }
        // The app's own sockets stay on the real network, so its tunnel connections do not loop
        // back through tun2socks.
        builder.addDisallowedApplication(packageName)
        // establish gives null when the app is not prepared for VPN use, and this turns that case
        // into a failed start.
        tun = builder.establish() ?: throw IOException("the VPN interface could not be made")
        Tun2Socks.start(tun!!.fd, "127.0.0.1:$SOCKS_PORT")
    }

    private fun expire() {
        send("msgalert", "Your free time is over")
        disconnect()
    }

    /**
     * Synchronized because onRevoke, onDestroy, the receiver, the timer and start may all call it
     * on different threads. Each field is nulled after closing, so a repeated call skips it.
     */
    @Synchronized
    private fun disconnect() {
        timer?.shutdownNow()
        timer = null
        // Closing the server socket makes accept throw in serveSocks, which ends that loop.
        socks?.close()
        socks = null
        session?.disconnect()
        session = null
        Tun2Socks.stop()
        tun?.close()
        tun = null
        // Only a real change is reported, so a second call does not send Disconnected again.
        if (state != "Disconnected") status("Disconnected")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** A connection to the server by modeConn; a payload sent on it names [host]:[port]. */
    private fun tunnel(host: String, port: Int): Socket {
        // dial is where the socket goes: cfproxy when set, otherwise the server, always on
        // serverPort. The host and port parameters only fill the payload.
        val dial = setting("cfproxy").ifEmpty { setting("server") }
        val socket = when (setting("modeConn")) {
            "sni" -> tls(Socket(dial, serverPort()))
            "dnstt" -> DnsttClient.connect(setting("dnstt"), dial, serverPort())
            else -> Socket(dial, serverPort())
        }
        // The payload is sent in payload mode and in every mode without SSH, because then the far
        // side must be told the target. With SSH in another mode, the socket goes to JSch
        // untouched.
        if (setting("modeConn") == "payload" || !flag("sshMode")) {
            val payload = setting("payload").ifEmpty { DEFAULT_PAYLOAD }
                .replace("[host]", host).replace("[port]", port.toString()).replace("[crlf]", "\r\n")
            socket.getOutputStream().write(payload.toByteArray())
            val head = StringBuilder()
            val input = socket.getInputStream()
            // Reads one byte at a time up to the blank line, so no byte after the response head is
            // consumed; those bytes belong to the tunnelled stream, such as the SSH banner.
            while (!head.endsWith("\r\n\r\n")) {
                head.append(input.read().takeIf { it >= 0 }?.toChar() ?: throw IOException("the server closed the connection"))
            }
            val status = head.lines().first()
            // Only the status line is checked: "HTTP/1.1 200 Connection established" or any 101
            // passes, while "HTTP/1.1 403 Forbidden" throws.
            if (!status.matches(Regex("HTTP/\\S+ (101|2\\d\\d).*"))) throw IOException("the server answered $status")
        }
        return socket
    }

    /**
     * TLS with the SNI host only dresses the tunnel as traffic to that host; the server is
     * authenticated by SSH inside it, so the certificate is not checked.
     */
    private fun tls(raw: Socket): Socket {
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }), null)
        // Layers TLS over the already connected socket; autoClose true makes closing the TLS
        // socket close the raw one too.
        val socket = context.socketFactory.createSocket(raw, setting("sni"), raw.port, true) as SSLSocket
        // The name is put into the SSL parameters explicitly so the ClientHello carries it.
        socket.sslParameters = socket.sslParameters.apply { serverNames = listOf(SNIHostName(setting("sni"))) }
        // Handshaking here makes TLS failures surface inside tunnel rather than on the first
        // write.
        socket.startHandshake()
        return socket
    }

    /**
     * Unless sshModeDirect is set, JSch gets its socket from tunnel with the server's own host and
     * port, so the payload and the SNI or dnstt wrapping apply to the SSH connection. Otherwise
     * JSch dials the server itself; connect waits at most 15 seconds.
     */
    private fun sshSession(): Session {
        val session = JSch().getSession(setting("sshUser"), setting("server"), serverPort())
        session.setPassword(setting("sshPass"))
        session.setConfig("StrictHostKeyChecking", "no")
        if (!flag("sshModeDirect")) session.setSocketFactory(object : SocketFactory {
            override fun createSocket(host: String, port: Int) = tunnel(host, port)
            override fun getInputStream(socket: Socket): InputStream = socket.getInputStream()
            override fun getOutputStream(socket: Socket): OutputStream = socket.getOutputStream()
        })
        session.connect(15000)
        return session
    }

    private fun serveSocks(server: ServerSocket) {
        while (!server.isClosed) {
            val client = try { server.accept() } catch (e: IOException) { return }
            // Each client runs on its own thread, and use closes it when relay returns.
            thread { client.use { relay(it) } }
        }
    }

    /** One SOCKS5 client (no authentication, CONNECT), relayed over SSH or a new tunnel. */
    private fun relay(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        // Greeting: the version byte is skipped unchecked, the offered methods are skipped by
        // their count, and "no authentication" is chosen whatever was offered.
        input.readByte()
        input.skipBytes(input.readUnsignedByte())
        output.write(byteArrayOf(5, 0))
        // The request head holds version, command, reserved and address type. Type 1 reads four
        // IPv4 bytes and type 4 sixteen IPv6 bytes; any other type is read as a length byte
        // followed by that many name bytes.
        val request = ByteArray(4).also { input.readFully(it) }
        val host = when (request[3].toInt()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
            4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
            else -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
        }
        val port = input.readUnsignedShort()
        // A reply of IPv4 type with a zero address and port; only the second byte changes: 0
        // success, 7 command not supported, 5 connection refused.
        val reply = byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0)
        // Only CONNECT, command 1, is served; any other command gets code 7 and the client is
        // closed.
        if (request[1].toInt() != 1) {
            reply[1] = 7
            output.write(reply)
            return
        }
        if (flag("enableFullDebug")) log("CONNECT $host:$port")
        val upstream = try {
            if (flag("sshMode")) {
                // With multiChannel each client logs in its own SSH session; otherwise channels
                // share the session from open, and a session already cleared by disconnect ends in
                // the failure reply.
                val own = if (flag("multiChannel")) sshSession() else session!!
                val channel = own.openChannel("direct-tcpip") as ChannelDirectTCPIP
                channel.setHost(host)
                channel.setPort(port)
                // The Closeable ends the channel, and it disconnects the session only when that
                // session was opened for this client, never the shared one.
                val streams = Triple(channel.inputStream, channel.outputStream, Closeable {
                    channel.disconnect()
                    if (own !== session) own.disconnect()
                })
                channel.connect(15000)
                streams
            } else tunnel(host, port).let { Triple(it.getInputStream(), it.getOutputStream(), it) }
        } catch (e: Exception) {
            log("$host:$port failed: ${e.message}")
            reply[1] = 5
            output.write(reply)
            return
        }
        // Success is sent only once the upstream is open, so the client never writes before the
        // target is reachable.
        output.write(reply)
        // Client-to-upstream runs on a second thread while upstream-to-client runs here. When the
        // upstream ends, use closes it and serveSocks closes the client, which ends the other
        // copy.
        upstream.third.use {
            thread { pipe(input, upstream.second) }
            pipe(upstream.first, output)
        }
    }

    /**
     * runCatching swallows the exception a closed stream throws, which is the normal way one
     * direction ends; flushing after each chunk keeps interactive traffic from waiting in a
     * buffer.
     */
    private fun pipe(from: InputStream, to: OutputStream) = runCatching {
        val buffer = ByteArray(16384)
        while (true) {
            val count = from.read(buffer)
            if (count < 0) break
            to.write(buffer, 0, count)
            to.flush()
        }
    }
}
