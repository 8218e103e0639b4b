/*
 * Delivers one command at a time to a single SJBleDevice over BLE, holding at most one
 * WaitingCommand at once. deliverCommand stores the command, and continueDelivery walks it through
 * a chain of stages: checks on support, permissions and whether Bluetooth is on, then finding the
 * device in the system GATT list or by scan, opening a BleConnection, and scheduling writes. The
 * scan and connection callbacks call continueDelivery again as each stage finishes, or end the
 * command with an error through completeDelivery. discovered and connection outlive a command and
 * are reused until clean resets them. Writes run on Timer threads after a one-second wait.
 */
package net.solritia.sjkeylesssdk.lib.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicLong
import net.solritia.sjkeylesssdk.api.SJError
import net.solritia.sjkeylesssdk.api.SJResult
import net.solritia.sjkeylesssdk.lib.ble.devices.SJBleDevice
import net.solritia.sjkeylesssdk.lib.models.SJBleCommand
import net.solritia.sjkeylesssdk.lib.utils.SJBluetoothPermissions

/**
 * The callbacks handed to the scanner and the connection are the private objects below, not this
 * instance.
 */
class SJBleManager(val device: SJBleDevice) : BleConnectionDelegate {
    /**
     * Stays null when the adapter is missing, and continueDelivery then fails every command with
     * BleScanFailed.
     */
    internal var scanner: SJBleScanner? = null
    /**
     * Reused by later commands until a disconnect is seen or clean runs.
     */
    var connection: BleConnection? = null
    private val permissions = SJBluetoothPermissions()

    /**
     * sending is set once writes are scheduled, so later calls to continueDelivery for the same
     * command do not schedule them again.
     */
    data class WaitingCommand(
        val command: SJBleCommand,
        var sending: Boolean = false,
        val callback: (SJResult) -> Unit,
    )

    /**
     * Non-null means busy; only completeDelivery clears it.
     */
    private var commandWaiting: WaitingCommand? = null

    /**
     * Kept between commands so that later ones skip the lookup and the scan.
     */
    var discovered: BluetoothDevice? = null

    init {
        permissions.adapter?.let {
            scanner = SJBleScanner(it)
        }
    }

    // deliverCommand and completeDelivery are synchronized, since write timers and BLE callbacks
    // complete the pending command on their own threads.
    @Synchronized
    fun deliverCommand(command: SJBleCommand, onResult: (SJResult) -> Unit) {
        Log.d(TAG, "deliverCommand $command")
        // A second command is refused at once through its own callback, and the pending one is
        // left as it is.
        if (commandWaiting != null) {
            onResult(SJResult(SJError.BusyWithPreviousCommand))
            return
        }
        commandWaiting = WaitingCommand(command = command, callback = onResult)
        continueDelivery()
    }

    /**
     * Ends the connection and fails any pending command with SJException; the disconnect callback
     * calls this after its own completeDelivery, so the callback does not run twice.
     */
    fun onDestroy() {
        Log.d(TAG, "onDestroy")
        this.connection?.onDestroy()
        this.clean()
    }

    private fun clean() {
        connection = null
        discovered = null
        commandWaiting?.let {
            completeDelivery(
                SJResult(
                    SJError.SJException,
                    "Cleanup called while command waiting",
                )
            )
        }
    }

    @Synchronized
    private fun completeDelivery(result: SJResult) {
        Log.d(TAG, "completeDelivery $result command: $commandWaiting")
        commandWaiting?.let {
            it.callback(result)
        }
        commandWaiting = null

    }

