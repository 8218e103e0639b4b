/*
 * Receives what SJBleScanner reports: discovered results, a failure with an SJError and optional
 * detail, and scan start and stop. Each method by default only logs, so implementers override what
 * they need.
 */
package net.solritia.sjkeylesssdk.lib.ble

import android.bluetooth.le.ScanResult
import android.util.Log

import net.solritia.sjkeylesssdk.api.SJError

internal interface SJBleScannerCallback {
    fun onDiscovered(scanResult: ScanResult) {
        Log.d("BLE SCANNER", "discovered: $scanResult")
    }

    fun scanFailed(
        error: SJError,
        data: Any? = null,
    ) {
        Log.d("BLE SCANNER", "[SCAN Failed]")
    }

    fun scanStarted() {
        Log.d("BLE SCANNER", "[SCAN STARTED]")
    }

    fun scanStopped() {
        Log.d("BLE SCANNER", "[SCAN STOP]")
    }
}
