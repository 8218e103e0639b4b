/*
 * Error catalogue whose code and message are copied into SJResult by its SJError constructor;
 * sendCommand reports NoStoredSession (521), NoCommand (522) and SJException (500).
 */
package net.solritia.sjkeylesssdk.api

enum class SJError(
    val code: Int,
    val message: String
) {
    /**
     * Codes 400 to 408 cover Bluetooth and command-delivery failures.
     */
    BleNotEnabled(400, "Bluetooth not enabled"),
    BlePermissionsNotGranted(401, "Bluetooth permissions not granted"),
    BleNotSupported(402, "Bluetooth permissions not supported"),
    BleScanFailed(403, "Bluetooth scan failed"),
    BleDeviceNotFound(404, "Device not found"),
    BleDeviceDisconnected(405, "Device disconnected"),
    BleProtocolError(406, "Bluetooth protocol error"),
    BleNotConnected(407, "Device not connected"),
    BusyWithPreviousCommand(408, "Busy with previous command"),
    /**
     * Codes from 510 upward cover permission, network, session and server failures; SJException
     * sits apart at 500.
     */
    LocationPermissionsNotGranted(510, "Location permissions not granted"),
    NoInternetConnection(520, "No Internet connected"),
    NoStoredSession(521, "No stored session for vehicle"),
    NoCommand(522, "Command not found"),
    NotInitialized(523, "SDK not initialized. perform init() before calling"),
    SJServerException(524, "Server return error"),
    SJException(500, "Exception occur")
}
