// Stand-in for androidx.core's PermissionChecker (served only by Google's repository): the members
// hivecore calls, done through the Android framework's own permission check.
package androidx.core.content

import android.content.Context
import android.content.pm.PackageManager

object PermissionChecker {
    const val PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun checkCallingOrSelfPermission(context: Context, permission: String): Int =
        context.checkCallingOrSelfPermission(permission)
}
