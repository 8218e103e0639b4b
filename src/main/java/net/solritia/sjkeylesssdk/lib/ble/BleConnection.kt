/*
 * Keeps one Android GATT client connection to a single device address and handles connecting,
 * retrying after a drop, service discovery and queued writes and notification changes. connect()
 * and the delayed retries go through forcedReconnection, which opens a GATT client with
 * mGattCallback. That callback updates mConnectionState, fills mChars keyed by UUID string and
 * passes events to the delegate. On a drop it calls handleDisconnection, which either posts a
 * delayed retry on mHandler or shuts down through deviceDisconnected. Writes and notification
 * changes are wrapped as lambdas in CommandQueue. These run when added to an empty queue, on each
 * GATT callback, or on each timer tick while connected; a lambda returning false goes back to the
 * tail to be retried.
 */
package net.solritia.sjkeylesssdk.lib.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.annotation.RequiresApi
import java.lang.reflect.Method
import java.util.LinkedList
import java.util.Queue
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import net.solritia.sjkeylesssdk.SJKeylessSdkApi
import net.solritia.sjkeylesssdk.lib.utils.SjConvert

@SuppressLint("MissingPermission")
class BleConnection(
	val adapter: BluetoothAdapter,
	val addressBle: String,
	var delegate: BleConnectionDelegate?=null
) {

	/**
	 * The constructor argument is not kept as a property, so callers can only compare entries, not
	 * read a number from them.
	 */
	enum class BLEState(value: Int){
		STATE_NO_BLE(0),
		STATE_BLE_READY(1),
		STATE_DISCONNECTED(2),
		STATE_CONNECTING(3),
		STATE_RECONNECTING(4),
		STATE_CONNECTED(5),
	}

	companion object {
		private val TAG = "BleConnection"
		/**
		 * Calls the no-argument refresh method of BluetoothGatt through reflection; any exception,
		 * such as the method not existing, is logged and the result is false.
		 */
		private fun refreshDeviceCache(gatt: BluetoothGatt ) : Boolean{
			try {
				val localMethod: Method = gatt.javaClass.getMethod("refresh")
				val res = localMethod.invoke(gatt)
				return res as Boolean
			} catch (localException: Exception) {
				Log.e(TAG, "An exception occured while refreshing device $localException")
			}
			return false
		}

		/**
		 * Turns a GATT status into a readable name; codes not listed fall to the else branch, so
		 * status 19 gives "Error 19".
		 */
		fun gattErrorDescription(err_code: Int): String {
			when (err_code) {
				BluetoothGatt.GATT_READ_NOT_PERMITTED-> return "GATT_READ_NOT_PERMITTED";
				BluetoothGatt.GATT_WRITE_NOT_PERMITTED-> return "GATT_WRITE_NOT_PERMITTED";
				BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED-> return "GATT_REQUEST_NOT_SUPPORTED";
				BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION-> return "GATT_INSUFFICIENT_ENCRYPTION";
				BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION-> return "GATT_INSUFFICIENT_AUTHENTICATION";
				BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH-> return "GATT_INVALID_ATTRIBUTE_LENGTH";
				BluetoothGatt.GATT_INVALID_OFFSET-> return "GATT_INVALID_OFFSET";
				BluetoothGatt.GATT_CONNECTION_CONGESTED-> return "GATT_CONNECTION_CONGESTED";
				BluetoothGatt.GATT_FAILURE-> return "GATT_FAILURE";
				else -> return "Error " + err_code;
			}	}	}

	/******************************************************/
	//              ATTRIBUTES                              //
	/******************************************************/


	private var mBluetoothGatt: BluetoothGatt? = null
	/**
	 * Counts delayed retries since the last successful connect; connect(), a new connection and
	 * deviceDisconnected set it back to 0.
	 */
	var reconnectAttempts = 0
	var commandQueue = CommandQueue()
	/**
	 * When false, handleDisconnection skips any retry and closes the client; disconnect() clears
	 * it so a disconnect the caller asked for is final.
	 */
	var manualReconnect = true
	/**
	 * With the default of 1 a drop gets one delayed retry; if that attempt also drops,
	 * reconnectAttempts is 1, 1 < 1 fails and the connection is closed for good.
	 */
	var maxReconnectAttempts = 1
	/**
	 * Delay before each retry posted on mHandler.
	 */
	var reconnectDelayMillisec = 500
	//---  HANDLER
	private val mHandler = Handler()
	// --- State
	private var mConnectionState = BLEState.STATE_NO_BLE
	/**
	 * Read-only view of the state; only this class changes it.
	 */
	val state : BLEState
		get(){ return mConnectionState }
	//---- Characteristics Map
	private val mChars =  mutableMapOf<String, BluetoothGattCharacteristic>()

	private val mGattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
		////////////////////////////////////////////
		//  CONNECTED
		////////////////////////////////////////////
		override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
			Log.i(TAG, "BLE onConnectionStateChange ["+status+"] ["+newState+ "]");
			// Every GATT callback moves the queue one step, so the next pending command runs right
			// after a response instead of waiting for a timer tick.
			commandQueue.perform()
			// An error status is reported but does not end the method; the newState branch below
			// still runs.
			if( status != BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, "BLE onConnectionStateChange ERROR ["+status+ "]");
				Log.w(TAG, "BLE onConnectionStateChange Simulate Disconnection ["+status+ "]");
				delegate?.onGattError( gattErrorDescription( status ), gatt);
			}
			when( newState  ){
				BluetoothProfile.STATE_CONNECTED -> {
					mConnectionState = BLEState.STATE_CONNECTED
					Log.i(TAG, "Connected to GATT server.");
					reconnectAttempts = 0;
					delegate?.onConnected(gatt);
					// Polling runs only while connected; it is stopped again in both disconnect
					// branches.
					commandQueue.startPoll()
				}
				BluetoothProfile.STATE_DISCONNECTED -> {
					mConnectionState = BLEState.STATE_DISCONNECTED
					Log.i(TAG, "Disconnected from GATT server.");
					// Runs before stopPoll, so a retry may already be posted when polling stops.
					handleDisconnection(gatt)
					commandQueue.stopPoll()
				}
				else -> {
					Log.i(TAG, "Unkown State. Status ["+status+"] BLE ["+newState+ "]");
					delegate?.onGattError("Unknown BLEState", gatt);
					handleDisconnection(gatt)
					commandQueue.stopPoll()
				}
			}
		}
		/////////////
		// Services Discovered
		////////////
		override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "BLE Services Discovered")
				for ( service  in  gatt.getServices()) {
					for ( ch in service.characteristics) {
						// Keys come from UUID.toString(), which is lowercase, so
						// writeByteValueRequest needs the lowercase form. A UUID found in two
						// services keeps the characteristic seen last.
						mChars.put(ch.uuid.toString(), ch)
					}
				}
				delegate?.onServicesDiscovered(gatt);
			} else {
				delegate?.onServicesDiscoverFailed(gatt, status)
				Log.e(TAG, "onServicesDiscovered FAILURE received: $status")
			}
		}

		/////////
		// READ
		/////////
		override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
			commandQueue.perform()
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG,"["+gatt.device.address+"] Characteristic [" + characteristic.uuid + "] read [" + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) + "] SUCCESS: " + status + " ");
				delegate?.onCharacteristicRead(gatt,characteristic);
			} else {
				// A failed read is only logged; the delegate hears nothing.
				Log.e(TAG,"["+gatt.device.address+"] Characteristic [" + characteristic.uuid + "] read Fail: "+status);
			}
		}

		//////////////
		//  NOTIFY
		////////////
		override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
			commandQueue.perform()
			Log.d(TAG, "["+gatt.device.address+"] Characteristic [" + characteristic.uuid + "] CHANGED")
			delegate?.onCharacteristicChanged(gatt,characteristic);
		}
	}

	///////////////
	//  PUBLIC API
	///////////////
	fun connect(reconnect: Boolean = true):Boolean{
			reconnectAttempts = 0
			// Sets whether later drops are retried; connect(false) makes the first drop final.
			manualReconnect = reconnect
			return forcedReconnection()
	}

	/**
	 * Unlike forcedReconnection, this reuses the stored client with connect() rather than opening
	 * a new one. It returns false when no client is stored or connect() refuses.
	 */
	fun reconnectToGatt() : Boolean{
		val gatt = mBluetoothGatt
		if( gatt == null   ){
			Log.w(TAG, "Reconnecting: No mBluetoothGatt stored");
		}
		else {
			refreshDeviceCache(gatt)
			if( gatt.connect() ){
				Log.i(TAG, "Reconnecting: GATT pending connection requested");
				mConnectionState = BLEState.STATE_RECONNECTING
				return true
			}
			else {
				Log.e(TAG, "Reconnecting: GATT reconnectToGatt failed");
				return false
			}
		}
		return false
	}

	fun onDestroy(){
		Log.d(TAG, "onDestroy")

		// The poll stops first so no queued command runs against a GATT that is being closed, and
		// a reconnect still waiting on mHandler is dropped. The close below happens without
		// waiting for the disconnect callback.
		commandQueue.stopPoll()
		mHandler.removeCallbacksAndMessages(null)
		disconnect();
		val gatt = mBluetoothGatt
		if( gatt != null ) {
			deviceDisconnected(gatt);
		}
	}

	/**
	 * A disconnect is sent only in STATE_CONNECTED; while connecting or reconnecting this method
	 * only logs. The disconnect callback then reaches handleDisconnection with manualReconnect
	 * false.
	 */
	fun disconnect() {
		Log.d(TAG, "disconnect command received")
		if( mBluetoothGatt  == null ) {
			Log.d(TAG, "no Gatt connection")
			return;
		}
		if (mConnectionState == BLEState.STATE_CONNECTED) {
			Log.d(TAG, "disconnecting from GATT")
			manualReconnect = false
			mBluetoothGatt!!.disconnect();
		} else {
			Log.i(TAG, "BLE already Disconnected")
		}
	}

	//////
	// INTERNAL HANDLERS
	/////
	private fun handleDisconnection(gatt: BluetoothGatt){
		Log.d(TAG,"handleDisconnection");
		if( ! manualReconnect ){
			deviceDisconnected(gatt)
			return;
		}
		/******
		So before doing a reconnection we must close the gatt
		 *********/
		if( mBluetoothGatt != null ) {
			// The old client is refreshed and closed here so that the retry opens a fresh one
			// through forcedReconnection.
			Log.d(TAG, "Nullifying existed GATT");
			refreshDeviceCache(mBluetoothGatt!!);
			mBluetoothGatt?.close();
			mBluetoothGatt = null;
		}
		/******
		 * If Adapter is turned off
		 *********/
		if( adapter.state != BluetoothAdapter.STATE_ON){
			deviceDisconnected(gatt)
			return;
		}
		if(  reconnectAttempts < maxReconnectAttempts ){
			reconnectAttempts++
			Log.d(TAG,"Reconnecting: Attempt [" + reconnectAttempts + "]. Delaying Connect")
			mConnectionState = BLEState.STATE_RECONNECTING
			mHandler.postDelayed(Runnable {
				forcedReconnection()
			}, reconnectDelayMillisec.toLong())
			// The single-argument onGattError tells the delegate about each scheduled retry.
			delegate?.onGattError("Attempt [" + reconnectAttempts + "]"  )
		}
		else {
			deviceDisconnected(gatt)
		}
	}

	/**
	 * Final teardown: closes the client and resets the counter and state before the delegate hears
	 * onDisconnected.
	 */
	private fun deviceDisconnected(gatt: BluetoothGatt){
		Log.d(TAG, "Device Final Disconnected. No Further Reconnections")
		gatt.close();
		reconnectAttempts = 0
		mBluetoothGatt = null;
		mConnectionState = BLEState.STATE_DISCONNECTED
		delegate?.onDisconnected(gatt);
	}


	/**
	 * Returns false if the adapter is off; in that case the delegate is not told.
	 */
	private fun forcedReconnection():Boolean{
		val device:BluetoothDevice? = adapter.getRemoteDevice(addressBle)
		if (device == null) {
			Log.e(TAG, "Device not found. Unable to connect. ["+ addressBle +"]")
			delegate?.onGattError("No Device found ["+ addressBle +"]" )
			return false
		}
		if( ! (adapter.state == BluetoothAdapter.STATE_ON ) ){
			Log.d(TAG,"mBluetoothAdapter is not STATE ON");
			return false;
		}
		Log.d(TAG,"Trying to create a new connection. ["+ addressBle +"]");
		// A GATT client still held from an earlier connect is closed before it is replaced.
		mBluetoothGatt?.close()
		// We want to directly connect to the device, so we are setting the autoConnect parameter to false.
		mBluetoothGatt = device.connectGatt(SJKeylessSdkApi.appContext, false, mGattCallback)
		// Set right after connectGatt; STATE_CONNECTED is set only once the callback reports it.
		mConnectionState = BLEState.STATE_CONNECTING
		return true
	}
	///////////////////////
	///   WRITE/NOTIFY API
	///////////////////

	//UUID of characteristic
	fun writeByteValueRequest(characteristicUUID: String, data: ByteArray): Boolean {
		// The lambda holds the UUID and bytes and runs later from the queue, possibly on the timer
		// thread.
		val cmdWrite = { ->writeByteValue(characteristicUUID, data )}
		commandQueue.add(cmdWrite)
		// Always true once queued; the write's own result only decides whether the queue retries
		// it.
		return true
	}

	/**
	 * Queued like writes, so the descriptor write does not overlap another queued GATT operation.
	 */
	fun setCharacteristicNotificationRequest(characteristic: BluetoothGattCharacteristic, enabled: Boolean):Boolean{
		val cmdNotify = { ->setCharacteristicNotification(characteristic, enabled ) }
		commandQueue.add( cmdNotify );
		return true
	}

	///////////////////////
	///   PRIVATE API
	///////////////////
	//UUID of characteristic
	private fun writeByteValue(characteristicUUID: String, data: ByteArray): Boolean {
		val gatt = mBluetoothGatt
		if (gatt == null ) {
			Log.w(TAG, "BluetoothAdapter not initialized")
			return false
		}
		// -- Characteristic
		val characteristic = mChars.get(characteristicUUID)
		if (characteristic == null) {
			Log.w(TAG, "Bluetooth Services not discovered");
			return false
		}
		var result: Boolean
		// From API 33 the bytes go straight to writeCharacteristic; older versions store them in
		// the characteristic first.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
			Log.d(TAG, "Write SDK >= 33")
			result = writeApi33(gatt,characteristic,data)
		}
		else {
			val res = characteristic.setValue(data);
			Log.d(TAG, "Write SDK < 33. "+characteristic.uuid + "  setValue ["+SjConvert.toHex(data) + "] = [" + res + "]" )
			result = gatt.writeCharacteristic(characteristic)
		}
		Log.d(TAG, "writeByteValue ["+SjConvert.toHex(data) + "] " + characteristic.uuid + " [" + result + "]");
		if (!result) {
			bleCommandFailure("writeByteValue", characteristic)
		}
		return result
	}
	/**
	 * The API 33 call returns a status code, not a Boolean. Any code other than SUCCESS is logged
	 * and gives false, for example ERROR_GATT_WRITE_REQUEST_BUSY while an earlier write is
	 * pending.
	 */
	@RequiresApi(33)
	private fun writeApi33(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, data: ByteArray): Boolean {
		// -- Characteristic Write
		val result = gatt.writeCharacteristic(characteristic,data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT )
		Log.d(TAG, "writeApi33 result [" +result + "]")
		if( result == BluetoothStatusCodes.SUCCESS ) return true
		when (result) {
			BluetoothStatusCodes.ERROR_PROFILE_SERVICE_NOT_BOUND -> {
				Log.e(TAG, "BluetoothStatusCodes.ERROR_PROFILE_SERVICE_NOT_BOUND");
			}
			BluetoothStatusCodes.ERROR_MISSING_BLUETOOTH_CONNECT_PERMISSION -> {
				Log.e(TAG, "BluetoothStatusCodes.ERROR_MISSING_BLUETOOTH_CONNECT_PERMISSION");
			}
			BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY -> {
				Log.e(TAG, "BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY");
			}
			BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED -> {
				Log.e(TAG, "BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED");
			}
			BluetoothStatusCodes.ERROR_UNKNOWN -> {
				Log.e(TAG, "BluetoothStatusCodes.ERROR_UNKNOWN");
			}
			else -> Log.e(TAG, "Unknown Write State")
		}
		return false
	}

	///////////////////////
	///   READ API
	///////////////////
	fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
		// Unlike writes, reads skip the queue and run at once; the value arrives later through
		// onCharacteristicRead.
		if( mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		// Refuses characteristics without the read property bit before asking the stack.
		if (( characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) <= 0) {
			Log.e(TAG, "readCharacteristic " + characteristic.uuid + " : " + "[CANT READ]");
			bleCommandFailure("readNotPermitted", characteristic);
			return false;
		}
		var result = false;
		if (mBluetoothGatt!!.readCharacteristic(characteristic) == true) {
			Log.d(TAG, "readCharacteristic " + characteristic.uuid + " : " + "[SUCCESS]");
			result = true;
		} else {
			Log.e(TAG, "readCharacteristic " + characteristic.uuid + " : " + "[ERROR]");
			bleCommandFailure("readFailed", characteristic);
		}
		return result;
	}

	///////////////////////
	///   NOTIFY API
	///////////////////
	fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enabled: Boolean):Boolean {
		val gatt = mBluetoothGatt
		if (gatt == null ) {
			Log.w(TAG, "BluetoothAdapter not initialized")
			return false
		}
		// Only turns on local delivery of changes; the remote device is told through the
		// descriptor write below.
		var result =  gatt.setCharacteristicNotification(characteristic, enabled) ;
		Log.d(TAG, "setCharacteristicNotification " + characteristic.uuid + " [" +enabled +"] RESULT:[" + result + "]");
		// A local failure is recorded, but the method still goes on to the descriptor write.
		if (!result) {
			bleCommandFailure("setNotification["+enabled+"]", characteristic)
		}
		// Client Characteristic Configuration descriptor
		// Without that descriptor only the local notification result is returned.
		val descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
			?: return result
		Log.d(TAG, "setDescriptor " + characteristic.uuid + " [" + descriptor + "]")
		if( enabled) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
		}
		else {
			descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
		}
		// The descriptor write result is returned; when queued, false makes the whole lambda run
		// again, including the local setCharacteristicNotification.
		val resultD = gatt.writeDescriptor(descriptor)
		Log.d(TAG, "writeDescriptorResult "+characteristic.uuid+" ["+descriptor+"] ["+enabled+"] RESULT:["+resultD+"]" )
		return resultD
	}

	private fun bleCommandFailure(command: String, characteristic: BluetoothGattCharacteristic){
	}

	/**
	 * Runs GATT operations one at a time from a FIFO of lambdas; each lambda returns true when the
	 * stack accepted it.
	 */
	class CommandQueue {
		var queue:Queue<()-> Boolean> = LinkedList<() -> Boolean>()
		/**
		 * Milliseconds between timer ticks while polling.
		 */
		private var pollInterval: Long = 200 // 200 ms default

		/**
		 * A cancelled java.util.Timer cannot be scheduled again, which is why startPoll replaces
		 * it.
		 */
		private var timer = Timer()

		// add and perform are synchronized: the poll timer and GATT callback threads reach them
		// as well as the caller, and the queue is a plain LinkedList.
		@Synchronized
		fun add(command:() -> Boolean) {
			queue.add(command)
			if (queue.size == 1) { // If there is only one command in the queue, which means that it's a fresh start. Because when the command is executed, the item is immediately removed.
				perform()
			}
		}

		@Synchronized
		fun perform() {
			if (queue.isEmpty()) {
				return
			}
			// Takes the head before running it, so an add() made from inside a command sees its
			// own entry as the only one.
			val command = queue.poll() ?: return
			try {
				Log.d(TAG, "BLE COMMAND START")
				// A failed command goes to the tail so the others get a turn: [A, B] with A
				// failing becomes [B, A].
				if (!command()) {
					queue.add(command)
				}
			} catch (error: Throwable) {
				// A command that throws is logged and dropped, not re-added.
				Log.e(TAG, "BLE COMMAND ERROR "+ command)
			}
		}

		/**
		 * Cancelling first leaves at most one timer running; the first tick comes at once (delay
		 * 0), then every pollInterval.
		 */
		fun startPoll(){
			Log.d(TAG, "Start CommandQueue")
			timer.cancel()
			timer = Timer()
			timer.schedule(object : TimerTask() {
				override fun run() {
					perform()
				}
			}, 0, pollInterval )
		}

		/**
		 * Pending commands stay in the queue; an add() or a GATT callback can still run them while
		 * polling is stopped.
		 */
		fun stopPoll(){
			Log.d(TAG, "Stop CommandQueue")
			timer.cancel()
		}
	}
}
