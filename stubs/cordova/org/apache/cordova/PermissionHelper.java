// Stand-in for Cordova's PermissionHelper, from the host app that loads this plug-in: only what
// SJKeyless uses.
package org.apache.cordova;

public class PermissionHelper {
    public static void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        plugin.cordova.requestPermissions(plugin, requestCode, permissions);
    }
}
