/*
 * Stand-in for the hotel cloud server (a server of the hotel network, not part of the app): a small
 * loopback HTTP server that answers every request of CloudClient, CloudHttpClient, HassWeather and the
 * PMS guest query, from a data folder (stubs/cloud-data):
 *   GET <sub-root>/api/v1.php?action=login|reg|defaultboot|uiversion|pms|newtplclients|ui|tplupdated
 *       -> {"result":0,"result_msg":"","client":<file>}, the file being <action>/<key>.json with key = uuid
 *       for login and org for the others; no file -> result 1. A sub-root (e.g. /meto, used with the
 *       all-zero uuid) reads <sub-root>/<action>/<key>.json first, then the top-level file.
 *       reg checks org and check against reg/<org>.json and makes a uuid from org and dev, fills {UUID}
 *       and {ROOM} and keeps the client for later logins. tplupdated answers {"result":0}.
 *   GET /cloudos/tools/weather.php?uuid=   -> weather/<uuid>.json (404 when missing)
 *   GET /pms/guest.php?room=               -> guests/<room>.json, {} when the room has no guest
 *   POST /cloud/openapiv1/tvclientReplyUpload -> bodies recorded (uploads()), {"result":0}
 *   GET|HEAD /media/<name>                 -> media/<name>, with Last-Modified and If-Modified-Since (304)
 *   GET /                                  -> 200 (with the Date header)
 * In served JSON, {HOST} becomes 127.0.0.1:<port> and {MD5:<name>} the md5 of media/<name>.
 * Binds 127.0.0.1 only. Run: java -cp <classes> com.sylavik.stub.CloudServerStub [port] [dataDir]
 */
package com.sylavik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServerStub {
    public static final String API = "/api/v1.php";
    private static final Pattern MD5 = Pattern.compile("\\{MD5:([\\w.-]+)\\}");
    private static final Pattern CHECK = Pattern.compile("\"check\"\\s*:\\s*\"([^\"]*)\"");

    private final File data;
    private final HttpServer server;
    private final ExecutorService pool;
    private final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> registered = new ConcurrentHashMap<String, String>();

    public CloudServerStub(int port, File dataDir) throws IOException {
        data = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value to give the app as its {@code server} param. */
    public String getServer() {
        return "127.0.0.1:" + getPort();
    }

    /** Bodies POSTed to tvclientReplyUpload, oldest first. */
    public List<String> uploads() {
        synchronized (uploads) {
            return new ArrayList<String>(uploads);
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
            Map<String, String> q = params(query);
            if (path.endsWith(API) && path.matches("(/[\\w-]+)*" + API)) {
                api(ex, path.substring(0, path.length() - API.length()), q);
            } else if (path.equals("/cloudos/tools/weather.php")) {
                String w = dataFile("", "weather", q.get("uuid"));
                send(ex, w == null ? 404 : 200, "application/json", w == null ? "" : w);
            } else if (path.equals("/pms/guest.php")) {
                String g = dataFile("", "guests", q.get("room"));
                send(ex, 200, "application/json", g == null ? "{}" : g);
            } else if (path.equals("/cloud/openapiv1/tvclientReplyUpload") && ex.getRequestMethod().equals("POST")) {
                uploads.add(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                send(ex, 200, "application/json", "{\"result\":0,\"result_msg\":\"\"}");
            } else if (path.startsWith("/media/")) {
                media(ex, path.substring("/media/".length()));
            } else if (path.equals("/")) {
                send(ex, 200, "text/plain", "hotel cloud stand-in");
            } else {
                send(ex, 404, "text/plain", "Not Found");
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String subRoot, Map<String, String> q) throws IOException {
        String action = String.valueOf(q.get("action"));
        String client = null;
        switch (action) {
            case "login":
                client = registered.get(String.valueOf(q.get("uuid")));
                if (client == null)
                    client = dataFile(subRoot, action, q.get("uuid"));
                break;
            case "reg":
                String tpl = dataFile(subRoot, action, q.get("org"));
                Matcher m = tpl == null ? null : CHECK.matcher(tpl);
                if (m != null && m.find() && m.group(1).equals(q.get("check"))) {
                    String uuid = UUID.nameUUIDFromBytes((q.get("org") + "/" + q.get("dev")).getBytes(StandardCharsets.UTF_8)).toString();
                    client = tpl.replace("{UUID}", uuid).replace("{ROOM}", String.valueOf(q.get("room")));
                    registered.put(uuid, client);
                }
                break;
            case "defaultboot":
            case "uiversion":
            case "pms":
            case "newtplclients":
            case "ui":
                client = dataFile(subRoot, action, q.get("org"));
                break;
            case "tplupdated":
                send(ex, 200, "application/json", "{\"result\":0,\"result_msg\":\"\"}");
                return;
        }
        if (client == null)
            send(ex, 200, "application/json", "{\"result\":1,\"result_msg\":\"no data for " + action + "\"}");
        else
            send(ex, 200, "application/json", "{\"result\":0,\"result_msg\":\"\",\"client\":" + client + "}");
    }

    /** <subRoot>/<action>/<key>.json, else <action>/<key>.json, with {HOST} and {MD5:..} filled in. */
    private String dataFile(String subRoot, String action, String key) throws IOException {
        if (key == null || !key.matches("[\\w.-]+"))
            return null;
        String s = read(new File(data, subRoot + "/" + action + "/" + key + ".json"));
        if (s == null && subRoot.length() > 0)
            s = read(new File(data, action + "/" + key + ".json"));
        return s;
    }

    private String read(File f) throws IOException {
        if (!f.isFile())
            return null;
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim().replace("{HOST}", getServer());
        Matcher m = MD5.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, md5(new File(data, "media/" + m.group(1))));
        m.appendTail(sb);
        return sb.toString();
    }

    private void media(HttpExchange ex, String name) throws IOException {
        File f = new File(data, "media/" + name);
        if (!name.matches("[\\w.-]+") || !f.isFile()) {
            send(ex, 404, "text/plain", "Not Found");
            return;
        }
        long modified = f.lastModified() / 1000 * 1000;
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                if (ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
                    ex.sendResponseHeaders(304, -1);
                    return;
                }
            } catch (RuntimeException ignored) {
                // an unreadable date gets the whole file
            }
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = ext.equals("png") ? "image/png" : ext.equals("jpg") ? "image/jpeg"
                : ext.equals("mp4") ? "video/mp4" : "text/plain";
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static String md5(File f) throws IOException {
        if (!f.isFile())
            return "";
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static Map<String, String> params(String rawQuery) {
        Map<String, String> map = new HashMap<String, String>();
        if (rawQuery == null)
            return map;
        for (String kv : rawQuery.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            map.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/cloud-data");
        CloudServerStub stub = new CloudServerStub(port, dir);
        stub.start();
        System.out.println("Hotel cloud stand-in on http://" + stub.getServer() + "/ serving " + dir.getAbsolutePath());
    }
}
