/*
 * Tests the SDK's cloud path against CloudStandIn: authorization keeps the session from the
 * vehicles file, and a refused plate or key keeps neither session nor key. Server-channel commands
 * and the cloud's refusal come back as result codes, and SJVehicleSession.fromJson parses command
 * lists. Each test starts the server, points the SDK at it and runs initSdk; the phone's Bluetooth
 * is never set up here.
 */
package cordova.plugin.sjkeyless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import car.CloudStandIn;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import net.solritia.sjkeylesssdk.SJKeylessSdkApi;
import net.solritia.sjkeylesssdk.api.SJApiCommand;
import net.solritia.sjkeylesssdk.api.SJCommandChannel;
import net.solritia.sjkeylesssdk.api.SJCommandType;
import net.solritia.sjkeylesssdk.api.SJResult;
import net.solritia.sjkeylesssdk.api.SJSessionInfo;
import net.solritia.sjkeylesssdk.lib.models.SJVehicleSession;
import net.solritia.sjkeylesssdk.lib.sj_cloud.SJCloudServer;
import net.solritia.sjkeylesssdk.lib.utils.SJAppState;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private final CordovaHost host = new CordovaHost();
    private CloudStandIn cloud;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn(Paths.get("stubs/car/vehicles.json"));
        host.useCloud(cloud);
        host.run("initSdk");
    }

    @After
    public void stop() throws Exception {
        host.run("exit");
        cloud.close();
    }

    @Test
    public void authorizeKeepsTheVehiclesSession() throws Exception {
        // The server looks the plate up by vehicleData.vehiclePlate and returns that session under
        // "data".
        assertEquals("success: success", host.run("authrizeSdk", "XY987ZW", "key-1"));
        SJSessionInfo session = SJKeylessSdkApi.INSTANCE.sessionInfo();
        assertEquals(202, session.getVehicleID());
        assertEquals("XY987ZW", session.getVehiclePlate());
        // The list must match in this order, with BLE and SERVER channels mixed as the session
        // lists them.
        assertEquals(Arrays.asList(
                new SJApiCommand(SJCommandType.DOOR_LOCK, SJCommandChannel.BLE),
                new SJApiCommand(SJCommandType.ENGINE_UNLOCK, SJCommandChannel.BLE),
                new SJApiCommand(SJCommandType.BLINKER_SIGNAL, SJCommandChannel.BLE),
                new SJApiCommand(SJCommandType.DOOR_UNLOCK, SJCommandChannel.SERVER),
                new SJApiCommand(SJCommandType.HORN_SIGNAL, SJCommandChannel.SERVER)),
                session.getCommandsAvailable());
    }

    @Test
    public void anUnknownPlateOrKeyKeepsNoSessionNorKey() throws Exception {
        // A listed key with an unknown plate gets 404 from the server, and a key not in the file's
        // keys gets 401. Only the start of the message is checked.
        assertTrue(host.run("authrizeSdk", "ZZ000ZZ", "key-1").startsWith("error: Unexpected code Response{protocol=http/1.1, code=404"));
        assertNull(SJKeylessSdkApi.INSTANCE.sessionInfo());
        assertTrue(host.run("authrizeSdk", "AB123CD", "key-2").startsWith("error: Unexpected code Response{protocol=http/1.1, code=401"));
        assertNull(SJKeylessSdkApi.INSTANCE.sessionInfo());
        // After the refused key no API key is stored either.
        assertNull(SJAppState.Companion.getShared().getApiKey());
    }

    @Test
    public void serverCommandsGoThroughTheCloud() throws Exception {
        // Before any authorization, the server command replies with code 521 inside a success
        // reply.
        assertTrue(host.run("doorLockServer").startsWith("success: door_lock:server->SJResult(isSuccess=false, data=null, code=521,"));
        host.run("authrizeSdk", "AB123CD", "key-1");
        assertEquals("success: door_lock:server->SJResult(isSuccess=true, data=null, code=0, error=null)", host.run("doorLockServer"));
        assertTrue(host.run("hornOnServer").startsWith("success: horn_signal:server->SJResult(isSuccess=false, data=null, code=522,"));
    }

    @Test
    public void theCloudsRefusalComesBackAs524() throws Exception {
        // The key is set directly so that the request passes the server's key check without
        // authorizing.
        SJAppState.Companion.getShared().setApiKey("key-1");
        LinkedBlockingQueue<SJResult> results = new LinkedBlockingQueue<>();
        // For vehicle id 999 the server answers 200 with body {"code":2,"message":"unknown
        // vehicle"}, and the SDK reports code 524 with that body as data.
        SJCloudServer.Companion.deviceCommand(999, "LOCK_DOORS", result -> {
            results.add(result);
            // The callback is a Kotlin function returning Unit, so Java must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        SJResult result = results.poll(10, TimeUnit.SECONDS);
        assertEquals(524, result.getCode());
        assertEquals("{\"code\":2,\"message\":\"unknown vehicle\"}", result.getData());
    }

    @Test
    public void aSessionSkipsUnknownChannelsAndNeedsEachChannel() throws Exception {
        // org.json accepts unquoted keys and single-quoted strings, which keeps this inline data
        // short.
        JSONObject json = new JSONObject("{vehicleData: {vehicleId: 1, vehiclePlate: 'P'},"
                + " deviceData: {type: 'Meitrack.633L', bleNameId: 'N', bleServiceUid: 'U'},"
                + " commands: [{channel: 'sms', type: 'door_lock', code: 'L'}, {channel: 'server', type: 'door_lock', code: 'L'}]}");
        // Of the two commands, the 'sms' one is dropped, leaving one.
        assertEquals(1, SJVehicleSession.Companion.fromJson(json).getCommands().size());
        json.getJSONArray("commands").put(new JSONObject("{type: 'door_lock', code: 'L'}"));
        // A command with no channel field makes the whole session fail to parse instead of being
        // skipped.
        assertThrows(JSONException.class, () -> SJVehicleSession.Companion.fromJson(json));
    }
}
