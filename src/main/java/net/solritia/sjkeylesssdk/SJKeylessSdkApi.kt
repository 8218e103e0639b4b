package net.solritia.sjkeylesssdk

import android.app.Activity
import android.content.Context
import android.util.Log

import net.solritia.sjkeylesssdk.api.SJApiCommand
import net.solritia.sjkeylesssdk.api.SJError
import net.solritia.sjkeylesssdk.api.SJResult
import net.solritia.sjkeylesssdk.api.SJSdkBleStatus
import net.solritia.sjkeylesssdk.api.SJSessionInfo
import net.solritia.sjkeylesssdk.lib.ble.SJBleManager
import net.solritia.sjkeylesssdk.lib.ble.devices.SJBleDevice
import net.solritia.sjkeylesssdk.lib.models.SJBleCommand
import net.solritia.sjkeylesssdk.lib.models.SJCommand
import net.solritia.sjkeylesssdk.lib.models.SJServerCommand
import net.solritia.sjkeylesssdk.lib.models.SJVehicleSession
import net.solritia.sjkeylesssdk.lib.sj_cloud.SJCloudServer
import net.solritia.sjkeylesssdk.lib.utils.SJAppState
import net.solritia.sjkeylesssdk.lib.utils.SJBluetoothPermissions

object SJKeylessSdkApi {

    /**
     * Set only by init(); until then the appContext getter throws.
     */
    private var appContextPrivate: Context? = null
    val appContext: Context
        get() = appContextPrivate
            ?: throw Exception("SJKeylessSdkApi was not properly initialized or Context absent")


    fun permissionsNeeded(): Array<String> = permissions.permissionsNeeded


    var bleManager: SJBleManager? = null;

    fun init(context: Context): SJResult {
        // The application context is kept rather than the passed one, so this singleton never
        // holds an Activity.
        appContextPrivate = context.applicationContext
        SJAppState.shared.initialize(context)
        // Always reports success. Calling init() again replaces the stored context.
        return SJResult(true)
    }


    private val permissions: SJBluetoothPermissions = SJBluetoothPermissions()

    fun bleStatus(): SJSdkBleStatus {
        return when {
            // A missing session is checked before permissions and Bluetooth, so it hides both of
            // those problems.
            SJAppState.shared.vehicleSession == null -> SJSdkBleStatus.NotAuthorized
            !SJBluetoothPermissions.instance.isGranted -> SJSdkBleStatus.PermissionsNotGranted
            !SJBluetoothPermissions.instance.isEnabled -> SJSdkBleStatus.BluetoothOff
            else -> SJSdkBleStatus.Ready
        }
    }

    /**
     * Authorize on Service by Vehicle unique Plate number.
     * On success the session is stored and onCompletion receives its SJSessionInfo;
     * on failure the stored state is cleaned and onFail receives the error.
     *
     * @function authorize
     * @property {String} vehiclePlate - Vehicle unique identifier used in system.
     * @property {string} apiKey - Partner uniq key
     */
    fun authorize(
        vehiclePlate: String,
        apiKey: String,
        onCompletion: (SJSessionInfo) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        SJAppState.shared.apiKey = apiKey
        SJCloudServer.requestForVehicle(vehiclePlate,
            { session ->
                SJAppState.shared.vehicleSession = session
                onCompletion(session.toApi())
            },
            { error ->
                Log.i("SDK", "authorize failed clean")
                // The state is cleaned before onFail is called, so the callback already sees the
                // cleaned state.
                SJAppState.shared.clean()
                onFail(error)
            }
        )
    }

    /**
     * Additional request Session if stored in SDK.
     * Return null if no Session stored.
     *
     * @function sessionInfo
     * @returns SJSessionInfo
     */
    fun sessionInfo(): SJSessionInfo? {
        val vehicleSession = SJAppState.shared.vehicleSession
        return if (vehicleSession != null) {
            vehicleSession.toApi()
        } else {
            null
        }

    }

    /**
     * Request Bluetooth enabling from user
     * @param requestCode - Int - unique result code that will be received in activity.onActivityResult(requestCode...)
     *
     * @function requestBleEnable()
     * @returns Boolean - result of the enabling request
     */
    fun requestBleEnable(activity: Activity, requestCode: Int): Boolean {

        return permissions.enable(activity, requestCode)
    }

    /**
     * Calling to send command to car
     *
     * @function sendCommand
     * @param command
     * @param onResult - receives the SJResult of the command
     */
    fun sendCommand(command: SJApiCommand, onResult: (SJResult) -> Unit) {
        val vehicleSession = SJAppState.shared.vehicleSession
        if (vehicleSession == null) {
            onResult(SJResult(SJError.NoStoredSession))
            return
        }

        // A command must match on both channel and type. If several match, the first one listed in
        // the session wins.
        val calledCommand = vehicleSession.commands.find { it.commandChannel == command.channel  && it.commandType == command.type }

        if (calledCommand == null) {
            onResult(SJResult(SJError.NoCommand))
            return
        }

        if (calledCommand is SJBleCommand) {
            sendViaBle(vehicleSession, calledCommand, onResult)
            return
        }
        if (calledCommand is SJServerCommand) {
            sendViaServer(vehicleSession, calledCommand, onResult)
            return
        }
        // Reached only for a command that is neither an SJBleCommand nor an SJServerCommand.
        onResult(SJResult(SJError.SJException))
    }

    fun clear(): SJResult {
        Log.i("SDK", "SJKeylessSdkApi  clear" )

        // Dropping the manager here makes the next BLE send build a new one from the session
        // stored at that time.
        bleManager?.onDestroy()
        bleManager = null;
        SJAppState.shared.clean()
        return SJResult(true)
    }


    private fun sendViaBle(
        session: SJVehicleSession,
        command: SJBleCommand,
        onResult: (SJResult) -> Unit
    ) {
        val device = SJBleDevice.detect(session.deviceData)
        // A null result from detect ends the call with SJException, and no manager is created.
        if (device == null) {
            onResult(SJResult(SJError.SJException))
            return
        }
        // Built only on the first BLE send. Later sends reuse it even if the session's device data
        // changed, until clear() runs.
        if (bleManager == null) {
            bleManager = SJBleManager(device)
        }
        bleManager!!.deliverCommand(command, onResult)
    }

    private fun sendViaServer(
        session: SJVehicleSession,
        command: SJServerCommand,
        onResult: (SJResult) -> Unit
    ) {
        // Server commands are addressed by vehicleId and command code. The outcome goes straight
        // to onResult.
        SJCloudServer.deviceCommand(session.vehicleData.vehicleId, command.code, onResult)
    }

}
