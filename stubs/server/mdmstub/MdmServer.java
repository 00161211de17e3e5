// Stand-in for the company's device-management server: a plain stand-in, not the real server.
// It speaks the app's protocol on 127.0.0.1 (AES as in AES256Cipher), keeps devices in memory,
// reads users and the policy from the data files beside it, takes uploads and serves downloads.
//   java ... mdmstub.MdmServer [port] [data dir] [upload dir] [download dir]
// Admin requests: GET /admin/approve?id=<device>, /admin/disable?id=<device>, /admin/devices.
package mdmstub;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
    private ServerSocket socket;
    private Thread accept;

    /** One HTTP request: the stand-in reads HTTP/1.1 itself, so a query may hold any character. */
    static class Request {
        String method, path, rawQuery;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body;
        int code = 200;
        final Map<String, String> replyHeaders = new LinkedHashMap<String, String>();
    }

    public MdmServer(File dataDir, File uploadDir, File downloadDir) throws IOException {
        try (InputStream in = new FileInputStream(new File(dataDir, "users.properties"))) { users.load(in); }
        try (InputStream in = new FileInputStream(new File(dataDir, "policy.properties"))) { policy.load(in); }
        this.uploadDir = uploadDir;
        this.downloadDir = downloadDir;
    }

    public MdmServer start(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        final ServerSocket listening = socket;
        accept = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    final Socket client = listening.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** Returns once the port is closed: the socket stays open until the accepting thread leaves accept. */
    public void stop() {
        try {
            socket.close();
            accept.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            Request rq = new Request();
            String[] line = readLine(in).split(" ");
            rq.method = line[0];
            String target = line[1];
            rq.path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            rq.rawQuery = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
            for (String h; !(h = readLine(in)).isEmpty(); )
                rq.headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(rq.headers.get("transfer-encoding"))) {
                for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
                    body.write(readFully(in, n));
                while (!readLine(in).isEmpty()) { }
            } else if (rq.headers.containsKey("content-length")) {
                body.write(readFully(in, Integer.parseInt(rq.headers.get("content-length"))));
            }
            rq.body = body.toByteArray();
            byte[] reply = route(rq);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + rq.code + (rq.code == 200 ? " OK" : " Not Found") + "\r\n");
            for (Map.Entry<String, String> e : rq.replyHeaders.entrySet()) head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            head.append("Content-Length: ").append(reply.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = c.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(reply);
            out.flush();
        } catch (Exception e) {
            System.out.println("[server] " + e);
        }
    }

    private byte[] route(Request rq) throws Exception {
        if (rq.path.startsWith("/mdm/")) return protocol(rq).getBytes(StandardCharsets.UTF_8);
        if (rq.path.startsWith("/upload")) return upload(rq).getBytes(StandardCharsets.UTF_8);
        if (rq.path.startsWith("/download/")) return download(rq);
        if (rq.path.startsWith("/admin/")) return admin(rq).getBytes(StandardCharsets.UTF_8);
        rq.code = 404;
        return new byte[0];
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
    private String protocol(Request http) {
        String mode = http.path.substring("/mdm/".length());
        String body = new String(http.body, StandardCharsets.UTF_8).trim();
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
    private String upload(Request rq) throws IOException {
        Map<String, String> q = query(rq.rawQuery);
        String contentType = rq.headers.get("content-type");
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = rq.body;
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
    private byte[] download(Request rq) throws IOException {
        String path = URLDecoder.decode(rq.path.replace("+", "%2B"), "UTF-8");
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.contains("@userid=")) name = name.substring(0, name.indexOf("@userid="));
        File file = new File(downloadDir, name);
        File[] all = downloadDir.listFiles();
        for (int i = 0; !file.isFile() && all != null && i < all.length; i++) {
            if (all[i].getName().startsWith(name + ".")) file = all[i];
        }
        if (!file.isFile() || name.isEmpty()) {
            rq.code = 404;
            return new byte[0];
        }
        rq.replyHeaders.put("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        return Files.readAllBytes(file.toPath());
    }

    private String admin(Request rq) {
        String action = rq.path.substring("/admin/".length());
        String id = query(rq.rawQuery).get("id");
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

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new IOException("connection closed");
            if (b != '\r') line.write(b);
        }
        return line.toString("UTF-8");
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        for (int got = 0, r; got < n; got += r)
            if ((r = in.read(data, got, n - got)) < 0) throw new IOException("connection closed");
        return data;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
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
