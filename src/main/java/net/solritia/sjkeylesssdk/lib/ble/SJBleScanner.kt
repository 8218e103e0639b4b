/*
 * Runs a filtered, low-latency BLE scan for one SJBleDevice and passes its start, stop, failure
 * and each discovered ScanResult to an SJBleScannerCallback. A scan started through scanBleDevices
 * ends on its own after SCAN_PERIOD through a delayed Runnable on the main looper, unless stopScan
 * runs first and cancels it. The mScanning flag guards both starting and stopping.
 */
package net.solritia.sjkeylesssdk.lib.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import net.solritia.sjkeylesssdk.api.SJError
import net.solritia.sjkeylesssdk.lib.ble.devices.SJBleDevice

internal class SJBleScanner(private val adapter: BluetoothAdapter) {
    private var delegate: SJBleScannerCallback? = null

    private var mScanning = false
    val isScanning get() = mScanning

    // Kept so that stopScan can drop the automatic stop of the scan it ends.
    private val handler = Handler(Looper.getMainLooper())
    private val stopAfterPeriod = Runnable { stopScan() }

    fun scanBleDevices(device: SJBleDevice, callback: SJBleScannerCallback) {
        startScan(device, callback)
    }


    private fun startScan(device: SJBleDevice, callback: SJBleScannerCallback) {
        Log.d(TAG, "startScan")
        // A start while a scan is running returns here, so the first callback stays the delegate
        // and no second timeout is posted.
        if (mScanning) return

        delegate = callback

        adapter.bluetoothLeScanner?.flushPendingScanResults(mBleScanCallbacks)

        // Only advertisements whose name equals bleName and that carry advService get through.
        val filter = ScanFilter.Builder()
            .setDeviceName(device.bleName)
            .setServiceUuid(ParcelUuid.fromString(device.advService.toString()))
            .build()

        val filters = mutableListOf(filter)

        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

        Log.d(TAG, "starting BLE scan [${device.bleName}][${device.advService}]")

        adapter.bluetoothLeScanner?.startScan(
            filters, settings, mBleScanCallbacks
        )

        // Stop the scan automatically after SCAN_PERIOD
        handler.postDelayed(stopAfterPeriod, SCAN_PERIOD)

        delegate?.scanStarted()

        mScanning = true
    }

    /**
     * Returns at once when idle, so the delayed call after a manual stop does nothing; otherwise
     * it cancels that delayed call before stopping.
     */
    fun stopScan() {
        if (!mScanning) {
            return
        }
        Log.d(TAG, "stopping BLE scan")
        handler.removeCallbacks(stopAfterPeriod)

        adapter.bluetoothLeScanner?.stopScan(mBleScanCallbacks)

        delegate?.scanStopped()

        mScanning = false
    }


    /**
     * Created once and reused, so start, flush and stop all pass the same instance, which the
     * platform needs to match a stop to its start.
     */
    private val mBleScanCallbacks: ScanCallback by lazy {
        object : ScanCallback() {

            override fun onScanFailed(errorCode: Int) {
                mScanning = false
                Log.e(TAG, "on Scan Failed $errorCode")
                delegate?.scanFailed(SJError.BleScanFailed, "Error Code: $errorCode")
            }

            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                result?.let { delegate?.onDiscovered(it) }
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                results?.forEach { result ->
                    delegate?.onDiscovered(result)
                }
            }
        }
    }

    companion object {
        /**
         * Milliseconds, as postDelayed takes them, so a scan lasts at most 5 seconds.
         */
        private const val SCAN_PERIOD: Long = 5000
        private val TAG: String = "SJBleScanner"
    }
}
