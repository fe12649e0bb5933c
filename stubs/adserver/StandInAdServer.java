/*
 * Stand-in for the ad server, which cannot be had here (see README). It is not the real service:
 * a small HTTP server on 127.0.0.1:80 answering what the SDK asks, from a small catalog, with
 * balances kept in memory per app_code + udid. Started by the tests, or by hand:
 * java stubs/adserver/StandInAdServer.java
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StandInAdServer {
    /** The app secret that decodes the SDK's encrypted requests: a setting, the README example's by default. */
    static final String SECRET = System.getProperty("adserver.secret", "demo-secret-2026");

    /** One line per request: the path and the decoded parameters. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    // Offers: ad_id, app_name, package_name, track_id, point, install points, first active points, tips_text, apk
    static final Object[][] OFFERS = {
        {101, "Ledger", "com.example.ledger", "t101", 50, 20, 30, "Open Ledger and use it for three minutes", "ledger"},
        {102, "Weather", "com.example.weather", "t102", 40, 15, 25, "Open Weather and check today's forecast", "weather"},
    };
    // Banner and pop-up ads: ad_id, track_id, app_name, package_name, picture, target_url, click_event, picture colour
    static final Object[][] BANNERS = {
        {201, "b201", "Puzzle", "com.example.puzzle", "banner201", "http://www.adnet.example/files/puzzle.apk", 2, 0x1565c0},
        {202, "b202", "News", "com.example.news", "banner202", "http://exp.adsdk.example/page/news", 1, 0xef6c00},
    };
    static final Object[][] POPUPS = {
        {301, "p301", "Racing", "com.example.racing", "pop301", "http://www.adnet.example/files/racing.apk", 2, 0x2e7d32},
        {302, "p302", "Shop", "com.example.shop", "pop302", "http://exp.adsdk.example/page/shop", 1, 0xad1457},
    };

    static final Map<String, Integer> balances = new HashMap<>();
    static final Set<String> given = new HashSet<>();
    static final Map<String, Integer> bannerTurns = new HashMap<>();
    static HttpServer server;

    public static void main(String[] args) throws IOException {
        start();
    }

    /** Starts the server unless something already answers on 127.0.0.1:80. */
    public static synchronized void start() throws IOException {
        try (Socket probe = new Socket("127.0.0.1", 80)) {
            return;
        } catch (IOException notRunning) {
            // start it below
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", StandInAdServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Stops the server this class started, so that requests get no answer. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/api/sdk")) {
            path = path.substring("/api/sdk".length());
        }
        if (path.startsWith("/files/")) {
            serveFile(ex, path.substring("/files/".length()));
            return;
        }
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query == null ? "" : query);
        if (params.containsKey("data")) {
            String plain = authcodeDecode(params.get("data"), SECRET);
            String imei = ex.getRequestHeaders().getFirst("imei");
            if (plain == null && imei != null) {
                plain = authcodeDecode(params.get("data"), imei);
            }
            if (plain == null) {
                log(path + " rejected: data fails the cipher check");
                send(ex, 403, "{\"state\":\"error\"}", "application/json");
                return;
            }
            params = parse(plain);
        }
        log(path + " " + params);
        String body = answer(path, params);
        if (body == null) {
            send(ex, 404, "{\"state\":\"error\"}", "application/json");
        } else {
            send(ex, 200, body, path.equals("/wallboard") ? "text/html" : "application/json");
        }
    }

    static synchronized String answer(String path, Map<String, String> p) {
        String who = p.get("app_code") + "/" + p.get("udid");
        int balance = balances.getOrDefault(who, 0);
        switch (path) {
            case "/wallboard":
                return wallPage();
            case "/wallboard/point/get":
                return point("success", balance);
            case "/wallboard/point/award":
                balances.put(who, balance + Integer.parseInt(p.get("point")));
                return point("success", balances.get(who));
            case "/wallboard/point/spend": {
                int spend = Integer.parseInt(p.get("point"));
                if (spend > balance) {
                    return point("error", balance);
                }
                balances.put(who, balance - spend);
                return point("success", balances.get(who));
            }
            case "/wallboard/stat/installed":
            case "/wallboard/stat/actived": {
                boolean install = path.endsWith("installed");
                Object[] offer = find(OFFERS, 0, p.get("ad_id"));
                boolean give = offer != null && given.add(who + path + p.get("ad_id"));
                if (give) {
                    balances.put(who, balance + (Integer) offer[install ? 5 : 6]);
                }
                return "{\"state\":\"success\",\"data\":{\"return_point\":\"" + give + "\",\""
                        + (install ? "point" : "balance_point") + "\":" + balances.getOrDefault(who, 0) + "}}";
            }
            case "/ad/get": {
                int turn = bannerTurns.merge(who, 1, Integer::sum) - 1;
                List<String> ads = new ArrayList<>();
                for (int i = 0; i < BANNERS.length; i++) {
                    ads.add(adJson(BANNERS[(turn + i) % BANNERS.length], "apt.sdk.example"));
                }
                return "{\"state\":\"success\",\"data\":" + ads + "}";
            }
            case "/intercut/get": {
                List<String> ads = new ArrayList<>();
                for (Object[] ad : POPUPS) {
                    ads.add(adJson(ad, "cut.sdk.example"));
                }
                return "{\"state\":\"success\",\"data\":" + ads + "}";
            }
            default:
                if (path.equals("/wallboard/stat/downloaded") || path.equals("/connect")
                        || path.startsWith("/stat/") || path.startsWith("/intercut/stat/")) {
                    return "{\"state\":\"success\"}";
                }
                return null;
        }
    }

    static String point(String state, int balance) {
        return "{\"state\":\"" + state + "\",\"data\":{\"point\":" + balance + "}}";
    }

    static Object[] find(Object[][] table, int column, String value) {
        for (Object[] row : table) {
            if (String.valueOf(row[column]).equals(value)) {
                return row;
            }
        }
        return null;
    }

    static String offerJson(Object[] o) {
        return "{\"ad_id\":" + o[0] + ",\"app_name\":\"" + o[1] + "\",\"package_name\":\"" + o[2]
                + "\",\"track_id\":\"" + o[3] + "\",\"point\":" + o[4]
                + ",\"steps_point\":{\"install\":" + o[5] + ",\"active\":[" + o[6] + "]}"
                + ",\"tips_text\":\"" + o[7] + "\",\"download_url\":\"http://www.adnet.example/files/" + o[8] + ".apk\"}";
    }

    static String adJson(Object[] a, String host) {
        return "{\"ad_id\":" + a[0] + ",\"track_id\":\"" + a[1] + "\",\"app_name\":\"" + a[2]
                + "\",\"package_name\":\"" + a[3] + "\",\"picture_url\":\"http://" + host + "/files/" + a[4]
                + ".png\",\"target_url\":\"" + a[5] + "\",\"click_event\":" + a[6] + ",\"layout_format\":1}";
    }

    static String wallPage() {
        List<String> offers = new ArrayList<>();
        for (Object[] o : OFFERS) {
            offers.add(offerJson(o));
        }
        StringBuilder html = new StringBuilder("<html><body><script>var offers = " + offers + ";</script>\n");
        for (int i = 0; i < OFFERS.length; i++) {
            html.append("<p>").append(OFFERS[i][1]).append(" +").append(OFFERS[i][4])
                .append(" <button onclick=\"wallboard.dispatch('download', JSON.stringify(offers[")
                .append(i).append("]))\">Download</button></p>\n");
        }
        return html.append("</body></html>").toString();
    }

    static void serveFile(HttpExchange ex, String name) throws IOException {
        log("/files/" + name);
        if (name.endsWith(".apk")) {
            byte[] apk = new byte[4096];
            for (int i = 0; i < apk.length; i++) {
                apk[i] = (byte) (i * 31 + name.length());
            }
            send(ex, 200, apk, "application/vnd.android.package-archive");
            return;
        }
        String picture = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
        int width = picture.startsWith("banner") ? 320 : 300;
        int height = picture.startsWith("banner") ? 50 : 400;
        Object[] ad = find(picture.startsWith("banner") ? BANNERS : POPUPS, 4, picture);
        if (ad == null) {
            send(ex, 404, "not found", "text/plain");
            return;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color((Integer) ad[7]));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, png.toByteArray(), "image/png");
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The authcode cipher's decoding; null when the data fails its check. */
    static String authcodeDecode(String data, String key) {
        try {
            String md5Key = md5(key);
            String keya = md5(md5Key.substring(0, 16));
            String keyb = md5(md5Key.substring(16, 32));
            String cryptkey = keya + md5(keya + data.substring(0, 4));
            byte[] input = Base64.getDecoder().decode(data.substring(4));
            int[] box = new int[256];
            for (int i = 0; i < 256; i++) {
                box[i] = i;
            }
            for (int i = 0, j = 0; i < 256; i++) {
                j = (j + box[i] + cryptkey.charAt(i % cryptkey.length())) % 256;
                int tmp = box[i]; box[i] = box[j]; box[j] = tmp;
            }
            byte[] out = new byte[input.length];
            for (int i = 0, a = 0, j = 0; i < input.length; i++) {
                a = (a + 1) % 256;
                j = (j + box[a]) % 256;
                int tmp = box[a]; box[a] = box[j]; box[j] = tmp;
                out[i] = (byte) (input[i] ^ box[(box[a] + box[j]) % 256]);
            }
            String result = new String(out, StandardCharsets.UTF_8);
            long expiry = Long.parseLong(result.substring(0, 10));
            String plain = result.substring(26);
            boolean fresh = expiry == 0 || expiry > System.currentTimeMillis() / 1000;
            return fresh && result.substring(10, 26).equals(md5(plain + keyb).substring(0, 16)) ? plain : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void log(String line) {
        System.out.println(line);
        requests.add(line);
    }

    static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8), type + "; charset=utf-8");
    }

    static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
