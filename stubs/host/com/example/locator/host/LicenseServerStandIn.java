// Stand-in for the licence server: a small HTTP server on loopback that reads the MAC posted as
// {"mac": ...} and always refuses it. Whatever it is asked, it answers that this MAC has no
// licence: {"device_license": false, "device_license_expiry_date": today}. No call, setting or date
// makes it grant one.
package com.example.locator.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseServerStandIn {
    /** The setting that LicenseCheckTask reads its activation address from. */
    public static final String ADDRESS_SETTING = "locator.activation.url";
    private final HttpServer server;
    private final List<String> macs = Collections.synchronizedList(new ArrayList<>());

    /** Starts the server on a free loopback port and points the setting at it. */
    public LicenseServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            int status = 200;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                macs.add(new JSONObject(body).getString("mac"));
                answer = new JSONObject().put("device_license", false)
                        .put("device_license_expiry_date", LocalDate.now().toString()).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                status = 400;
                answer = "{\"error\":\"no mac\"}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
        });
        server.start();
        System.setProperty(ADDRESS_SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** The MACs it was asked about, oldest first. */
    public List<String> macs() { return new ArrayList<>(macs); }

    public void stop() { server.stop(0); }
}
