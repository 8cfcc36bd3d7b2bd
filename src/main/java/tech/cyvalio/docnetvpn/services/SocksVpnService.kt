package tech.cyvalio.docnetvpn.services

import android.net.VpnService

class SocksVpnService : VpnService() {
    companion object {
        const val statusFeedback = "statusFeedback"
        const val SENDMESAGGE = "passMessage"
    }
}