    /**
     * Not synchronized; callers on scan, GATT and timer threads all reach it. It does nothing when
     * no command is pending.
     */
    fun continueDelivery() {
        Log.d(
            TAG,
            "continueDelivery. discovered [$discovered], connection: [$connection], command: [$commandWaiting]"
        )
        // The checks run cheapest first. Each failure ends the command and returns before any scan
        // or connection is started.
        commandWaiting?.let { command ->
            if (!permissions.isSupported) {
                return completeDelivery(SJResult(SJError.BleNotSupported))

            }
            if (!permissions.isGranted) {
                return completeDelivery(
                    SJResult(
                        SJError.BlePermissionsNotGranted,
                        permissions.permissionsNeeded
                    )
                )
            }
            if (!permissions.isEnabled) {
                return completeDelivery(
                    SJResult(SJError.BleNotEnabled)
                )
            }

            if (scanner == null) {
                return completeDelivery(
                    SJResult(SJError.BleScanFailed)
                )
            }

            if (discovered == null) {
                Log.d(TAG, "No device case")
                permissions.bluetoothManager?.let {
                    // All four states are passed, so any device the GATT profile lists in any of
                    // these states can be matched by name.
                    val states = intArrayOf(
                        BluetoothProfile.STATE_CONNECTED,
                        BluetoothProfile.STATE_CONNECTING,
                        BluetoothProfile.STATE_DISCONNECTED,
                        BluetoothProfile.STATE_DISCONNECTING,
                    )
                    val cachedDevice =
                        it.getDevicesMatchingConnectionStates(BluetoothProfile.GATT, states)
                            ?.find {
                                it.name == device.bleName
                            }
                    cachedDevice?.let {
                        Log.d(TAG, "Device Discovered in BLE Cache")
                        discovered = it

                        // With discovered now set, the recursive call moves on to the connection
                        // step.
                        return continueDelivery()
                    }
                }

                Log.d(TAG, "Not yet discovered device. Need Scan")
                // scanner is non-null here because of the check above. The result comes back
                // through mBleScanCallbacks, which calls continueDelivery again.
                scanner!!.scanBleDevices(device, mBleScanCallbacks)
                return
            }



            if (connection == null) {
                Log.d(TAG, "Not existed connection. Need to Connect")
                // The command waits here until onServicesDiscovered calls continueDelivery once
                // services are found.
                connection = BleConnection(
                    permissions.adapter!!,
                    discovered!!.address,
                    mBleConnectionCallbacks,
                )
                connection!!.connect(false)
                return
            }


            // A dropped connection is replaced: clearing it makes the recursive call build a new
            // BleConnection.
            if (connection!!.state == BleConnection.BLEState.STATE_DISCONNECTED) {
                Log.d(TAG, "Disconnected. Cleaning connection and retry")
                connection = null
                return continueDelivery()
            }

            // Any other state, such as connecting, fails the command rather than waiting.
            if (connection!!.state != BleConnection.BLEState.STATE_CONNECTED) {
                return completeDelivery(SJResult(SJError.BleNotConnected))
            }

            if (!command.sending) {
                Log.d(TAG, "continueDelivery SHEDULE BLE WRITE")
                command.sending = true
                this.sendCommandWithDelay(command)
            } else {
                Log.d(TAG, "continueDelivery skip. already sending")
            }
        }
    }

    /**
     * Success is reported after the last write has been handed to writeByteValueRequest. It does
     * not wait for an acknowledgement from the device.
     */
    private fun sendCommand(command: SJBleCommand) {
        connection?.let { ble ->// should be connected
            var plans = 0L
            val runs = AtomicLong()
            command.sequence.forEach { write ->
                Log.d(TAG, "sendCommand schedule [$plans] $write")
                // Each write gets its own timer at command.delay × index seconds. For example,
                // with delay 2 and three writes they fire at 0, 2 and 4 s, counted after the 1 s
                // wait in sendCommandWithDelay. Success is reported when the count of writes run
                // reaches the length of the sequence (the first timer can fire before the loop
                // has scheduled the rest), and only while this command is still the pending one.
                Timer("BleWriteSchedule", false).schedule(
                    object : TimerTask() {
                        override fun run() {
                            Log.d(TAG, "sendCommand Perform [$plans] [$runs]")
                            // Each payload comes from device.prepareWrite and goes to the
                            // characteristic named by write.char.
                            ble.writeByteValueRequest(write.char, device.prepareWrite(write))
                            if (runs.incrementAndGet() == command.sequence.size.toLong()) {
                                // Checked and completed under the manager's lock, so no other
                                // result can complete this command and start the next in between.
                                synchronized(this@SJBleManager) {
                                    if (commandWaiting?.command === command) {
                                        completeDelivery(SJResult(true))
                                    }
                                }
                            }
                        }
                    },
                    command.delay * plans * 1000,
                )
                plans += 1
            }
            return
        }
        // Reached only when connection was cleared during the one-second wait.
        return completeDelivery(
            SJResult(SJError.SJException, listOf("no connection on BLE write"))
        )
    }

