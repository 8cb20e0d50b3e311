/*
 * Stand-in for the SDK's backend (the game's server, not to be had): a small HTTP server on
 * 127.0.0.1 that answers the paths the SDK calls, in the {code, msg, data} shape its callers read
 * (statistics events get {code, msg} alone, having no data to return).
 * It checks each request's HMAC-MD5 signature with the game key and keeps accounts, tokens, SMS
 * codes, orders and unread messages in memory. Payments are never completed here: the pay pages
 * always end unpaid.
 */
package backend;

import com.captcha.CaptchaClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    public static final String PAY_FAIL_PATH = "/pf/result/belsano_e9jGvY8C_fail";
    private static final String CAPTCHA_ID = "captcha-gt";

    private final String gameId;
    private final String gameKey;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> authCodes = new HashMap<>();
    private final Map<String, Integer> failedLogins = new HashMap<>();
    private final Map<String, String> challenges = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    /** Paths of the statistics events received, in order. */
    public final List<String> events = new ArrayList<>();

    public boolean sidebar = false;
    public boolean requireRealAuth = false;
    public String[] payMethods = {"alipay", "weixin"};
    public String latestVersion = "";
    public String minVersion = "";
    public int upMethod = 1;

    private static class Account {
        String uid, username, password, token, mobile = "", openid, realName = "";
        boolean unread = true;
    }

    public BackendServer(String gameId, String gameKey) throws IOException {
        this.gameId = gameId;
        this.gameKey = gameKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last SMS code sent to the mobile, as the phone would receive it. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/update/")) {
                body = new byte[64 * 1024];
                random.nextBytes(body);
                type = "application/vnd.android.package-archive";
            } else if (path.startsWith("/pf/alipay-new") || path.startsWith("/pf/weixin/pay") || path.startsWith("/html/") || path.startsWith("/kf/")) {
                body = page(path, params).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                synchronized (this) {
                    body = api(path, params).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (JSONException e) {
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String page(String path, Map<String, String> params) {
        if (path.startsWith("/pf/")) {
            String scheme = path.startsWith("/pf/alipay-new") ? "alipays://pay?order=" : "weixin://pay?order=";
            return "<html><body><a href=\"" + scheme + params.get("sdk_order_id") + "\">pay</a>"
                    + "<script>location.href='" + url() + PAY_FAIL_PATH + "'</script></body></html>";
        }
        return "<html><body>" + path + "</body></html>";
    }

    private JSONObject api(String path, Map<String, String> p) throws JSONException {
        if (!gameId.equals(p.get("game_id"))) {
            return error(404, "unknown game");
        }
        if (!sign(p).equals(p.get("sign"))) {
            return error(401, "bad sign");
        }
        if (path.startsWith("/belsano/")) {
            events.add(path);
            return new JSONObject().put("code", 200).put("msg", "ok");
        }
        Account session = accounts.get(p.get("cmuid"));
        if (session != null && !session.token.equals(p.get("cmtoken"))) {
            session = null;
        }
        switch (path) {
            case "/game/check":
                return ok(gameCheck());
            case "/platform/game/sys-param":
                return session == null ? error(403, "not logged in") : ok(sysParam(session));
            case "/redpoint/check":
                return session == null ? error(403, "not logged in") : ok(new JSONObject().put("new", session.unread ? "1" : "0").put("ts", 0));
            case "/redpoint/ack":
                if (session != null) {
                    session.unread = false;
                }
                return ok(new JSONObject());
            case "/user/login":
                return gameLogin(p);
            case "/user/real-auth":
                return realAuth(p);
            case "/pay/order":
                return session == null ? error(403, "not logged in") : order(session, p);
            case "/pf/weixin/order-info":
                JSONObject order = orders.get(p.get("sdk_order_id"));
                return order == null ? error(404, "unknown order") : ok(new JSONObject().put("sdk_order_id", p.get("sdk_order_id"))
                        .put("sdk_order_amount", order.get("sdk_order_amount")).put("pay_url", url() + "/pf/weixin/pay?sdk_order_id=" + p.get("sdk_order_id")));
            case "/passport/user/login":
                return passportLogin(p);
            case "/passport/user/register":
                return register(p.get("username"), p.get("password"), p.get("password_repeat"));
            case "/passport/user/register-quick":
                String name = "u" + (100000 + random.nextInt(900000));
                return register(name, Integer.toString(10000000 + random.nextInt(90000000)), null);
            case "/passport/user/is-bind":
                Account bound = find(p.get("condition"));
                return bound == null ? error(404, "unknown account") : ok(new JSONObject().put("mobile", bound.mobile));
            case "/passport/user/edit-password":
                return editPassword(p);
            case "/passport/mobile/sendcode":
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(p.get("mobile"), code);
                return ok(new JSONObject().put("delay", 60));
            case "/passport/mobile/smslogin":
                return smsLogin(p);
            case "/passport/mobile/verify":
                if (!checkCode(p.get("mobile"), p.get("vcode")) || find(p.get("mobile")) == null) {
                    return error(406, "wrong code");
                }
                String authCode = UUID.randomUUID().toString();
                authCodes.put(p.get("mobile"), authCode);
                return ok(new JSONObject().put("auth_code", authCode));
            case "/passport/mobile/reset-pass":
                return resetPassword(p);
            case "/one-login/check":
                return oneLogin(p);
            default:
                return error(404, "unknown path " + path);
        }
    }

    private JSONObject gameCheck() throws JSONException {
        JSONObject data = new JSONObject().put("pfid", gameId).put("onelogin", "1").put("onln_invl", 0)
                .put("parent_url", url() + "/html/parent.html").put("agreement", "0").put("agr_ver", 0)
                .put("kefu", new JSONObject().put("url", url() + "/kf/go?").put("qq", "").put("kf_type", ""));
        if (!latestVersion.isEmpty()) {
            data.put("version_info", new JSONObject().put("version", latestVersion).put("min_ver", minVersion)
                    .put("intro", "Version " + latestVersion).put("up_method", upMethod).put("url", url() + "/update/app.apk"));
        }
        return data;
    }

    private JSONObject sysParam(Account account) throws JSONException {
        JSONArray items = new JSONArray();
        if (sidebar) {
            items.put(new JSONObject().put("keyword", "user").put("url", url() + "/html/user.html?").put("desc", "Account")
                    .put("icon", "").put("target", "").put("default", "1").put("red_point", account.unread ? "1" : "0"));
            items.put(new JSONObject().put("keyword", "kefu").put("url", url() + "/kf/go?").put("desc", "Service")
                    .put("icon", "").put("target", "").put("default", "0").put("red_point", "0"));
        }
        return new JSONObject().put("pop_tl_nomal", "").put("pop_tl", "").put("pop_blink", "").put("sidebar", items);
    }

    private JSONObject gameLogin(Map<String, String> p) throws JSONException {
        Account account;
        if (p.containsKey("openid")) {
            account = null;
            for (Account a : accounts.values()) {
                if (p.get("openid").equals(a.openid)) {
                    account = a;
                }
            }
            if (account == null) {
                account = create("tap_" + p.get("openid"), UUID.randomUUID().toString(), "");
                account.openid = p.get("openid");
            }
            account.token = UUID.randomUUID().toString();
        } else {
            account = accounts.get(p.get("uid"));
            if (account == null || !account.token.equals(p.get("token"))) {
                return error(406, "invalid token");
            }
        }
        return ok(new JSONObject().put("uid", account.uid).put("token", account.token).put("extra", "").put("server", 0)
                .put("msg", "").put("ra_tips", "").put("real_auth", requireRealAuth && account.realName.isEmpty() ? 1 : 0));
    }

    private JSONObject realAuth(Map<String, String> p) throws JSONException {
        Account account = accounts.get(p.get("pf_uid"));
        String id = p.get("rn_id");
        if (account == null || p.get("rn_name") == null || p.get("rn_name").isEmpty() || id == null || !id.matches("\\d{17}[\\dXx]")) {
            return error(406, "invalid name or id number");
        }
        account.realName = p.get("rn_name");
        return ok(new JSONObject());
    }

    private JSONObject order(Account account, Map<String, String> p) throws JSONException {
        int amount;
        try {
            amount = Integer.parseInt(p.get("order_amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            return error(406, "invalid amount");
        }
        String orderId = "SDK" + System.nanoTime();
        JSONArray methods = new JSONArray();
        for (String method : payMethods) {
            methods.put(new JSONObject().put("method", method).put("name", method).put("intro", ""));
        }
        JSONObject order = new JSONObject().put("sdk_order_id", orderId).put("sdk_order_amount", amount)
                .put("pf_goods_id", p.get("goods_id")).put("ra_tips", "").put("pay", methods)
                .put("real_auth", requireRealAuth && account.realName.isEmpty() ? 1 : 0);
        orders.put(orderId, order);
        return ok(order);
    }

    private JSONObject passportLogin(Map<String, String> p) throws JSONException {
        String username = p.get("username");
        Account account = find(username);
        if (account == null) {
            return error(404, "unknown account");
        }
        int failed = failedLogins.getOrDefault(username, 0);
        if (failed >= 3) {
            String challenge = p.get("captcha_challenge");
            if (challenge == null || !challenge.equals(challenges.get(username))
                    || !CaptchaClient.validate(CAPTCHA_ID, challenge).equals(p.get("captcha_validate"))) {
                challenge = UUID.randomUUID().toString();
                challenges.put(username, challenge);
                return new JSONObject().put("code", 887).put("msg", "captcha").put("data", new JSONObject().put("gt", CAPTCHA_ID).put("challenge", challenge));
            }
            challenges.remove(username);
        }
        String password = p.get("password");
        if (!account.password.equals(password) && !account.token.equals(password)) {
            failedLogins.put(username, failed + 1);
            return error(406, "wrong password");
        }
        failedLogins.remove(username);
        return session(account);
    }

    private JSONObject register(String username, String password, String repeat) throws JSONException {
        if (username == null || !username.matches("[A-Za-z0-9_]{4,20}") || password == null || password.length() < 6) {
            return error(406, "invalid username or password");
        }
        if (repeat != null && !repeat.equals(password)) {
            return error(406, "passwords differ");
        }
        if (find(username) != null) {
            return error(406, "account exists");
        }
        return session(create(username, password, ""), "is_new", 1);
    }

    private JSONObject editPassword(Map<String, String> p) throws JSONException {
        Account account = find(p.get("username"));
        if (account == null) {
            return error(404, "unknown account");
        }
        if (!account.password.equals(p.get("password_old"))) {
            return error(406, "wrong password");
        }
        return setPassword(account, p.get("password"), p.get("password_repeat"));
    }

    private JSONObject resetPassword(Map<String, String> p) throws JSONException {
        String mobile = p.get("mobile");
        if (mobile == null || !authCodes.containsKey(mobile) || !authCodes.get(mobile).equals(p.get("auth_code"))) {
            return error(406, "wrong auth code");
        }
        authCodes.remove(mobile);
        return setPassword(find(mobile), p.get("password"), p.get("password_repeat"));
    }

    private JSONObject setPassword(Account account, String password, String repeat) throws JSONException {
        if (password == null || password.length() < 6 || !password.equals(repeat)) {
            return error(406, "invalid password");
        }
        account.password = password;
        account.token = UUID.randomUUID().toString();
        return ok(new JSONObject().put("uid", account.uid));
    }

    private JSONObject smsLogin(Map<String, String> p) throws JSONException {
        String mobile = p.get("mobile");
        if (!checkCode(mobile, p.get("smscode"))) {
            return error(406, "wrong code");
        }
        Account account = find(mobile);
        if (account != null) {
            account.token = UUID.randomUUID().toString();
            return session(account, "username", "");
        }
        return session(create("m" + mobile, UUID.randomUUID().toString().substring(0, 8), mobile));
    }

    private JSONObject oneLogin(Map<String, String> p) throws JSONException {
        String mobile;
        try {
            String[] token = new String(Base64.getDecoder().decode(p.get("ol_token")), StandardCharsets.UTF_8).split(":");
            mobile = token[token.length - 1];
        } catch (RuntimeException e) {
            return error(406, "invalid one-login token");
        }
        Account account = find(mobile);
        int isNew = account == null ? 1 : 0;
        if (account == null) {
            account = create("m" + mobile, UUID.randomUUID().toString().substring(0, 8), mobile);
        }
        account.token = UUID.randomUUID().toString();
        return session(account, "mobile", mobile, "is_new", isNew);
    }

    private boolean checkCode(String mobile, String code) {
        if (mobile == null || code == null || !code.equals(smsCodes.get(mobile))) {
            return false;
        }
        smsCodes.remove(mobile);
        return true;
    }

    private Account create(String username, String password, String mobile) {
        Account account = new Account();
        account.uid = Integer.toString(1000000 + accounts.size());
        account.username = username;
        account.password = password;
        account.mobile = mobile;
        account.token = UUID.randomUUID().toString();
        accounts.put(account.uid, account);
        return account;
    }

    private Account find(String usernameOrMobile) {
        for (Account a : accounts.values()) {
            if (a.username.equals(usernameOrMobile) || (!a.mobile.isEmpty() && a.mobile.equals(usernameOrMobile))) {
                return a;
            }
        }
        return null;
    }

    /** The account's login answer; extra holds further data keys and values. */
    private JSONObject session(Account account, Object... extra) throws JSONException {
        JSONObject data = new JSONObject().put("uid", account.uid).put("token", account.token).put("mobile_bind", account.mobile)
                .put("username", account.username).put("password", account.password);
        for (int i = 0; i < extra.length; i += 2) {
            data.put((String) extra[i], extra[i + 1]);
        }
        return ok(data);
    }

    private JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 200).put("msg", "ok").put("data", data);
    }

    private JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).put("data", new JSONObject());
    }

    private String sign(Map<String, String> params) {
        try {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
                if (!e.getKey().equals("sign")) {
                    text.append(text.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(gameKey.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
