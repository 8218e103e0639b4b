/*
 * One step of an SJBleCommand sequence, holding serviceId, char and data strings.
 */
package net.solritia.sjkeylesssdk.lib.models

data class SJBleWrite(
    val serviceId: String,
    val char: String,
    val data: String
)
