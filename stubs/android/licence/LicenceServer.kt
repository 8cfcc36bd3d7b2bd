// Stand-in for the licence server that checks a pro key for a device's id. That server is not to
// be had, and this stand-in refuses every key.
package licence

object LicenceServer {
    fun check(proKey: String, clientId: String?): Boolean = false
}
