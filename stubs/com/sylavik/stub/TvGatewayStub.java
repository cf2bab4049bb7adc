/*
 * Stand-in for the hotel's TV gateway (a server of the hotel network, not part of the app): a small
 * loopback HTTP server with the two requests MainActivity makes to it.
 *   GET /meto/template/managedevice.php?action=autoupdatedevip&roomno=<room>  (the gateway's web port, 80 on
 *       site) -> {"result":0,"pin":"<pin>"} for a room given a pin (setPin / main args), else
 *       {"result":1,"msg":"room not found"} (no pin: the app shows "----").
 *   GET /auth_clean?name=<room>  (the command port, 2021 on site) -> stamp:"<epoch seconds>"; the room is
 *       recorded (cleaned()).
 * Both ports answer both paths. Binds 127.0.0.1 only.
 * Run: java -cp <classes> com.sylavik.stub.TvGatewayStub [webPort] [cmdPort] [room=pin ...]
 */
package com.sylavik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TvGatewayStub {
    private final HttpServer web;
    private final HttpServer cmd;
    private final Map<String, String> pins = new ConcurrentHashMap<String, String>();
    private final List<String> cleaned = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public TvGatewayStub(int webPort, int cmdPort) throws IOException {
        web = bind(webPort);
        cmd = bind(cmdPort);
    }

    private HttpServer bind(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.createContext("/", this::handle);
        return s;
    }

    public void start() {
        web.start();
        cmd.start();
    }

    public void stop() {
        web.stop(0);
        cmd.stop(0);
    }

    /** The web port (managedevice.php). */
    public int getPort() {
        return web.getAddress().getPort();
    }

    /** The command port (auth_clean). */
    public int getCmdPort() {
        return cmd.getAddress().getPort();
    }

    public void setPin(String room, String pin) {
        pins.put(room, pin);
    }

    /** Rooms named by auth_clean requests, oldest first. */
    public List<String> cleaned() {
        synchronized (cleaned) {
            return new ArrayList<String>(cleaned);
        }
    }

    /** Every request as "METHOD /path?rawquery", oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            Map<String, String> q = CloudServerStub.params(query);
            if (path.equals("/meto/template/managedevice.php") && "autoupdatedevip".equals(q.get("action"))) {
                String pin = q.get("roomno") == null ? null : pins.get(q.get("roomno"));
                CloudServerStub.send(ex, 200, "application/json", pin == null
                        ? "{\"result\":1,\"msg\":\"room not found\"}"
                        : "{\"result\":0,\"pin\":\"" + pin + "\"}");
            } else if (path.equals("/auth_clean") && q.get("name") != null) {
                cleaned.add(q.get("name"));
                CloudServerStub.send(ex, 200, "text/plain", "stamp:\"" + System.currentTimeMillis() / 1000 + "\"");
            } else {
                CloudServerStub.send(ex, 404, "text/plain", "Not Found");
            }
        } finally {
            ex.close();
        }
    }

    public static void main(String[] args) throws IOException {
        TvGatewayStub stub = new TvGatewayStub(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                args.length > 1 ? Integer.parseInt(args[1]) : 2021);
        for (int i = 2; i < args.length; ++i)
            stub.setPin(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        stub.start();
        System.out.println("TV gateway stand-in on 127.0.0.1: web " + stub.getPort() + ", commands " + stub.getCmdPort());
    }
}
