/*
 * Pairs a service ID with a characteristic ID as one value.
 */
package net.solritia.sjkeylesssdk.lib.models

data class SJBleCharacteristic(
    val serviceId: String,
    val characteristicId: String
)
