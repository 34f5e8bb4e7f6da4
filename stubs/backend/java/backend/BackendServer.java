package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the app's backend servers, which can't be had: one small server on this machine
 * answering every host and path the app calls (http on port 80, https on port 443 of 127.0.0.1)
 * with the replies its parsers read, doing the work with state kept in memory: accounts,
 * passengers, contacts, the timetable search (timetable.txt beside it), orders, and a plain
 * billing stand-in. SMS codes are printed on System.out instead of being texted.
 * <p>
 * The app reaches it through a hosts file (stubs/backend/hosts, -Djdk.net.hosts.file) and
 * trusts its certificate through the JVM trust store. System properties: backend.http.port
 * (80), backend.https.port (443), backend.keystore (PKCS12 file; no https without it),
 * backend.keystore.password (changeit), backend.timetable (stubs/backend/timetable.txt).
 * Tests call {@link #start()} themselves; {@link #main(String[])} runs it on its own.
 */
public final class BackendServer {

    static Timetable timetable;
    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    private static String latestVersion = "1.0";
    private static final List<String> feedback = new ArrayList<>();

    private BackendServer() {
    }

    /** A reply body other than JSON. */
    record Reply(String type, byte[] body) {
    }

    /** Starts the servers unless they run already. */
    public static synchronized void start() {
        if (http != null)
            return;
        if (System.getProperty("sun.net.httpserver.nodelay") == null)
            System.setProperty("sun.net.httpserver.nodelay", "true");
        try {
            if (timetable == null)
                timetable = Timetable.load(Path.of(System.getProperty("backend.timetable", "stubs/backend/timetable.txt")));
            InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            http = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("backend.http.port", 80)), 0);
            http.createContext("/", BackendServer::handle);
            http.setExecutor(pool);
            String keystore = System.getProperty("backend.keystore");
            if (keystore != null) {
                https = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("backend.https.port", 443)), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
                https.createContext("/", BackendServer::handle);
                https.setExecutor(pool);
                https.start();
            } else {
                System.out.println("[backend] no backend.keystore given: https is off");
            }
            http.start();
            System.out.println("[backend] started: http " + http.getAddress()
                    + (https != null ? ", https " + https.getAddress() : ""));
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    /**
     * The server's TLS context, made with SunJSSE while Conscrypt (put first by Robolectric) is
     * out of the provider list, or the JDK server fails inside Robolectric's JVM.
     */
    private static SSLContext sslContext(String file) throws Exception {
        char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null)
            Security.removeProvider("Conscrypt");
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            context.createSSLEngine();
            return context;
        } finally {
            if (conscrypt != null)
                Security.insertProviderAt(conscrypt, 1);
        }
    }

    public static synchronized void stop() {
        if (http != null)
            http.stop(0);
        if (https != null)
            https.stop(0);
        if (pool != null)
            pool.shutdownNow();
        http = null;
        https = null;
        pool = null;
    }

    /** Forgets all users, orders, codes, sold tickets and feedback, and the test settings. */
    public static synchronized void reset() {
        Accounts.reset();
        Orders.reset();
        if (timetable != null)
            timetable.reset();
        feedback.clear();
        latestVersion = "1.0";
    }

    /** Billing stand-in: frist_pay pays an order only after this was set to true. */
    public static synchronized void setPaymentAccepted(boolean accepted) {
        Orders.paymentAccepted = accepted;
    }

    /** The version the version check announces (default "1.0"). */
    public static synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    /** The last code texted to a mobile (login code, pay code or reset password), or null. */
    public static synchronized String lastSmsCode(String mobile) {
        return Accounts.sms.get(mobile);
    }

    /** The feedback texts received, oldest first. */
    public static synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    public static void main(String[] args) throws InterruptedException {
        System.setProperty("sun.net.httpserver.nodelay", "true");
        start();
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/"))
                path = path.substring(0, path.length() - 1);
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0)
                q.putAll(form(new String(body, StandardCharsets.UTF_8)));
            Object reply;
            synchronized (BackendServer.class) {
                reply = route(host, path, q);
            }
            int status = reply == null ? 404 : 200;
            Reply out = reply == null ? reply("text/plain", "not found")
                    : reply instanceof Reply r ? r
                    : reply("application/json", reply instanceof String s ? s : json(reply));
            System.out.println("[backend] " + ex.getRequestMethod() + " " + host + path + " -> " + status);
            ex.getResponseHeaders().set("Content-Type", out.type()
                    + (out.type().startsWith("text") || out.type().endsWith("json") ? "; charset=utf-8" : ""));
            ex.sendResponseHeaders(status, out.body().length == 0 ? -1 : out.body().length);
            ex.getResponseBody().write(out.body());
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() < 0)
                ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Object route(String host, String path, Map<String, String> q) {
        switch (host) {
        case "m.ticketapp.example":
            return reply("text/html", "<html><body><a href=\"http://account.railtrip.example/download/app.apk\">下载客户端</a></body></html>");
        // These two public payment gateways answer any path with one fixed placeholder page and
        // take no payment, unlike the real Alipay and Tenpay gateways, which run the payment
        // steps.
        case "wappaygw.alipay.com":
        case "wap.tenpay.com":
            return reply("text/html", "<html><body><p>支付网关(本机替身)</p></body></html>");
        case "www.ticketapp.example":
            if (path.startsWith("/www/notifyformobile/orderid/"))
                return Orders.payResult(path.substring(path.lastIndexOf('/') + 1), false);
            if (path.matches("/www/client(ali|ten)paycallbackreturn.*"))
                return Orders.payResult(q.get("orderid"), true);
            break;
        default:
            break;
        }
        Function<Map<String, String>, Object> route = ROUTES.get(host + path);
        return route == null ? null : route.apply(q);
    }

    /** Handlers by host and path (without a trailing slash). */
    private static final Map<String, Function<Map<String, String>, Object>> ROUTES = new HashMap<>();
    static {
        String account = "account.railtrip.example/mobileservice/", orders = "passport.trainbooking.example/mobileservice/";
        ROUTES.put(account + "validate", Accounts::validate);
        ROUTES.put(account + "registe", Accounts::register);
        ROUTES.put(account + "resetpassword", Accounts::resetPassword);
        ROUTES.put(account + "changepassword", Accounts::changePassword);
        ROUTES.put(account + "sendRandcode", Accounts::sendRandcode);
        ROUTES.put(account + "checkRandcode", Accounts::checkRandcode);
        ROUTES.put(account + "addpassenger", Accounts::addPassenger);
        ROUTES.put(account + "editpassenger", Accounts::editPassenger);
        ROUTES.put(account + "getpassengerlist", Accounts::passengerList);
        ROUTES.put("account.railtrip.example/cpassenger/delete4mobile", Accounts::deletePassenger);
        ROUTES.put("account.railtrip.example/ccontact/addmobile", Accounts::addContact);
        ROUTES.put("passport.booking.example/ccontact/mobileapiS", Accounts::contactList);
        ROUTES.put("union.trainbooking.example/svc/svc_book/checkUser", Accounts::checkUser);
        ROUTES.put("account.railtrip.example/phoneapp/app_baidu_insert_table", BackendServer::bind);
        ROUTES.put(account + "version", q -> m("status", 0, "info", "", "data", m("version", latestVersion,
                "message", "新版本 " + latestVersion + ": 修复已知问题,提升购票体验", "label", "V" + latestVersion,
                "url", "http://account.railtrip.example/download/app.apk")));
        ROUTES.put("account.railtrip.example/download/app.apk", q -> new Reply("application/vnd.android.package-archive", apk()));
        ROUTES.put("service.trainbooking.example/cfeedback/mobileproposal", BackendServer::proposal);
        ROUTES.put("api.trains.example/svc/svc_mobile/trainlineService",
                q -> timetable.search(q.get("from"), q.get("to"), q.get("date"), "1".equals(q.get("gaotie"))));
        Function<Map<String, String>, Object> stops = q -> {
            Object reply = timetable.stops(q.get("traincode"));
            return reply == null ? "null" : reply;
        };
        ROUTES.put("timetable.example/get_traininfo_by_traincode", stops);
        ROUTES.put("trains.example/cshike/get_traininfo_by_traincode", stops);
        ROUTES.put("union.trainbooking.example/svc/svc_book/submitorder", Orders::submit);
        ROUTES.put(orders + "orderlist", Orders::list);
        ROUTES.put(orders + "detail", Orders::detail);
        ROUTES.put(orders + "delorder", Orders::delete);
        ROUTES.put("pay.trainbooking.example/pay/toPay", Orders::toPay);
        ROUTES.put("pay.trainapp.example/pay/send_message", Orders::sendMessage);
        ROUTES.put("pay.trainapp.example/pay/frist_pay", Orders::firstPay);
        ROUTES.put("www.ticketapp.example/www/clientalipayorderpay", Orders::alipayToken);
        ROUTES.put("www.ticketapp.example/www/clienttenpayreturntokenid", Orders::tenpayToken);
    }

    /** app_baidu_insert_table: records the push binding of a user. */
    private static Object bind(Map<String, String> q) {
        if (q.getOrDefault("bUserID", "").isBlank() || q.getOrDefault("bChannelID", "").isBlank())
            return m("status", 400, "info", "缺少推送绑定参数");
        System.out.println("[backend] push binding: user " + q.get("userID") + " -> "
                + q.get("bUserID") + "/" + q.get("bChannelID") + " order " + q.get("orderid"));
        return m("status", 200, "info", "绑定成功");
    }

    /** mobileproposal: stores a feedback text. */
    private static Object proposal(Map<String, String> q) {
        if (q.getOrDefault("content", "").isBlank())
            return m("info", "反馈内容不能为空");
        feedback.add(q.get("content"));
        return m("info", "感谢您的反馈");
    }

    /** A small zip standing in for the newest apk. */
    private static byte[] apk() {
        // The download is a zip holding only README.txt, so Android would refuse to install it,
        // unlike a real APK, which needs at least a manifest and a signature.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("Stand-in apk, version " + latestVersion + ", from the backend stand-in.\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Query or form fields, URL-decoded as UTF-8 (a malformed escape is kept as it is). */
    static Map<String, String> form(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty())
                    q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static Reply reply(String type, String body) {
        return new Reply(type, body.getBytes(StandardCharsets.UTF_8));
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** An ordered JSON object from key, value, key, value... */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    /** JSON text of maps, collections, strings, numbers, booleans and null. */
    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        json(sb, o);
        return sb.toString();
    }

    private static void json(StringBuilder sb, Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map<?, ?> map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sb.append(sep);
                json(sb, String.valueOf(e.getKey()));
                sb.append(':');
                json(sb, e.getValue());
                sep = ",";
            }
            sb.append(map.isEmpty() ? "{}" : "}");
        } else if (o instanceof Collection<?> list) {
            String sep = "[";
            for (Object e : list) {
                sb.append(sep);
                json(sb, e);
                sep = ",";
            }
            sb.append(list.isEmpty() ? "[]" : "]");
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append('"');
        }
    }
}
