/*
 * Values returned by bleStatus, which checks them in this declaration order.
 */
package net.solritia.sjkeylesssdk.api

enum class SJSdkBleStatus {
    NotAuthorized,
    PermissionsNotGranted,
    BluetoothOff,
    Ready
}
