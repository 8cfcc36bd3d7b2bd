// Stand-in for the tun2socks packet engine, native code on a phone with no served package. The
// real engine reads the VPN's packets from the tun descriptor and carries their connections to
// the SOCKS5 server; this one only holds the descriptor and the SOCKS address it was handed.
package tun2socks

object Tun2Socks {
    @Volatile var tunFd = -1
    @Volatile var socksServer: String? = null

    fun start(tunFd: Int, socksServer: String) {
        this.tunFd = tunFd
        this.socksServer = socksServer
    }

    fun stop() {
        tunFd = -1
        socksServer = null
    }
}
