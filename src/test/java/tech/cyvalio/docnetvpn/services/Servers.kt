/*
 * Starts servers on system-chosen loopback ports and returns each port; every accepted socket is
 * handled on its own daemon thread, closed afterwards, and any handler failure is dropped. head
 * reads a request one byte at a time up to the blank line, and both page and connectProxy call it
 * before answering.
 */
package tech.cyvalio.docnetvpn.services

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** Servers on 127.0.0.1 for the tunnel to reach: a web page and an HTTP CONNECT proxy. */
object Servers {
    private fun loopback() = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    private fun serve(server: ServerSocket = loopback(), handle: (Socket) -> Unit): Int {
        // The accept loop never ends, but its daemon thread does not keep the test JVM alive.
        thread(isDaemon = true) { while (true) server.accept().let { thread(isDaemon = true) { runCatching { it.use(handle) } } } }
        return server.localPort
    }

    private fun head(socket: Socket): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(socket.getInputStream().read().also { check(it >= 0) }.toChar())
        return head.toString()
    }

    fun page(body: String) = serve { socket ->
        head(socket)
        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body".toByteArray())
    }

    /** An HTTP proxy that answers CONNECT by joining the client to the target. */
    fun connectProxy(server: ServerSocket = loopback(), accepted: (Socket) -> Unit = {}) = serve(server) { client ->
        accepted(client)
        // The target comes from the request line; for example, "CONNECT h:8080 HTTP/1.1" gives
        // host h and port 8080, with the split on the last colon.
        val target = head(client).lines().first().split(" ")[1]
        Socket(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()).use { upstream ->
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            thread(isDaemon = true) { runCatching { client.getInputStream().copyTo(upstream.getOutputStream()) } }
            runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }
        }
    }
}
