// The start: plays the part of Cordova's host app under Robolectric. It joins a new SJKeyless to an
// activity, starts the cloud stand-in from a vehicles file, puts each vehicle's BLE unit in range,
// sets the phone up, points the SDK's baseUrl setting at the cloud stand-in, then runs the actions
// it is given, printing each reply, each permission request with the user's answer, and the bytes
// each unit received. Run it with the README's command; inputs are -D properties:
//   actions      e.g. initSdk; authrizeSdk ["AB123CD","key-1"]; doorLockBle; exit
//   vehicles     a vehicles data file (default stubs/car/vehicles.json)
//   permissions  allow or deny, the user's answer to a permission request (default allow)

import car.BleUnitStandIn;
import car.CloudStandIn;

import cordova.plugin.sjkeyless.CordovaHost;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.solritia.sjkeylesssdk.lib.utils.SjConvert;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SJKeylessExample {

    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        host.allow = !System.getProperty("permissions", "allow").equals("deny");
        try (CloudStandIn cloud = new CloudStandIn(Paths.get(System.getProperty("vehicles", "stubs/car/vehicles.json")))) {
            List<BleUnitStandIn> units = new ArrayList<>();
            for (int i = 0; i < cloud.vehicles.length(); i++) {
                BleUnitStandIn unit = new BleUnitStandIn(cloud.vehicles.getJSONObject(i));
                unit.advertise();
                units.add(unit);
            }
            host.phone(true);
            host.useCloud(cloud);

            for (String line : System.getProperty("actions", "").split(";")) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                int space = line.indexOf(' ');
                String action = space < 0 ? line : line.substring(0, space);
                JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
                System.out.println("> " + line);
                int asked = host.requests.size();
                String reply = host.run(action, args);
                for (String request : host.requests.subList(asked, host.requests.size())) {
                    System.out.println("  permission request: " + request);
                }
                System.out.println("  reply: " + (reply == null ? "none within 20 s" : reply));
                for (BleUnitStandIn unit : units) {
                    for (byte[] bytes = unit.received.poll(50, TimeUnit.MILLISECONDS); bytes != null; bytes = unit.received.poll()) {
                        System.out.println("  unit " + unit.device.getName() + " received: " + SjConvert.INSTANCE.toHex(bytes));
                    }
                }
            }
        }
    }
}
