// Stand-in for a car's BLE telematics unit, built on Robolectric's Bluetooth shadows: it takes its
// name and advertised service from the SDK's own SJBleDevice.detect, offers the 6e400001 GATT
// service with a write and a notify characteristic, and keeps every byte array written to it.
package car;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import net.solritia.sjkeylesssdk.lib.ble.devices.SJBleDevice;
import net.solritia.sjkeylesssdk.lib.models.SJVehicleSession;

import org.json.JSONException;
import org.json.JSONObject;

public class BleUnitStandIn {
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Every byte array written to the unit, in order. */
    public final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final SJBleDevice profile;

    /**
     * The unit of a session from the vehicles file; its address is made from the vehicle id.
     */
    public BleUnitStandIn(JSONObject session) throws JSONException {
        SJVehicleSession vehicle = SJVehicleSession.Companion.fromJson(session);
        profile = SJBleDevice.Companion.detect(vehicle.getDeviceData());
        int id = vehicle.getVehicleData().getVehicleId();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                String.format("00:5A:00:00:%02X:%02X", (id >> 8) & 0xff, id & 0xff));
        shadowOf(device).setName(profile.getBleName());
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Advertises its name and service, so that a scan started from now on finds it.
     */
    public void advertise() {
        byte[] name = profile.getBleName().getBytes(StandardCharsets.US_ASCII);
        UUID service = profile.getAdvService();
        ByteBuffer advertisement = ByteBuffer.allocate(name.length + 20).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) (name.length + 1)).put((byte) 0x09).put(name)
                .put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        ScanRecord record = ScanRecord.parseFromBytes(advertisement.array());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, record, -50, 0));
    }

    /**
     * Makes the unit known to the phone's GATT cache, so no scan is needed to find it.
     */
    public void knownToPhone(Context context) {
        shadowOf(context.getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_DISCONNECTED, device);
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                received.add(value.clone());
                return super.setValue(value);
            }
        };
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(device)
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }
}
