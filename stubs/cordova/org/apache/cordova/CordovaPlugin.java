// Stand-in for Cordova's CordovaPlugin, from the host app that loads this plug-in: only what
// SJKeyless uses. The host sets `cordova` before it calls execute.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaInterface cordova;

    /**
     * Returns false when the action is not known.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /**
     * The host calls this with the user's answer to a request made through PermissionHelper.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }
}
