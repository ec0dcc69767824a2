// Stand-in for androidx.core.app.NotificationManagerCompat (part of Google's AndroidX core library,
// which is not on Maven Central): only the members the app calls, over android.app.NotificationManager.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val manager: NotificationManager) {

    fun notify(tag: String?, id: Int, notification: Notification) = manager.notify(tag, id, notification)

    fun cancel(tag: String?, id: Int) = manager.cancel(tag, id)

    companion object {
        @JvmStatic
        fun from(context: Context): NotificationManagerCompat =
            NotificationManagerCompat(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    }
}
