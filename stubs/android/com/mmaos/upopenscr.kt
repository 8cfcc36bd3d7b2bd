// Stand-in for outside code that is not to be had, known only by process(activity): it does
// nothing but note the activity it was given.
package com.mmaos

import android.app.Activity

object upopenscr {
    var processed: Activity? = null

    @JvmStatic
    fun process(activity: Activity) {
        processed = activity
    }
}
