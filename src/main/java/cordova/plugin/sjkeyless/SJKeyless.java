package cordova.plugin.sjkeyless;

import android.content.pm.PackageManager;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.solritia.sjkeylesssdk.SJKeylessSdkApi;
import net.solritia.sjkeylesssdk.api.SJApiCommand;
import net.solritia.sjkeylesssdk.api.SJCommandChannel;
import net.solritia.sjkeylesssdk.api.SJCommandType;
import net.solritia.sjkeylesssdk.api.SJError;
import net.solritia.sjkeylesssdk.api.SJResult;
import net.solritia.sjkeylesssdk.api.SJSessionInfo;
import net.solritia.sjkeylesssdk.lib.utils.SJBluetoothPermissions;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class SJKeyless extends CordovaPlugin {
    /**
     * Passed with the permission request. onRequestPermissionsResult does not check it.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * The callback of the initSdk call that asked for permissions; onRequestPermissionsResult
     * replies through it.
     */
    private CallbackContext initCallbackContext;

    /**
     * Every matched action returns true, and its reply comes later through callbackContext.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        if (action.equals("initSdk")) {
            SJKeylessSdkApi.INSTANCE.init(this.cordova.getActivity());
            // init must run first, because the permission check reads the context it sets up.
            // Permissions are checked directly rather than through bleStatus, which reports a
            // missing session first. When they are missing, with or without a stored session, the
            // reply comes from onRequestPermissionsResult once the user has answered.
            if (!SJBluetoothPermissions.Companion.getInstance().isGranted()) {
                initCallbackContext = callbackContext;
                PermissionHelper.requestPermissions(this, REQUEST_PERMISSIONS, SJKeylessSdkApi.INSTANCE.permissionsNeeded());
            } else {
                callbackContext.success("initSdk success");
            }
            return true;
        }
        if (action.equals("authrizeSdk")) {
            // Arguments are carId (the vehicle's plate) at index 0 and authCode (the partner key)
            // at index 1, the order authorize takes them in. getString throws JSONException when an
            // argument is missing, and that exception leaves execute.
            String carId = args.getString(0);
            String authCode = args.getString(1);

            SJKeylessSdkApi.INSTANCE.authorize(carId, authCode,
                    new Function1<SJSessionInfo, Unit>() {
                        @Override
                        public Unit invoke(SJSessionInfo session) {
                            Log.i("EXAMPLE", "RECEIVED: " + session);
                            callbackContext.success("success");
                            return null;
                        }
                    },
                    new Function1<Throwable, Unit>() {
                        @Override
                        public Unit invoke(Throwable throwable) {
                            // The error text is the throwable's message, which can be null.
                            callbackContext.error(throwable.getMessage());
                            return null;
                        }
                    });

            return true;
        }
        if (action.equals("doorLockBle")) {
            sendCommand(new SJApiCommand(SJCommandType.DOOR_LOCK, SJCommandChannel.BLE), callbackContext);
            return true;
        }
        if (action.equals("doorUnlockBle")) {
            sendCommand(new SJApiCommand(SJCommandType.DOOR_UNLOCK, SJCommandChannel.BLE), callbackContext);
            return true;
        }
        if (action.equals("engineLockBle")) {
            sendCommand(new SJApiCommand(SJCommandType.ENGINE_LOCK, SJCommandChannel.BLE), callbackContext);
            return true;
        }
        if (action.equals("engineUnlockBle")) {
            sendCommand(new SJApiCommand(SJCommandType.ENGINE_UNLOCK, SJCommandChannel.BLE), callbackContext);
            return true;
        }
        if (action.equals("hornBle")) {
            sendCommand(new SJApiCommand(SJCommandType.HORN_SIGNAL, SJCommandChannel.BLE), callbackContext);
            return true;
        }
        if (action.equals("blinkerBle")) {
            sendCommand(new SJApiCommand(SJCommandType.BLINKER_SIGNAL, SJCommandChannel.BLE), callbackContext);
            return true;
        }

        if (action.equals("doorLockServer")) {
            sendCommand(new SJApiCommand(SJCommandType.DOOR_LOCK, SJCommandChannel.SERVER), callbackContext);
            return true;
        }
        if (action.equals("doorUnlockServer")) {
            sendCommand(new SJApiCommand(SJCommandType.DOOR_UNLOCK, SJCommandChannel.SERVER), callbackContext);
            return true;
        }
        if (action.equals("engineLockServer")) {
            sendCommand(new SJApiCommand(SJCommandType.ENGINE_LOCK, SJCommandChannel.SERVER), callbackContext);
            return true;
        }
        if (action.equals("engineUnlockServer")) {
            sendCommand(new SJApiCommand(SJCommandType.ENGINE_UNLOCK, SJCommandChannel.SERVER), callbackContext);
            return true;
        }
        if (action.equals("hornOnServer")) {
            sendCommand(new SJApiCommand(SJCommandType.HORN_SIGNAL, SJCommandChannel.SERVER), callbackContext);
            return true;
        }
        if (action.equals("blinkerOnServer")) {
            sendCommand(new SJApiCommand(SJCommandType.BLINKER_SIGNAL, SJCommandChannel.SERVER), callbackContext);
            return true;
        }


        if (action.equals("exit")) {
            // Replies success right after clear(), without waiting on any SDK result.
            SJKeylessSdkApi.INSTANCE.clear();
            callbackContext.success("success");
            return true;
        }
        // False tells Cordova that the action is not known.
        return false;
    }

    /**
     * Replies to initSdk: an error at the first permission not granted, else success.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) throws JSONException {
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                initCallbackContext.error(SJError.BlePermissionsNotGranted.getMessage());
                return;
            }
        }
        initCallbackContext.success("initSdk success");
    }

    /**
     * Sends BLE and SERVER commands alike, since the channel travels inside the command. Every
     * SDK result is passed to success(), so the caller must read the outcome from the reply
     * string.
     */
    private void sendCommand(final SJApiCommand command, final CallbackContext callbackContext) {
        SJKeylessSdkApi.INSTANCE.sendCommand(command, new Function1<SJResult, Unit>() {
            @Override
            public Unit invoke(SJResult result) {

                // The reply reads command type value, ":", channel value, "->", then the result
                // text. The same string is logged and sent to the caller.
                String answer = command.getType().getValue()+":"+command.getChannel().getValue()+"->"+result.toString();

                Log.d("SJKeyless", answer);

                callbackContext.success(answer);
                return null;
            }
        });
    }
}
