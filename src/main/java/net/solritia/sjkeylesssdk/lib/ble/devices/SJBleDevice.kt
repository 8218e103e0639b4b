/*
 * Base type for each supported BLE device: subclasses give the advertised service for scan
 * filtering, the characteristics to subscribe to, and the encoding of outgoing writes.
 */
package net.solritia.sjkeylesssdk.lib.ble.devices

import java.util.UUID

import net.solritia.sjkeylesssdk.lib.models.SJBleCharacteristic
import net.solritia.sjkeylesssdk.lib.models.SJBleWrite
import net.solritia.sjkeylesssdk.lib.models.SJDeviceData

abstract class SJBleDevice(var bleName: String) {

    companion object {
        /**
         * Chooses the subclass by exact match on deviceData.type and uses bleNameId as the BLE
         * name; any other type gives null.
         */
        fun detect(deviceData: SJDeviceData): SJBleDevice? {
            when (deviceData.type) {
                "Meitrack.633L" -> {
                    return Meitrack633L(deviceData.bleNameId);
                }
                "Teltonika.FMC130" -> {
                    return Fmc130Ble(deviceData.bleNameId);
                }
            }
            return null;
        }
    }

    abstract val advService: UUID
    abstract val subscriptions: List<SJBleCharacteristic>

    abstract fun prepareWrite(write: SJBleWrite): ByteArray
}
