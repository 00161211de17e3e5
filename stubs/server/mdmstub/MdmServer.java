// Stand-in for the company's device-management server: a plain stand-in, not the real server.
// It speaks the app's protocol on 127.0.0.1 (AES as in AES256Cipher), keeps devices in memory,
// reads users and the policy from the data files beside it, takes uploads and serves downloads.
//   java ... mdmstub.MdmServer [port] [data dir] [upload dir] [download dir]
// Admin requests: GET /admin/approve?id=<device>, /admin/disable?id=<device>, /admin/devices.
package mdmstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MdmServer {
    /** One device: Candidated, Registered, Disabled or Lost, with its push id and user id. */
    public static class Device {
        public String state = "Candidated", pushId = "NA", userId = "";
    }

    public final Map<String, Device> devices = Collections.synchronizedMap(new LinkedHashMap<String, Device>());
    /** Every mode the app posted, as "mode json". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Properties users = new Properties(), policy = new Properties();
    private final File uploadDir, downloadDir;
    private HttpServer http;

    public MdmServer(File dataDir, File uploadDir, File downloadDir) throws IOException {
        try (InputStream in = new FileInputStream(new File(dataDir, "users.properties"))) { users.load(in); }
        try (InputStream in = new FileInputStream(new File(dataDir, "policy.properties"))) { policy.load(in); }
        this.uploadDir = uploadDir;
        this.downloadDir = downloadDir;
    }

    public MdmServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/mdm/", ex -> reply(ex, 200, protocol(ex)));
        http.createContext("/upload", ex -> reply(ex, 200, upload(ex)));
        http.createContext("/download/", this::download);
        http.createContext("/admin/", ex -> reply(ex, 200, admin(ex)));
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public Device approve(String id) { return setState(id, "Registered"); }

    public Device disable(String id) { return setState(id, "Disabled"); }

    private Device setState(String id, String state) {
        Device d = devices.get(id);
        if (d == null) devices.put(id, d = new Device());
        d.state = state;
        return d;
    }

    public String policy(String key) { return policy.getProperty(key); }

    public void setPolicy(String key, String value) { policy.setProperty(key, value); }

    // ---- the app's protocol: data=<AES(json, key)>&key=<key> in, {"Data":AES(reply, key2),"key":key2} out
    private String protocol(HttpExchange ex) throws IOException {
        String mode = ex.getRequestURI().getPath().substring("/mdm/".length());
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        int split = body.lastIndexOf("&key=");
        try {
            JSONObject rq = new JSONObject(aes(Cipher.DECRYPT_MODE, body.substring("data=".length(), split), body.substring(split + 5)));
            requests.add(mode + " " + rq);
            System.out.println("[server] " + mode + " " + rq);
            String reply = mode.equals("device_register") ? register(rq).toString()
                    : new JSONObject().put("Result", "OK").put("Response", answer(mode, rq)).toString();
            String key2 = newKey();
            return new JSONObject().put("Data", aes(Cipher.ENCRYPT_MODE, reply, key2)).put("key", key2).toString();
        } catch (Exception e) {
            return "{\"Result\":\"ERROR\"}";
        }
    }

    private JSONObject register(JSONObject rq) throws Exception {
        String id = rq.optString("DvcId"), uid = rq.optString("Uid");
        String status;
        if (uid.isEmpty() || !rq.optString("Pwd").equals(users.getProperty(uid))) status = "Invalid";
        else if (devices.containsKey(id)) status = "Duplication";
        else if (id.isEmpty()) status = "Error";
        else {
            Device d = new Device();
            d.userId = uid;
            devices.put(id, d);
            status = "Candidated";
        }
        return new JSONObject().put("Status", status);
    }

    private String answer(String mode, JSONObject rq) throws Exception {
        Device d = devices.get(rq.optString("DvcId"));
        switch (mode) {
            case "regcheck":
                return new JSONObject().put("Registered", d != null && !d.state.equals("Candidated"))
                        .put("Cnadidated", d != null && d.state.equals("Candidated"))
                        .put("PushID", d == null ? "NA" : d.pushId).toString();
            case "policy":
                JSONObject pol = new JSONObject();
                for (String key : policy.stringPropertyNames()) pol.put(key, policy.getProperty(key));
                pol.put("Status", d == null ? "Unregistered" : d.state);
                pol.put("AppVer", new JSONObject().put(policy.getProperty("AppVerKey"), policy.getProperty("AppVersion")).toString());
                pol.put("PushID", d == null ? "NA" : d.pushId);
                pol.put("Uid", d == null ? "" : d.userId);
                return pol.toString();
            case "plfcheck":
                return Arrays.asList(policy.getProperty("Platforms").split(",")).contains(rq.optString("OSName")) ? "1" : "0";
            case "pushid":
                if (d != null) d.pushId = rq.optString("BcRegId");
                return "OK";
            default:
                return "OK";
        }
    }

    // ---- uploads: multipart part "uploadedfile", stored per session; chunks joined on ChunkFinal=true
    private String upload(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = readAll(ex.getRequestBody());
        int headStart = indexOf(body, boundary, 0) + boundary.length;
        int dataStart = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart) + 4;
        int dataEnd = indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), dataStart);
        String head = new String(body, headStart, dataStart - headStart, StandardCharsets.ISO_8859_1);
        int nameAt = head.indexOf("filename=\"") + 10;
        String name = new File(URLDecoder.decode(head.substring(nameAt, head.indexOf('"', nameAt)), "UTF-8")).getName();
        File dir = new File(uploadDir, new File(q.getOrDefault("SessionID", "none")).getName());
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(body, dataStart, dataEnd - dataStart);
        }
        requests.add("upload " + name);
        System.out.println("[server] upload " + dir.getName() + "/" + name);
        int chunkAt = name.lastIndexOf(".chunk");
        if ("true".equals(q.get("ChunkFinal")) && chunkAt > 0) {
            String base = name.substring(0, chunkAt);
            String whole = base.substring(0, base.lastIndexOf('_')) + "." + base.substring(base.lastIndexOf('_') + 1);
            try (OutputStream out = new FileOutputStream(new File(dir, whole))) {
                for (int i = 1; new File(dir, base + ".chunk" + i).exists(); i++) {
                    File chunk = new File(dir, base + ".chunk" + i);
                    out.write(Files.readAllBytes(chunk.toPath()));
                    chunk.delete();
                }
            }
        }
        return "OK";
    }

    // ---- downloads: the last path segment (without "@userid=...") names a file in the download
    // folder; a name without extension finds the one file with that base name.
    private void download(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.contains("@userid=")) name = name.substring(0, name.indexOf("@userid="));
        File file = new File(downloadDir, name);
        File[] all = downloadDir.listFiles();
        for (int i = 0; !file.isFile() && all != null && i < all.length; i++) {
            if (all[i].getName().startsWith(name + ".")) file = all[i];
        }
        if (!file.isFile() || name.isEmpty()) {
            reply(ex, 404, "Not found");
            return;
        }
        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        byte[] data = Files.readAllBytes(file.toPath());
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    private String admin(HttpExchange ex) {
        String action = ex.getRequestURI().getPath().substring("/admin/".length());
        String id = query(ex.getRequestURI().getRawQuery()).get("id");
        if (action.equals("approve") && id != null) approve(id);
        else if (action.equals("disable") && id != null) disable(id);
        StringBuilder sb = new StringBuilder();
        synchronized (devices) {
            for (Map.Entry<String, Device> e : devices.entrySet())
                sb.append(e.getKey()).append(' ').append(e.getValue().state).append(' ').append(e.getValue().userId).append('\n');
        }
        return sb.toString();
    }

    // ---- helpers
    static String aes(int mode, String text, String key) throws Exception {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k, 0, 16));
        if (mode == Cipher.ENCRYPT_MODE)
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static String newKey() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        File up = new File(args.length > 2 ? args[2] : "target/stub-uploads");
        File down = new File(args.length > 3 ? args[3] : "target/stub-downloads");
        up.mkdirs();
        down.mkdirs();
        new MdmServer(data, up, down).start(port);
        System.out.println("[server] listening on 127.0.0.1:" + port + ", uploads in " + up + ", downloads from " + down);
        Thread.currentThread().join();
    }
}
