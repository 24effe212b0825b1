/*
 * Stand-in: the CaldaZa platform API, the push-token service and the platform's web login and
 * payment pages (under /web). It builds its answers per user, encrypts them with the SDK's own
 * EncryptionUtils, and keeps what it is sent through StubServer.keep.
 */
package com.caldaza.stub;

import com.caldaza.utils.EncryptionUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class PlatformStub {

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> USER_IDS = new ConcurrentHashMap<>();
    /** Keys of the after-login answer that a run replaces (a value of null removes the key). */
    private static final Map<String, Object> AFTER_LOGIN_CHANGES = new ConcurrentHashMap<>();
    private static final Object REMOVED = new Object();

    public static void register(HttpServer server) {
        server.createContext("/plf/", PlatformStub::handle);
        server.createContext("/sdk/", PlatformStub::handle);
        server.createContext("/web/", PlatformStub::handle);
    }

    /** Logs the user in (creating the account once) and returns a new access token. */
    public static String login(String userName) {
        USER_IDS.computeIfAbsent(userName, k -> String.valueOf(100000 + USER_IDS.size()));
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, userName);
        return token;
    }

    public static String userId(String userName) {
        return USER_IDS.get(userName);
    }

    public static void changeAfterLogin(String key, Object value) {
        AFTER_LOGIN_CHANGES.put(key, value == null ? REMOVED : value);
    }

    public static void reset() {
        AFTER_LOGIN_CHANGES.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> f = StubServer.fields(ex);
            String token = ex.getRequestHeaders().getFirst("caldaza-token");
            String user = token == null ? null : TOKENS.get(token);
            if (token != null) {
                f.put("token", token);
            }
            if (ex.getRequestHeaders().containsKey("Cookie")) {
                f.put("cookie", String.join("; ", ex.getRequestHeaders().get("Cookie")));
            }
            if (f.containsKey("sign")) {
                JSONObject sign = new JSONObject(EncryptionUtils.decryptionDataBlowfish(Base64.getDecoder().decode(f.get("sign"))));
                f.put("app_key", sign.getString("app_key"));
                f.put("device", sign.getString("device"));
            }
            String web = "http://" + ex.getRequestHeaders().getFirst("Host") + "/web";
            switch (path) {
                case "/plf/Oauthv3/getInfoBeforeAuthFor3.json":
                    StubServer.keep("before_auth", f);
                    ex.getResponseHeaders().add("Set-Cookie", "caldaza_device=" + Math.abs(f.get("device").hashCode()) + "; Path=/");
                    encoded(ex, 200, new JSONObject().put("ex", new JSONObject().put("show_logo", true))
                            .put("level", "10,20,30").put("time_session", 30));
                    break;
                case "/plf/Oauthv3/getInfoAfterAuthFor3.json":
                    StubServer.keep("after_auth", f);
                    if (user == null) {
                        StubServer.send(ex, 403, "{\"message\":\"unknown access token\"}");
                        break;
                    }
                    ex.getResponseHeaders().add("Set-Cookie", "caldaza_session=" + token + "; Path=/");
                    encoded(ex, 200, afterLogin(user, web));
                    break;
                case "/plf/users/check":
                    StubServer.keep("check", f);
                    StubServer.send(ex, 200, new JSONObject().put("data", new JSONObject().put("isAuth", user != null)).toString());
                    break;
                case "/plf/Games/infocf.json":
                    StubServer.keep("pay_items", f);
                    JSONArray items = new JSONArray();
                    for (int i = 1; i <= 3; i++) {
                        items.put(new JSONObject().put("id", "" + i).put("name", i * 100 + " gems").put("price", i + ".99")
                                .put("product_id", "gems_" + i * 100).put("url_png", web.replace("/web", "/plf/images/item" + i + ".png")));
                    }
                    encoded(ex, 200, items);
                    break;
                case "/plf/games/push_ms.json":
                    StubServer.keep("ingame_noti", f);
                    encoded(ex, 200, new JSONArray()
                            .put(new JSONObject().put("text", "<font color='#ffffff'>Server maintenance at 10:00</font>").put("type", 1).put("link", web + "/maintenance"))
                            .put(new JSONObject().put("text", "New event " + ("1".equals(f.get("tablet")) ? "(tablet)" : "")).put("type", 2).put("link", web + "/event")));
                    break;
                case "/plf/Oauthv3/saveEventClient.json":
                    JSONObject event = new JSONObject(EncryptionUtils.decryptionDataBlowfish(Base64.getDecoder().decode(f.remove("data"))));
                    for (java.util.Iterator<String> keys = event.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        f.put(key, event.isNull(key) ? null : event.get(key).toString());
                    }
                    StubServer.keep("event", f);
                    StubServer.send(ex, 200, "{\"status\":1}");
                    break;
                case "/sdk/device-tokens/fcm":
                    f.put("access-token", ex.getRequestHeaders().getFirst("access-token"));
                    StubServer.keep("push_token", f);
                    StubServer.send(ex, 200, "{\"status\":1}");
                    break;
                case "/plf/Oauthv2/saveFCM.json":
                    StubServer.keep("platform_token", f);
                    StubServer.send(ex, 200, "{\"status\":1}");
                    break;
                case "/plf/Oauthv2/saveCharacter.json":
                    StubServer.keep("character", f);
                    StubServer.send(ex, user == null ? 403 : 200, "{\"status\":" + (user == null ? 0 : 1) + "}");
                    break;
                case "/plf/payments/googleRetrieveReceipt.json":
                    StubServer.keep("google_receipt", f);
                    StubServer.send(ex, user == null ? 403 : 200, googleOrder(user, f.get("transaction_receipt")).toString());
                    break;
                case "/plf/payments/paypalRetrieveReceipt.json":
                    StubServer.keep("paypal_receipt", f);
                    StubServer.send(ex, user == null ? 403 : 200, "{\"status\":" + (user == null ? 0 : 1) + "}");
                    break;
                case "/plf/users/updateFromFacebookV2":
                    StubServer.keep("upgrade_facebook", f);
                    StubServer.send(ex, user == null ? 403 : 200, user == null ? "{\"status\":0}"
                            : new JSONObject().put("status", 1).put("access_token", login(user)).toString());
                    break;
                case "/plf/Oauthv3/saveReaded.json":
                    StubServer.keep("read", f);
                    StubServer.send(ex, 200, "{\"status\":1}");
                    break;
                default:
                    if (path.startsWith("/plf/images/")) {
                        StubServer.send(ex, 200, "image/png", png(path.hashCode()));
                    } else if (path.startsWith("/web/")) {
                        web(ex, path, f, user);
                    } else {
                        StubServer.send(ex, 404, "{\"message\":\"no such path\"}");
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            StubServer.send(ex, 400, "{\"message\":\"bad request\"}");
        }
    }

    private static JSONObject afterLogin(String user, String web) throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        JSONObject json = new JSONObject()
                .put("saveLogin", "true")
                .put("userInfo", new JSONObject().put("user", new JSONObject().put("user_id", USER_IDS.get(user))
                        .put("account_id", "acc" + USER_IDS.get(user)).put("user_name", user).put("vip", "1")
                        .put("vip_image", web + "/vip1.png")))
                .put("ntf", new JSONArray().put(new JSONObject().put("id", 2).put("title", "News").put("noti", true)))
                .put("menu", new JSONArray()
                        .put(menu(1, "Events", 1, web, new JSONArray().put(tab(2, "News", 1, web)).put(tab(3, "Guides", 2, web))))
                        .put(menu(4, "Gift codes", 2, web, new JSONArray().put(tab(5, "Codes", 1, web)))))
                .put("enable_dashboard", true)
                .put("show_qc", 0)
                .put("enable_timer", true)
                .put("timer", new JSONArray().put(new JSONObject().put("start_time", now).put("end_time", now + 600)))
                .put("pop", new JSONObject().put("is_show", false).put("link", web + "/popup"));
        for (Map.Entry<String, Object> change : AFTER_LOGIN_CHANGES.entrySet()) {
            if (change.getValue() == REMOVED) {
                json.remove(change.getKey());
            } else {
                json.put(change.getKey(), change.getValue());
            }
        }
        return json;
    }

    /** Checks the purchase's product against the pay items and answers the order it makes. */
    private static JSONObject googleOrder(String user, String receipt) throws Exception {
        JSONObject purchase = new JSONObject(new JSONObject(receipt).getString("data"));
        String product = purchase.optString("productId");
        int i = product.startsWith("gems_") ? Integer.parseInt(product.substring(5)) / 100 : 0;
        if (user == null || i < 1 || i > 3 || !product.equals("gems_" + i * 100)) {
            return new JSONObject().put("status", 0).put("message", "receipt refused");
        }
        return new JSONObject().put("status", 1).put("order_id", purchase.optString("orderId"))
                .put("order_product", product).put("order_info", i * 100 + " gems")
                .put("platform_price", String.valueOf(i * 100 + 99)).put("game_price", String.valueOf(i * 100))
                .put("is_sandbox", "1");
    }

    private static JSONObject menu(int id, String title, int priority, String web, JSONArray subMenu) throws Exception {
        return tab(id, title, priority, web).put("icon", web + "/icon" + id + ".png").put("icon_active", web + "/icon" + id + "a.png")
                .put("is_show", true).put("open_type", 0).put("sub_menu", subMenu);
    }

    private static JSONObject tab(int id, String title, int priority, String web) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("priority", priority)
                .put("action", web + "/" + title.toLowerCase().replace(' ', '-'));
    }

    /** {"data": Base64 of the encrypted JSON}, as EncodedResponse decodes it. */
    private static void encoded(HttpExchange ex, int code, Object json) throws Exception {
        String data = Base64.getEncoder().encodeToString(EncryptionUtils.encryptionDataBlowfish(json.toString()));
        StubServer.send(ex, code, new JSONObject().put("data", data).toString());
    }

    private static byte[] png(int seed) throws IOException {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(seed & 0x7f7f7f).getRGB();
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The login page (POST issues a token), the payment page (unpaid) and plain pages. */
    private static void web(HttpExchange ex, String path, Map<String, String> f, String user) throws Exception {
        String body;
        if (path.equals("/web/user/login") && f.containsKey("user_name")) {
            StubServer.keep("web_login", f);
            body = "<p>Logged in</p><script>window.caldaza.login(" + JSONObject.quote(login(f.get("user_name"))) + ");</script>";
        } else if (path.equals("/web/user/login")) {
            body = "<form method='post'><input name='user_name'><button>Login</button></form>";
        } else if (path.equals("/web/payment") && f.containsKey("amount")) {
            StubServer.keep("web_payment", f);
            // no payment service stands behind this page: every order ends unpaid
            JSONObject result = new JSONObject().put("status", false).put("message", "payment unavailable")
                    .put("state", f.get("state")).put("user_id", user == null ? null : USER_IDS.get(user));
            body = "<p>Unpaid</p><script>window.caldaza.payment(" + JSONObject.quote(result.toString()) + ");</script>";
        } else if (path.equals("/web/payment")) {
            String state = f.get("state") == null ? "" : f.get("state");
            body = "<form method='post'><input type='hidden' name='state' value=" + JSONObject.quote(state)
                    + "><input name='amount' value='100'><button>Pay</button></form>";
        } else {
            body = "<h1>" + path.substring(5) + "</h1><button onclick='window.caldaza.close()'>Close</button>";
        }
        StubServer.send(ex, 200, "text/html; charset=utf-8",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
