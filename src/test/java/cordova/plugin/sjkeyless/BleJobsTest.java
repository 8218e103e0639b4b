/*
 * Tests the plug-in's Bluetooth path under Robolectric. Each test gets a CordovaHost whose phone
 * supports BLE with the adapter on, and a CloudStandIn serving the vehicles file with the SDK's
 * baseUrl pointed at it. It also gets BLE units for the first two sessions, which no scan finds
 * until a test calls advertise or knownToPhone. Most tests drive actions through host.run and
 * check the reply text and the bytes a unit recorded. Others call the SDK's CommandQueue,
 * SJBleScanner or BleConnection directly, advancing time with the main looper.
 */
package cordova.plugin.sjkeyless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import car.BleUnitStandIn;
import car.CloudStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.solritia.sjkeylesssdk.SJKeylessSdkApi;
import net.solritia.sjkeylesssdk.api.SJSdkBleStatus;
import net.solritia.sjkeylesssdk.lib.ble.BleConnection;
import net.solritia.sjkeylesssdk.lib.ble.SJBleScanner;
import net.solritia.sjkeylesssdk.lib.ble.SJBleScannerCallback;
import net.solritia.sjkeylesssdk.lib.ble.devices.SJBleDevice;
import net.solritia.sjkeylesssdk.lib.models.SJVehicleSession;
import net.solritia.sjkeylesssdk.lib.utils.SJAppState;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    /**
     * JUnit 4 builds a new test object for each test method, so each test gets its own activity,
     * permission answer and request list.
     */
    private final CordovaHost host = new CordovaHost();
    private CloudStandIn cloud;
    private BleUnitStandIn fmc130;
    private BleUnitStandIn meitrack;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn(Paths.get("stubs/car/vehicles.json"));
        // useCloud opens the SDK's storage with this activity and then sets baseUrl, so it must
        // run before any action that posts to the cloud.
        host.phone(true);
        host.useCloud(cloud);
        // Building a unit derives its address from the vehicle id and hooks GATT connections, but
        // does not advertise it, so each test starts with no unit in range.
        fmc130 = new BleUnitStandIn(cloud.vehicles.getJSONObject(0));
        meitrack = new BleUnitStandIn(cloud.vehicles.getJSONObject(1));
    }

    @After
    public void stop() throws Exception {
        // The SDK is used through SJKeylessSdkApi.INSTANCE and SJAppState's shared object, which
        // outlive this test object, so exit runs after every test before the server is stopped.
        host.run("exit");
        cloud.close();
    }

    /** Authorizes the plate, then initSdk asks for the permissions and the user allows them. */
    private void authorize(String plate) throws Exception {
        host.run("authrizeSdk", plate, "key-1");
        // With allow true, the permission request made during initSdk is granted at once, inside
        // CordovaHost.requestPermissions.
        assertEquals("success: initSdk success", host.run("initSdk"));
    }

    @Test
    public void theAdvertisingUnitReceivesTheSequenceAsHex() throws Exception {
        // Only a scan started after advertise finds the unit, so this must come before
        // doorLockBle.
        fmc130.advertise();
        authorize("AB123CD");
        assertTrue(host.run("doorLockBle").startsWith("success: door_lock:ble->SJResult(isSuccess=true"));
        // The poll waits up to 1 s and gives null if nothing was written; the array is the exact
        // value passed to the write characteristic's setValue.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, fmc130.received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void aUnitInThePhonesCacheIsReachedWithoutScanAndGetsAscii() throws Exception {
        // Adds the unit to the BluetoothManager's GATT device list as disconnected, without
        // advertising it.
        meitrack.knownToPhone(host.activity);
        authorize("XY987ZW");
        assertTrue(host.run("doorLockBle").startsWith("success: door_lock:ble->SJResult(isSuccess=true"));
        // The unit of the second session is expected to get ASCII text where the first got raw
        // bytes.
        assertArrayEquals("LOCK".getBytes(StandardCharsets.US_ASCII), meitrack.received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void noUnitInRangeIsNotFoundOnceTheScanEnds() throws Exception {
        // No unit is advertised or known. host.await polls 20 ms and then idles the looper 100 ms,
        // up to 1000 times, so the scan can run out within about 20 s of real waiting (100 s of
        // looper time).
        authorize("AB123CD");
        assertTrue(host.run("doorLockBle").contains("code=404"));
    }

    @Test
    public void permissionsAreAskedForAtStartEvenBeforeASessionIsStored() throws Exception {
        // With allow false, the request is logged as denied, nothing is granted and every result
        // is PERMISSION_DENIED.
        host.allow = false;
        assertEquals("error: Bluetooth permissions not granted", host.run("initSdk"));
        host.run("authrizeSdk", "AB123CD", "key-1");
        // Authorization still answers, but a BLE command without permissions replies with code
        // 401.
        assertTrue(host.run("hornBle").contains("code=401"));
        host.allow = true;
        assertEquals("success: initSdk success", host.run("initSdk"));
        String asked = Arrays.toString(SJKeylessSdkApi.INSTANCE.permissionsNeeded());
        // The list holds exactly two entries for the same permission array: the first initSdk
        // asked before any session existed, and the second asked again.
        assertEquals(Arrays.asList(asked + " -> denied", asked + " -> allowed"), host.requests);
    }

    @Test
    public void bluetoothOffIsReportedAndTheUserAskedToSwitchItOn() throws Exception {
        // The BLE feature stays present; only the adapter is off.
        host.phone(false);
        authorize("AB123CD");
        assertEquals(SJSdkBleStatus.BluetoothOff, SJKeylessSdkApi.INSTANCE.bleStatus());
        assertTrue(host.run("doorLockBle").contains("code=400"));
        // With the adapter off, requestBleEnable returns true and starts ACTION_REQUEST_ENABLE for
        // a result carrying the caller's request code.
        assertTrue(SJKeylessSdkApi.INSTANCE.requestBleEnable(host.activity, 7));
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(7, request.requestCode);
        host.phone(true);
        // With the adapter on, it still returns true but starts no activity.
        assertTrue(SJKeylessSdkApi.INSTANCE.requestBleEnable(host.activity, 7));
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void aSecondCommandIsBusyAndAnUnknownUnitFails() throws Exception {
        fmc130.advertise();
        authorize("AB123CD");
        CallbackContext first = new CallbackContext();
        // execute is called directly with its own CallbackContext, so the unlock is still running
        // when hornBle is sent and gets code 408.
        host.plugin.execute("doorUnlockBle", new JSONArray(), first);
        assertTrue(host.run("hornBle").contains("code=408"));
        assertTrue(host.await(first).startsWith("success: door_unlock:ble->SJResult(isSuccess=true"));

        // Copied through its text so that cloud.vehicles itself is not changed.
        JSONObject session = new JSONObject(cloud.vehicles.getJSONObject(0).toString());
        session.getJSONObject("deviceData").put("type", "Teltonika.FMC920");
        // The edited session goes straight into SJAppState without the cloud, and a command on its
        // unrecognised device type replies with code 500.
        SJAppState.Companion.getShared().setVehicleSession(SJVehicleSession.Companion.fromJson(session));
        assertTrue(host.run("hornBle").contains("code=500"));
    }

    @Test
    public void aCommandThatFailsRunsAgainAfterTheOnesBehindIt() {
        BleConnection.CommandQueue queue = new BleConnection.CommandQueue();
        List<String> ran = new ArrayList<>();
        // ArrayList.add always returns true, so this command returns false on its first run (size
        // 1) and true later. The trace runs first (fails), then second, then first again (size 3,
        // succeeds).
        queue.getQueue().add(() -> ran.add("first") && ran.size() > 1);
        queue.getQueue().add(() -> ran.add("second"));
        queue.perform();
        queue.perform();
        queue.perform();
        assertEquals(Arrays.asList("first", "second", "first"), ran);
    }

    @Test
    public void theQueueRunsOneCommandAtATimeAcrossThreads() throws Exception {
        BleConnection.CommandQueue queue = new BleConnection.CommandQueue();
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch started = new CountDownLatch(1);
        // The first command adds its entry only after parking 300 ms, so if the test thread ran
        // "second" during that time the list would read second, first.
        queue.getQueue().add(() -> {
            started.countDown();
            LockSupport.parkNanos(300_000_000L);
            return ran.add("first");
        });
        queue.getQueue().add(() -> ran.add("second"));
        Thread poll = new Thread(queue::perform);
        poll.start();
        // Ensures the other thread has already taken the first command before this thread calls
        // perform.
        started.await();
        queue.perform();
        poll.join();
        assertEquals(Arrays.asList("first", "second"), ran);
    }

    @Test
    public void aScanStoppedEarlyDoesNotCutTheNextOneShort() throws Exception {
        SJBleScanner scanner = new SJBleScanner(BluetoothAdapter.getDefaultAdapter());
        SJBleDevice unit = SJBleDevice.Companion.detect(
                SJVehicleSession.Companion.fromJson(cloud.vehicles.getJSONObject(0)).getDeviceData());
        // Compiles only because every method of SJBleScannerCallback has a default body.
        SJBleScannerCallback callback = new SJBleScannerCallback() {};
        scanner.scanBleDevices(unit, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        scanner.stopScan();
        // The second scan starts 3 s of looper time after the first and is checked 3 s later, 6 s
        // after the first start, to see it is still running.
        scanner.scanBleDevices(unit, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(scanner.isScanning());
    }

    @Test
    public void aLinkDestroyedWhileWaitingToReconnectStaysClosed() throws Exception {
        // Grants the permissions before a connection is made.
        host.run("initSdk");
        BleConnection link = new BleConnection(BluetoothAdapter.getDefaultAdapter(), fmc130.device.getAddress(), null);
        link.connect(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The unit's GATT interceptor reports connected on the main looper; this forces a
        // disconnect, so the link may try to reconnect.
        shadowOf(fmc130.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        link.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One BluetoothGatt ever made for the device means no reconnect opened a second one after
        // onDestroy.
        assertEquals(1, shadowOf(fmc130.device).getBluetoothGatts().size());
    }
}
