// Stand-in for androidx.core's ContextCompat (served only by Google's repository): the members
// hivecore calls, done through the Android framework.
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())

    @JvmStatic
    fun <T> getSystemService(context: Context, serviceClass: Class<T>): T? =
        context.getSystemService(serviceClass)
}
