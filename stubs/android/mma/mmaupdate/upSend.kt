// Stand-in for outside code that is not to be had, known only by mmaprocess(activity): it does
// nothing but note the activity it was given.
package mma.mmaupdate

import android.app.Activity

object upSend {
    var processed: Activity? = null

    @JvmStatic
    fun mmaprocess(activity: Activity) {
        processed = activity
    }
}
