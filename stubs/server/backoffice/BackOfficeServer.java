// Stand-in for the back-office server, which is not here: the four HTTP endpoints the app posts to
// (server_path) and the WebSocket hub (api_wsocket_path), both on loopback. Every answer is
// computed from the devices, staff and items in backoffice.json beside this file and from the
// request; sales are kept in memory.
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BackOfficeServer extends WebSocketServer {
    public static final int HTTP_PORT = 8089;
    public static final int WS_PORT = 8090;

    private final File dataDir;
    private final JSONObject data;
    private final HttpServer http;
    private final Set<WebSocket> devices = ConcurrentHashMap.newKeySet();

    public BackOfficeServer(File dataFile) throws IOException, JSONException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), WS_PORT));
        setReuseAddr(true);
        dataDir = dataFile.getParentFile();
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
        http.createContext("/api/", this::handleApi);
        http.createContext("/images/", this::handleImage);
    }

    public static void main(String[] args) throws IOException, JSONException {
        new BackOfficeServer(new File(args.length > 0 ? args[0] : "stubs/server/backoffice.json")).start();
    }

    @Override
    public void start() {
        http.start();
        super.start();
    }

    public void shutdown() throws InterruptedException {
        http.stop(0);
        stop();
    }

    public int connectedDevices() {
        return devices.size();
    }

    public synchronized int targetSalesDone(String itemId) throws JSONException {
        return find("items", "ID", itemId).getInt("TARGETSALESDONE");
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray entries = data.getJSONArray(list);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString(key).equals(value)) {
                return entries.getJSONObject(i);
            }
        }
        return null;
    }

    /** The device whose ID and key the request's AUTH carries, or null. */
    private JSONObject device(JSONObject auth) throws JSONException {
        JSONObject device = auth == null ? null : find("devices", "ID", auth.optString("USER"));
        return device != null && device.getString("KEY").equals(auth.optString("PASSWD")) ? device : null;
    }

    private static JSONObject answer(String status, String auth, String errCode) throws JSONException {
        JSONObject response = new JSONObject().put("STATUS", status).put("AUTH", auth);
        if (errCode != null) {
            response.put("ERR_CODE", errCode);
        }
        return new JSONObject().put("RESPONSE", response);
    }

    private synchronized void handleApi(HttpExchange exchange) throws IOException {
        JSONObject result = null;
        int status = 404;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject device = device(request.optJSONObject("AUTH"));
            if (device == null) {
                result = answer("ERROR", "FAILED", "AUTH_ERROR");
            } else {
                result = handle(exchange.getRequestURI().getPath(), device, request);
            }
        } catch (JSONException e) {
            status = 400;
        }
        if (result == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        send(exchange, "application/json; charset=UTF-8", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject handle(String path, JSONObject device, JSONObject request) throws JSONException {
        switch (path) {
            case "/api/loadSales":
                JSONArray sales = new JSONArray();
                JSONArray items = data.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String image = item.getString("IMAGE");
                    sales.put(new JSONObject().put("ID", item.getString("ID")).put("NAME", item.getString("NAME"))
                            .put("IMAGEPATH", image.isEmpty() ? "" : "http://127.0.0.1:" + HTTP_PORT + "/images/" + image)
                            .put("DAYTARGET", item.getInt("DAYTARGET")).put("TARGETSALESDONE", item.getInt("TARGETSALESDONE")));
                }
                return answer("SUCCESS", "OK", null).put("DATA", new JSONObject().put("AUTH", device.getString("AUTH"))
                        .put("BRAND", device.getString("BRAND")).put("SALES", sales));
            case "/api/searchStaffByDevice":
                String term = request.getString("STAFFSEARCH").toLowerCase();
                JSONArray found = new JSONArray();
                JSONArray staff = data.getJSONArray("staff");
                for (int i = 0; i < staff.length(); i++) {
                    JSONObject person = staff.getJSONObject(i);
                    if ((person.getString("FIRSTNAME") + " " + person.getString("LASTNAME")).toLowerCase().contains(term)) {
                        found.put(new JSONObject().put("ID", person.getString("ID"))
                                .put("FIRSTNAME", person.getString("FIRSTNAME")).put("LASTNAME", person.getString("LASTNAME")));
                    }
                }
                return answer("SUCCESS", "OK", null).put("DATA", new JSONObject().put("STAFFS", found));
            case "/api/loginStaff":
                JSONObject login = request.getJSONObject("LOGIN");
                JSONObject person = find("staff", "ID", login.getString("STAFFID"));
                if (person == null || !person.getString("PASSWORD").equals(login.getString("STAFFPW"))) {
                    return answer("ERROR", "OK", "LOGIN_FAILED");
                }
                return answer("SUCCESS", "OK", null).put("DATA", new JSONObject().put("STAFF", new JSONObject()
                        .put("id", person.getString("ID"))
                        .put("staffname", person.getString("FIRSTNAME") + " " + person.getString("LASTNAME"))));
            case "/api/saveSale":
                JSONObject sale = request.getJSONObject("SALE");
                JSONObject item = find("items", "ID", sale.getString("SALEID"));
                if (item == null || find("staff", "ID", sale.getString("STAFFID")) == null) {
                    return answer("ERROR", "OK", "NOT_FOUND");
                }
                if (sale.getString("SUCCESS").equals("1")) {
                    item.put("TARGETSALESDONE", item.getInt("TARGETSALESDONE") + 1);
                }
                String sync = new JSONObject().put("NOTIFICATION", "SYNC_SALES").toString();
                broadcast(new JSONObject().put("MESSAGE_TYPE", "NOTIFICATION").put("MESSAGE_DATA", sync).toString(), devices);
                return answer("SUCCESS", "OK", null);
            default:
                return null;
        }
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        File image = new File(new File(dataDir, "images"), new File(exchange.getRequestURI().getPath()).getName());
        if (!image.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "image/png", Files.readAllBytes(image.toPath()));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        try {
            JSONObject request = new JSONObject(message);
            synchronized (this) {
                if (request.optString("ACTION").equals("LOGIN_DEVICE") && device(request.optJSONObject("AUTH")) != null) {
                    devices.add(connection);
                }
            }
        } catch (JSONException e) {
            // not a message of the app's
        }
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        devices.remove(connection);
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
    }

    @Override
    public void onError(WebSocket connection, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
