// Stand-in for Cordova's CordovaInterface, which the host app that loads this plug-in implements:
// only what SJKeyless uses.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();

    /**
     * Asks the user; the answer comes back through plugin.onRequestPermissionsResult.
     */
    void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions);
}
