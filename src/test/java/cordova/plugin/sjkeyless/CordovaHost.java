package cordova.plugin.sjkeyless;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import car.CloudStandIn;

import net.solritia.sjkeylesssdk.lib.utils.SJAppState;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * Plays the part of Cordova's host app under Robolectric: it joins a new SJKeyless to an activity,
 * runs actions, waits for their replies and answers permission requests as the user would.
 */
public class CordovaHost implements CordovaInterface {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final SJKeyless plugin = new SJKeyless();
    /** The user's answer to a permission request. */
    public boolean allow = true;
    /** Every permission request, with the answer given. */
    public final List<String> requests = new ArrayList<>();

    public CordovaHost() {
        plugin.cordova = this;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        requests.add(Arrays.toString(permissions) + " -> " + (allow ? "allowed" : "denied"));
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        try {
            plugin.onRequestPermissionsResult(requestCode, permissions, results);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the action and waits for its reply. Returns the reply, null when none came, or
     * "unknown action" when execute returned false.
     */
    public String run(String action, JSONArray args) throws Exception {
        CallbackContext callbackContext = new CallbackContext();
        return plugin.execute(action, args, callbackContext) ? await(callbackContext) : "unknown action";
    }

    public String run(String action, String... args) throws Exception {
        return run(action, new JSONArray(Arrays.asList(args)));
    }

    /**
     * Waits about 20 s for the next reply, idling the main looper in between; null when none came.
     */
    public String await(CallbackContext callbackContext) throws Exception {
        for (int i = 0; i < 1000; i++) {
            String reply = callbackContext.nextReply(20);
            if (reply != null) {
                return reply;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    /**
     * Sets the phone up: it supports Bluetooth LE, and its adapter is on or off.
     */
    public void phone(boolean bluetoothOn) {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
    }

    /**
     * Points the SDK's baseUrl setting at the cloud stand-in, opening the SDK's storage first.
     */
    public void useCloud(CloudStandIn cloud) {
        SJAppState.Companion.getShared().initialize(activity);
        SJAppState.Companion.getShared().setBaseUrl(cloud.baseUrl());
    }
}