    private fun sendCommandWithDelay(
        command: WaitingCommand,
        delay: Long = 1,
    ) {
        // For example, the default delay of 1 becomes 1000 ms before sendCommand runs on this
        // timer's thread.
        Timer("BleWriteDelay", false)
            .schedule(object : TimerTask() {
                override fun run() {
                    sendCommand(command.command)
                }
            }, delay * 1000)
    }


    private val mBleScanCallbacks = object : SJBleScannerCallback {

        override fun onDiscovered(scanResult: ScanResult) {
            Log.d(TAG, "onDiscovered: ${scanResult.device?.name}")
            // The first result wins. Stopping the scan keeps later results from overwriting
            // discovered.
            discovered = scanResult.device
            scanner?.stopScan()
            continueDelivery()
        }

        override fun scanStarted() {
            Log.d(TAG, "[SCAN STARTED]")
        }

        override fun scanStopped() {
            Log.d(TAG, "[SCAN STOP]")
            // If this is raised after onDiscovered, discovered is already set and the command is
            // not failed. Otherwise the scan ended without a match.
            if (discovered == null) {
                completeDelivery(
                    SJResult(SJError.BleDeviceNotFound)
                )
            }
        }

        override fun scanFailed(error: SJError, data: Any?) {
            Log.d(TAG, "[SCAN Failed]")
            // The scanner's error and data are passed to the caller unchanged.
            completeDelivery(SJResult(error, data));
        }
    }

    private val mBleConnectionCallbacks = object : BleConnectionDelegate {
        override fun onConnected(gatt: BluetoothGatt) {
            Log.d(TAG, "[" + gatt.device.address + "] Connected To GATT");
            // Writes can't start yet. The command continues only from onServicesDiscovered or
            // onServicesDiscoverFailed.
            gatt.discoverServices();
        }

        override fun onDisconnected(gatt: BluetoothGatt) {
            Log.d(TAG, "[" + gatt.device.address + "] Disconnected from GATT");
            // Completing first gives the caller BleDeviceDisconnected rather than the cleanup
            // error. onDestroy then clears discovered, so the next command looks the device up
            // again.
            completeDelivery(SJResult(SJError.BleDeviceDisconnected))
            onDestroy()
        }


        // Only logged: the pending command stays open and no stage is restarted.
        override fun onInterrupted(gatt: BluetoothGatt) {
            Log.d(
                TAG,
                "[" + gatt.device.address + "] onInterrupted from GATT. Reconnection"
            );
        }


        override fun onServicesDiscovered(gatt: BluetoothGatt) {
            Log.d(TAG, "[" + gatt.device.address + "] Services Discovered")
            gatt.services.forEach { service ->
                service.characteristics.forEach { char ->
                    val chars: List<String> =
                        device.subscriptions.map { it.characteristicId }
                    // UUID.toString gives lowercase hex with dashes, so a characteristicId must
                    // have that exact form to match.
                    if ((char.uuid.toString() in chars)) {
                        Log.d(TAG, "Subscribing to ${char.uuid}")
                        connection?.setCharacteristicNotificationRequest(char, true)
                    }
                }
            }

            // Now the connection step finds STATE_CONNECTED and the writes are scheduled.
            continueDelivery()
        }

        override fun onServicesDiscoverFailed(gatt: BluetoothGatt, status: Int) {
            Log.e(
                TAG,
                "[" + gatt.device.address + "] nServicesDiscovered FAILURE received: $status"
            );
            // Fails the pending command. The connection itself is left open.
            completeDelivery(
                SJResult(SJError.BleProtocolError, "BleServicesDiscoverFailed")
            )
        }

        // Logged only; no command state changes.
        override fun onConnectionUpdated(gatt: BluetoothGatt, status: Int) {
            Log.d(TAG, "onConnectionUpdated [" + gatt.device.address + "] [" + status + "]")
        }

        // Logged only. A pending command is not ended here.
        override fun onGattError(error: String, gatt: BluetoothGatt?) {
            Log.d(TAG, "gotGattError [" + gatt?.device?.address + "] [" + error + "]")
        }

        override fun tagAs(): String {
            return TAG
        }
    }


    companion object {
        /**
         * Tag for every log line from this class, also returned by tagAs.
         */
        private const val TAG = "SJBleManager"
    }
}
