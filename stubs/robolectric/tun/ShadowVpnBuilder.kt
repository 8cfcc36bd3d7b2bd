// Stand-in for the phone's tun device: under Robolectric VpnService.Builder.establish() has no
// VPN to make and gives null. This shadow keeps the settings the builder was given and hands out
// a descriptor of a plain file in place of the tun. An app left outside the VPN is looked up in
// Robolectric's package manager, where the system would ask its own.
package tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    companion object {
        var config: VpnConfig? = null
    }

    @Implementation
    protected fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        config = ReflectionHelpers.getField(builder, "mConfig")
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
