// A stand-in for the station system and the device vendor's server, written for this project.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the two servers the app calls that can't be had here: the station system (包裹自提,
 * bind / out / queryMulti / upload, at bgzt.server) and the device vendor's server (licence check and
 * backup, which always refuse, and the version check, at license.server). One JDK HTTP server on
 * 127.0.0.1 serves both from a JSON data file of stations, parcels and the newest version.
 */
public class StubServers {

    private static final Gson GSON = new Gson();

    private final String dataFile;
    private final HttpServer server;
    private Data data;
    private final Map<String, String> bound = new HashMap<>(); // 设备号 -> 自提点编码
    private final Map<String, byte[]> uploads = new HashMap<>(); // 邮件号 -> 上传的图片

    static class Data {
        JsonObject version; // 原样返回给版本检查
        List<String> stations;
        List<Parcel> parcels;
    }

    static class Parcel {
        String station, mailNo, goodsNum, phone, identifyCode;
        transient boolean out;
    }

    private StubServers(String dataFile) throws IOException {
        this.dataFile = dataFile;
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // a thread an exchange, as a real server has
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** 启动并把 bgzt.server 和 license.server 指向本服务 */
    public static StubServers start(String dataFile) throws IOException {
        StubServers s = new StubServers(dataFile);
        System.setProperty("bgzt.server", s.address());
        System.setProperty("license.server", s.address());
        return s;
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** 重新读数据：包裹全部在库，没有绑定的设备，清空上传 */
    public synchronized void reset() throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(r, Data.class);
        }
        bound.clear();
        uploads.clear();
    }

    public synchronized boolean isOut(String mailNo) {
        for (Parcel p : data.parcels) {
            if (p.mailNo.equals(mailNo) && p.out) return true;
        }
        return false;
    }

    public synchronized byte[] upload(String mailNo) {
        return uploads.get(mailNo);
    }

    // the body is read outside the lock, so a client gone mid-request holds up no other
    private void handle(HttpExchange ex) throws IOException {
        byte[] body = read(ex.getRequestBody());
        Object answer = answer(ex.getRequestURI().getPath(), ex.getRequestURI().getQuery(), body);
        if (answer == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private synchronized Object answer(String path, String query, byte[] body) {
        Map<?, ?> req = path.startsWith("/Api/") || path.equals("/upload") ? null
                : GSON.fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
        switch (path) {
            case "/bind": return bind(req);
            case "/out": return out(req);
            case "/queryMulti": return queryMulti(req);
            case "/upload":
                uploads.put(query.substring(query.indexOf("mailNo=") + 7), body);
                return result(true, "U0", "上传成功");
            case "/Api/VerifyAndroidDevice.ashx": return map("pass", false, "acted", false);
            case "/Api/Update_AndroidLicense.ashx": return map("success", false);
            case "/Api/AndroidVersion.ashx": return data.version;
            default: return null;
        }
    }

    private Object bind(Map<?, ?> req) {
        String device = (String) req.get("deviceNo");
        String station = (String) req.get("loginName");
        if (device == null || device.isEmpty()) return result(false, "E1", "设备号为空");
        if (!data.stations.contains(station)) return result(false, "E2", "自提点编码不存在");
        bound.put(device, station);
        return result(true, "B0", "绑定成功");
    }

    private Object out(Map<?, ?> req) {
        String station = (String) req.get("loginName");
        if (station == null || !station.equals(bound.get(req.get("deviceNo")))) {
            return result(false, "E3", "设备未绑定");
        }
        Parcel p = find(station, (String) req.get("mailNo"));
        if (p == null) return result(false, "E4", "邮件未入库");
        if (p.out) return result(false, "E5", "邮件已出库");
        Object code = req.get("identifyCode");
        if (code != null && !code.equals(p.identifyCode)) return result(false, "E6", "身份码错误");
        p.out = true;
        return result(true, "F0", "出库成功");
    }

    private Object queryMulti(Map<?, ?> req) {
        String station = (String) req.get("loginName");
        Parcel p = find(station, (String) req.get("mailNo"));
        List<Object> rows = new ArrayList<>();
        for (Parcel o : data.parcels) {
            if (p != null && o != p && !o.out && o.station.equals(station) && o.phone.equals(p.phone)) {
                rows.add(map("mailNo", o.mailNo, "goodsNum", o.goodsNum));
            }
        }
        Map<String, Object> answer = result(true, "Q0", "查询成功");
        answer.put("rows", rows);
        return answer;
    }

    private Parcel find(String station, String mailNo) {
        for (Parcel p : data.parcels) {
            if (p.station.equals(station) && p.mailNo.equals(mailNo)) return p;
        }
        return null;
    }

    private static Map<String, Object> result(boolean status, String statusCode, String message) {
        return map("status", status, "statusCode", statusCode, "message", message);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }
}
