// Stand-in for the site's API server (the hosts named in the app's URLs can't be had here): a small working
// server on this machine. The app's URLs stay as they are; the JVM's proxy setting (http.proxyHost/http.proxyPort)
// points them here, and the server dispatches on the path and query of the absolute URL in the request line,
// whatever the host. Its state lives in memory and every answer is worked out from what it was sent and what it
// holds. It also plays the SMS gateway: each text it "sends" is printed and kept, and sms(phone) reads the last one.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    // The server's settings: the newest app version it offers, and what version.php hands out with it.
    public int versionCode = 1;
    public String versionName = "1.0";
    public byte[] apk = new byte[0];
    public String shareBrowser = "uc,sys,qq";
    public int[] badges = {0, 0, 0, 0};

    static final String APK_URL = "http://app.vendor.example/appapi/skydream.apk";
    static final File SITE = new File("stubs/apiserver/site");

    static class User {
        String id, phone, password, inviter, devToken, wx;

        String name() {
            return phone != null ? phone.substring(0, 3) + "****" + phone.substring(7) : "微信用户" + id;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> inbox = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();

    public ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last text the SMS gateway sent to that phone, as its owner reads it. */
    public synchronized String sms(String phone) {
        return inbox.get(phone);
    }

    /** The push device token bound to that user, or null. */
    public synchronized String devToken(String uid) {
        User user = byId(uid);
        return user == null ? null : user.devToken;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = split(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = split(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        User me = sessions.get(cookie(exchange.getRequestHeaders().getFirst("Cookie")));
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            switch (path) {
                case "/index.php":
                    body = bytes(api(query.get("s"), form, me));
                    break;
                case "/appapi/version.php":
                    body = bytes(version());
                    break;
                case "/appapi/skydream.apk":
                    body = apk;
                    type = "application/vnd.android.package-archive";
                    break;
                case "/appapi/pay/apppay.php":
                    body = bytes(pay(form));
                    break;
                case "/":
                    body = bytes(home(me));
                    type = "text/html; charset=utf-8";
                    break;
                default:
                    // the site's files (images), kept in stubs/apiserver/site
                    File file = new File(SITE, path);
                    if (!path.contains("..") && file.isFile()) {
                        body = Files.readAllBytes(file.toPath());
                        type = "image/png";
                        break;
                    }
                    send(exchange, 404, "text/plain", bytes("not found"));
                    return;
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", bytes(String.valueOf(e)));
            return;
        }
        send(exchange, 200, type, body);
    }

    /** The account API: index.php?s=/Appi/index/<action>/key/../vcode/..[/code/..], with form fields. */
    private String api(String s, Map<String, String> form, User me) throws JSONException {
        String[] parts = s == null ? new String[0] : s.split("/");
        Map<String, String> args = new HashMap<>();
        for (int i = 4; i + 1 < parts.length; i += 2) {
            args.put(parts[i], parts[i + 1]);
        }
        String action = parts.length > 3 ? parts[3] : "";
        switch (action) {
            case "getSmsVcode": {
                String mob = form.getOrDefault("mob", "");
                if (!mob.matches("\\d{11}")) {
                    return answer("0", "手机号码格式不正确");
                }
                String code = digits(6);
                smsCodes.put(mob, code);
                text(mob, code, "您的验证码是" + code);
                return answer("1", "验证码已发送");
            }
            case "register": {
                String phone = form.getOrDefault("username", "");
                if (!codeMatches(phone, form.get("vcode"))) {
                    return answer("0", "短信验证码不正确");
                }
                if (byPhone(phone) != null) {
                    return answer("0", "该手机号已注册");
                }
                if (form.getOrDefault("password", "").isEmpty()) {
                    return answer("0", "请输入密码");
                }
                smsCodes.remove(phone);
                User user = newUser();
                user.phone = phone;
                user.password = form.get("password");
                user.inviter = form.get("puid");
                return login(user, "注册成功");
            }
            case "login": {
                User user = byPhone(form.getOrDefault("username", ""));
                if (user == null || !user.password.equals(form.get("password"))) {
                    return answer("0", "手机号或密码错误");
                }
                return login(user, "登录成功");
            }
            case "resetPassword": {
                String phone = form.getOrDefault("tel", "");
                if (!codeMatches(phone, form.get("vcode"))) {
                    return answer("0", "短信验证码不正确");
                }
                User user = byPhone(phone);
                if (user == null) {
                    return answer("0", "该手机号未注册");
                }
                smsCodes.remove(phone);
                user.password = digits(6);
                text(phone, user.password, "您的新密码是" + user.password);
                return answer("1", "新密码已发送到您的手机");
            }
            case "devtoken": {
                User user = byId(form.get("uid"));
                if (user == null) {
                    return answer("0", "用户不存在");
                }
                user.devToken = form.get("devToken");
                return answer("1", "设备绑定成功");
            }
            case "wxreg": {
                // No WeChat server here: the code WeChat hands over stands for the WeChat identity.
                String wx = args.getOrDefault("code", "");
                User user = byWx(wx);
                if (user == null) {
                    user = newUser();
                    user.wx = wx;
                }
                return login(user, "登录成功");
            }
            case "fx_post":
            case "fxclass_post": {
                // a share of the page "aid" (to channel class_id): the plain text "1" for a known user
                User user = byId(form.get("uid"));
                if (user == null) {
                    return "请先登录后再分享";
                }
                return "1";
            }
            case "bdwx": {
                String wx = args.getOrDefault("code", "");
                if (me == null) {
                    return answer("0", "请先登录");
                }
                User owner = byWx(wx);
                if (owner != null && owner != me) {
                    return answer("0", "该微信已绑定其他账号");
                }
                me.wx = wx;
                return answer("1", "绑定成功");
            }
            default:
                return answer("0", "未知接口");
        }
    }

    private String version() throws JSONException {
        JSONArray n = new JSONArray();
        for (int badge : badges) {
            n.put(badge);
        }
        return new JSONObject().put("C", String.valueOf(versionCode)).put("V", versionName)
                .put("D", APK_URL).put("S", shareBrowser).put("N", n).toString();
    }

    /** An order to pay: ALIPAY gets an order string, WXPAY the fields of WeChat's pay request. */
    private String pay(Map<String, String> form) throws JSONException {
        String order = form.getOrDefault("order", "");
        String money = form.getOrDefault("money", "");
        if (order.isEmpty() || !money.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(money) <= 0) {
            return new JSONObject().put("s", "0").put("v", "订单信息有误").toString();
        }
        String nonce = digits(16);
        if ("ALIPAY".equals(form.get("type"))) {
            String info = "out_trade_no=" + order + "&total_amount=" + money + "&subject=" + form.get("tit");
            return new JSONObject().put("s", "1").put("v", info + "&sign=" + sign(info + nonce)).toString();
        }
        String prepay = "wx" + digits(20);
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        return new JSONObject().put("s", "1").put("v", new JSONObject().put("appid", "YOUR_WECHAT_APP_ID")
                .put("partnerid", "1900000000").put("prepayid", prepay).put("package", "Sign=WXPay")
                .put("noncestr", nonce).put("timestamp", time).put("sign", sign(prepay + nonce + time))).toString();
    }

    private static String sign(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes(text))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String home(User me) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>星河应用</title></head><body>"
                + "<h3>星河应用</h3><p>" + (me == null ? "未登录" : "欢迎您，" + me.name()) + "</p>"
                + "<p><a href=\"javascript:app.enterRed()\">红包广场</a></p>"
                + "<p><a href=\"javascript:app.update()\">检查更新</a></p></body></html>";
    }

    private String login(User user, String msg) throws JSONException {
        String token = digits(16);
        sessions.put(token, user);
        return new JSONObject().put("code", "1").put("msg", msg).put("cookiekey", "skey=" + token)
                .put("uinfo", new JSONObject().put("id", user.id)).toString();
    }

    private static String answer(String code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).toString();
    }

    private boolean codeMatches(String phone, String code) {
        return code != null && code.equals(smsCodes.get(phone));
    }

    private void text(String phone, String content, String message) {
        inbox.put(phone, content);
        System.out.println("[短信 -> " + phone + "] " + message);
    }

    private User newUser() {
        User user = new User();
        user.id = String.valueOf(users.size() + 1);
        users.add(user);
        return user;
    }

    private User byId(String id) {
        for (User user : users) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }

    private User byPhone(String phone) {
        for (User user : users) {
            if (phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    private User byWx(String wx) {
        for (User user : users) {
            if (wx.equals(user.wx)) {
                return user;
            }
        }
        return null;
    }

    private String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private static String cookie(String header) {
        if (header != null) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith("skey=")) {
                    return part.trim().substring(5);
                }
            }
        }
        return null;
    }

    private static Map<String, String> split(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
