/*
 * Runs the plug-in's lifecycle actions on a fresh install with no cloud or Bluetooth set up, and
 * checks that execute refuses an unknown action.
 */
package cordova.plugin.sjkeyless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.solritia.sjkeylesssdk.SJKeylessSdkApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SJKeylessTest {
    private final CordovaHost host = new CordovaHost();

    @After
    public void exit() throws Exception {
        host.run("exit");
    }

    @Test
    public void initSdkAndExitOnAFreshInstall() throws Exception {
        assertEquals("success: initSdk success", host.run("initSdk"));
        // exit also clears the session, so sessionInfo is null afterwards.
        assertEquals("success: success", host.run("exit"));
        assertNull(SJKeylessSdkApi.INSTANCE.sessionInfo());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // CordovaHost gives this text when execute returns false, without waiting for a reply.
        assertEquals("unknown action", host.run("openSunroof"));
    }
}
