// Stand-in for the vendor's cloud: a small working replacement of the two endpoints the SDK posts
// to, served over HTTP on 127.0.0.1 and a free port from a vehicles data file
// ({"keys": [...], "vehicles": [<session>, ...]}, each session as SJVehicleSession.fromJson reads it).
package car;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStandIn implements AutoCloseable {
    /** The sessions of the data file, in its order. */
    public final JSONArray vehicles;
    private final JSONArray keys;
    private final HttpServer server;

    public CloudStandIn(Path vehiclesFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(Files.readString(vehiclesFile));
        keys = data.getJSONArray("keys");
        vehicles = data.getJSONArray("vehicles");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Repeated slashes are folded, as common servers do. The raw URI is read because
            // "//api/..." would otherwise parse as a host named "api".
            String path = exchange.getRequestURI().toString().replaceAll("/+", "/");
            if (!keyListed(exchange.getRequestHeaders().getFirst("sj-api-key"))) {
                reply(exchange, 401, "{\"message\":\"unknown key\"}");
                return;
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getJSONObject("data");
            String identifier = request.getString("identify_value");
            if (path.equals("/api/v2/fleet/keyless_sdk_session")) {
                JSONObject session = find("vehiclePlate", identifier);
                if (session == null) {
                    reply(exchange, 404, "{\"message\":\"unknown plate\"}");
                } else {
                    reply(exchange, 200, new JSONObject().put("data", session).toString());
                }
            } else if (path.equals("/api/v2/fleet/device_command")) {
                reply(exchange, 200, deviceCommand(find("vehicleId", identifier),
                        request.getString("command_code")).toString());
            } else {
                reply(exchange, 404, "{\"message\":\"no such endpoint\"}");
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{\"message\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    private JSONObject deviceCommand(JSONObject session, String code) throws JSONException {
        if (session == null) {
            return new JSONObject().put("code", 2).put("message", "unknown vehicle");
        }
        JSONArray commands = session.getJSONArray("commands");
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            if (command.optString("channel").equals("server") && command.optString("code").equals(code)) {
                return new JSONObject().put("code", 0);
            }
        }
        return new JSONObject().put("code", 1).put("message", "vehicle has no command " + code);
    }

    private boolean keyListed(String key) throws JSONException {
        for (int i = 0; i < keys.length(); i++) {
            if (keys.getString(i).equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** The session whose vehicleData field equals the value, or null. */
    private JSONObject find(String field, String value) throws JSONException {
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject session = vehicles.getJSONObject(i);
            if (session.getJSONObject("vehicleData").getString(field).equals(value)) {
                return session;
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
