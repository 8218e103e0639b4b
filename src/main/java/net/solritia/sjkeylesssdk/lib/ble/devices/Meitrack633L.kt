/*
 * Describes another device model with the same characteristic UUIDs as Fmc130Ble; only the
 * advertised service and the write encoding differ.
 */
package net.solritia.sjkeylesssdk.lib.ble.devices

import java.util.UUID

import kotlin.text.Charsets

import net.solritia.sjkeylesssdk.lib.models.SJBleCharacteristic
import net.solritia.sjkeylesssdk.lib.models.SJBleWrite

internal class Meitrack633L(bleName: String) : SJBleDevice(bleName) {

    enum class Chars(val id: SJBleCharacteristic) {
        Notify(SJBleCharacteristic("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e")),
        Command(SJBleCharacteristic("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e")),
    }

    override val advService: UUID
        get() = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb")

    override val subscriptions: List<SJBleCharacteristic>
        get() = listOf(
            Chars.Notify.id,
        )

    override fun prepareWrite(write: SJBleWrite): ByteArray {
        // Each character becomes one US-ASCII byte, so "AB" gives 0x41 0x42; characters outside
        // ASCII are replaced rather than failing.
        return write.data.toByteArray(charset = Charsets.US_ASCII)
    }

}
