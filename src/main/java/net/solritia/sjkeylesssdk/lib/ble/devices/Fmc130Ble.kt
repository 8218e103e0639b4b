/*
 * Describes one device model for the BLE layer: the advertised service the scanner filters on, the
 * single characteristic to subscribe to, and how write data becomes bytes.
 */
package net.solritia.sjkeylesssdk.lib.ble.devices

import java.util.UUID

import net.solritia.sjkeylesssdk.lib.models.SJBleCharacteristic
import net.solritia.sjkeylesssdk.lib.models.SJBleWrite
import net.solritia.sjkeylesssdk.lib.utils.SjConvert

internal class Fmc130Ble(bleName: String) : SJBleDevice(bleName) {

    /**
     * Both characteristics share one service UUID; only Notify is listed in subscriptions.
     */
    enum class Chars(val id: SJBleCharacteristic) {
        Notify(SJBleCharacteristic("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e")),
        Command(SJBleCharacteristic("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e")),
    }

    override val advService: UUID
        get() = UUID.fromString("00004934-0000-1000-8000-00805f9b34fb")

    override val subscriptions: List<SJBleCharacteristic>
        get() = listOf(
            Chars.Notify.id,
        )

    /**
     * The data string goes to SjConvert.hexStringToByteArray, unlike Meitrack633L, which encodes
     * it as ASCII.
     */
    override fun prepareWrite(write: SJBleWrite): ByteArray {
        return SjConvert.hexStringToByteArray(write.data)
    }

}
