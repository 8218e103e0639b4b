/*
 * Device fields that Gson reads from a session's deviceData JSON object.
 */
package net.solritia.sjkeylesssdk.lib.models

data class SJDeviceData (
    val type: String,
    val bleNameId: String,
    val bleServiceUid: String
)
