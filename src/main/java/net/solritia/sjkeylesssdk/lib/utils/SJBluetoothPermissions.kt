/*
 * Reports whether the SDK can use Bluetooth LE by checking hardware support, the runtime
 * permissions for the running Android version, and the adapter state. It can also ask the user to
 * turn Bluetooth on. Every check reads from SJKeylessSdkApi.appContext and is computed anew on
 * each access.
 */
package net.solritia.sjkeylesssdk.lib.utils

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import net.solritia.sjkeylesssdk.SJKeylessSdkApi
import net.solritia.sjkeylesssdk.utils.permissions.SJCommonPermissions

@Suppress("unused")
class SJBluetoothPermissions : SJCommonPermissions() {
    companion object {
        val instance = SJBluetoothPermissions()
    }

    /**
     * All three must hold. Support is checked first, then permission, so each failing check
     * short-circuits the ones after it.
     */
    val isReady: Boolean
        get() = isSupported && isGranted && isEnabled

    val isGranted: Boolean
        get() = this.checkPermissionsList(permissionsNeeded)

    val isSupported: Boolean
        get() = SJKeylessSdkApi.appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    /**
     * Also false when the device has no adapter.
     */
    val isEnabled: Boolean
        get() = adapter?.isEnabled ?: false

    /**
     * Null until permissions are granted; adapter below does not apply that gate.
     */
    val bluetoothManager: BluetoothManager?
        get() {
            return if (this.isGranted) {
                SJKeylessSdkApi.appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            } else null
        }

    val adapter: BluetoothAdapter?
        get() = SJKeylessSdkApi.appContext.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * API 31 and later need the scan and connect permissions, while older versions need fine
     * location plus the legacy Bluetooth pair.
     */
    val permissionsNeeded: Array<String>
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionsAPI31()
            } else {
                permissionsAPI30()
            }
        }

    /**
     * Returns false only when permissions are missing. True does not mean Bluetooth is on, because
     * the user's answer arrives later in the activity's onActivityResult under requestCode.
     */
    fun enable(activity: Activity, requestCode: Int): Boolean {
        if (!isGranted) return false
        if (!isEnabled) {
            activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode)
        }

        return true
    }

    private fun permissionsAPI30(): Array<String> {
        return arrayOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.BLUETOOTH_ADMIN
        )
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun permissionsAPI31(): Array<String> {
        return arrayOf(
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT
        )
    }

}
