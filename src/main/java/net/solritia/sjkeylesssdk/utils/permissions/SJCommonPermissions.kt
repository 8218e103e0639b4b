/*
 * Reports whether this process holds every permission in a list, asking the shared SDK application
 * context for each one and logging each result.
 */
package net.solritia.sjkeylesssdk.utils.permissions

import android.content.pm.PackageManager
import android.util.Log
import net.solritia.sjkeylesssdk.SJKeylessSdkApi

open class SJCommonPermissions {

    public fun checkPermissionsList(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            Log.d("PermissionsChatBotAndroid", "permission $permission = ${checkSinglePermission(permission)}")
            // Returns false at the first denied permission; an empty array falls through to true.
            if (!checkSinglePermission(permission)) {
                return false
            }
        }
        return true
    }

    private fun checkSinglePermission(permission: String): Boolean = SJKeylessSdkApi.appContext.checkPermission(
        permission,
        android.os.Process.myPid(),
        android.os.Process.myUid()
    ) == PackageManager.PERMISSION_GRANTED
}
