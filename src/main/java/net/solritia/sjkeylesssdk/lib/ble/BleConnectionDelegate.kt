/*
 * Default callbacks for a BLE GATT connection, each of which logs the event under the tag from
 * tagAs(). Implementors override only the events they care about. A connection starts service
 * discovery, and both notified and read characteristic values are routed into
 * handleCharacteristicUpdate.
 */
package net.solritia.sjkeylesssdk.lib.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log

import net.solritia.sjkeylesssdk.lib.utils.SjConvert

interface BleConnectionDelegate {
    /**
     * Every default method uses this as its log tag, so implementors can override it to tell their
     * logs apart.
     */
    fun tagAs(): String {
        return "BleConnectionDelegate"
    }

    fun onConnected(gatt: BluetoothGatt) {
        Log.d(tagAs(),"[${gatt.device.address}] Connected To GATT")
        // Service discovery starts here, so an override that skips this call will not trigger
        // onServicesDiscovered.
        gatt.discoverServices()
    }

    fun onDisconnected(gatt: BluetoothGatt) {
        Log.d(tagAs(), "[${gatt.device.address}] Disconnected from GATT")
    }

    fun onInterrupted(gatt: BluetoothGatt) {
        Log.d(tagAs(), "[${gatt.device.address}] onInterrupted from GATT. Reconnection")
    }

    fun onGattError(error: String, gatt: BluetoothGatt? = null) {
        // The gatt argument may be omitted; the safe calls then log the address as "null" instead
        // of throwing.
        Log.d(tagAs(), "gotGattError [${gatt?.device?.address}] ["+error+"]")
    }

    fun onServicesDiscovered(gatt: BluetoothGatt) {
        Log.d(tagAs(), "[${gatt.device.address}] Services Discovered")
    }

    fun onServicesDiscoverFailed(gatt: BluetoothGatt, status: Int) {
        Log.e(tagAs(), "[${gatt.device.address}] nServicesDiscovered FAILURE received: $status")
    }

    fun onConnectionUpdated(gatt: BluetoothGatt, status: Int) {
        Log.d(tagAs(), "onConnectionUpdated [${gatt.device.address}] [$status]")
    }

    fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic) {
        Log.d(tagAs(), "onCharacteristicChanged [${gatt.device.address}] [${characteristic.uuid}] [${SjConvert.toHex(characteristic.value)}]")
        // Both changed and read values reach this one handler, so both paths share the same
        // processing.
        handleCharacteristicUpdate(characteristic)
    }

    fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic) {
        Log.d(tagAs(), "onCharacteristicRead [${gatt.device.address}] [${characteristic.uuid}] [${SjConvert.toHex(characteristic.value)}]")
        handleCharacteristicUpdate(characteristic)
    }


   /**
    * The default only logs the characteristic, so its value is dropped unless an implementor
    * overrides this.
    */
   fun handleCharacteristicUpdate(characteristic: BluetoothGattCharacteristic) {
       //implement in subclasses
       Log.d(tagAs(),"handleCharacteristicUpdate ["+ characteristic +"]")
    }

}
