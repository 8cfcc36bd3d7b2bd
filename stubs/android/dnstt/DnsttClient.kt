// Stand-in for a DNS-tunnel (dnstt) client, which has no served package. The real client carries
// the stream inside DNS queries sent through the resolver; this one dials the server over TCP.
package dnstt

import java.net.Socket

object DnsttClient {
    fun connect(resolver: String, host: String, port: Int): Socket = Socket(host, port)
}
