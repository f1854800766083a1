// Stand-in for the site's API server (the hosts named in the app's URLs can't be had here): a small working
// server on this machine. The app's URLs stay as they are; the JVM's proxy setting (http.proxyHost/http.proxyPort)
// points them here, and the server dispatches on the path and query of the absolute URL in the request line,
// whatever the host. Its state lives in memory and every answer is worked out from what it was sent and what it
// holds. It also plays the SMS gateway: each text it "sends" is printed and kept, and sms(phone) reads the last one.
// The red-packet rooms and their packets come from stubs/apiserver/redpackets.json; a packet's "at" is the number of
// seconds after the server's start at which it is handed out.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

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

    static class Packet {
        String id, name, desc;
        int left, sharesLeft; // cents, and shares not yet taken
        long at;
        final List<User> takers = new ArrayList<>();
        final List<Integer> amounts = new ArrayList<>();
    }

    static class Room {
        String id, name;
        final List<Packet> packets = new ArrayList<>();
    }

    private final long started = now();
    private final List<Room> rooms = new ArrayList<>();
    private final JSONObject redData;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> inbox = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();

    public ApiServer() throws IOException {
        try {
            redData = new JSONObject(new String(Files.readAllBytes(new File("stubs/apiserver/redpackets.json").toPath()),
                    StandardCharsets.UTF_8));
            JSONArray roomData = redData.getJSONArray("rooms");
            for (int i = 0; i < roomData.length(); i++) {
                Room room = new Room();
                room.id = roomData.getJSONObject(i).getString("id");
                room.name = roomData.getJSONObject(i).getString("n");
                JSONArray packetData = roomData.getJSONObject(i).getJSONArray("packets");
                for (int j = 0; j < packetData.length(); j++) {
                    JSONObject item = packetData.getJSONObject(j);
                    Packet packet = new Packet();
                    packet.id = room.id + "0" + j;
                    packet.name = item.getString("n");
                    packet.desc = item.getString("d");
                    packet.left = (int) Math.round(item.getDouble("total") * 100);
                    packet.sharesLeft = item.getInt("shares");
                    packet.at = started + item.getLong("at") * 1000;
                    room.packets.add(packet);
                }
                rooms.add(room);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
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
                case "/appapi/red_room.php":
                    body = bytes(redRooms());
                    break;
                case "/appapi/red_chat.php":
                    body = bytes(redChat(query.get("gid")));
                    break;
                case "/appapi/red_chatget.php":
                    body = bytes(redGet(packet(query.get("rid")), "1".equals(query.get("act")), me));
                    break;
                case "/appapi/red_detail.php":
                    body = bytes(redDetail(packet(query.get("rid"))));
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
                        type = path.endsWith(".html") ? "text/html; charset=utf-8" : "image/png";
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

    private String redRooms() throws JSONException {
        JSONArray v = new JSONArray();
        for (Room room : rooms) {
            v.put(new JSONObject().put("id", room.id).put("n", room.name));
        }
        return new JSONObject().put("s", "1").put("v", v).toString();
    }

    /**
     * A room's packets handed out so far, each with its first taker (1), its largest share (2) and, once it is
     * emptied, the lucky one who took the last share (3); before them, an entry with no name whose "t" is the
     * number of seconds to the next wave, if one is to come.
     */
    private String redChat(String gid) throws JSONException {
        Room room = null;
        for (Room r : rooms) {
            if (r.id.equals(gid)) {
                room = r;
            }
        }
        List<JSONObject> v = new ArrayList<>();
        long now = now();
        long next = 0;
        for (Packet packet : room == null ? new ArrayList<Packet>() : room.packets) {
            if (packet.at > now) {
                next = next == 0 ? packet.at : Math.min(next, packet.at);
                continue;
            }
            int best = -1;
            for (int i = 0; i < packet.amounts.size(); i++) {
                best = best < 0 || packet.amounts.get(i) > packet.amounts.get(best) ? i : best;
            }
            JSONObject item = new JSONObject().put("t", new SimpleDateFormat("HH:mm").format(new Date(packet.at)))
                    .put("n", packet.name).put("d", packet.desc).put("id", packet.id);
            taker(item, "1", packet, packet.takers.isEmpty() ? -1 : 0);
            taker(item, "2", packet, best);
            v.add(taker(item, "3", packet, packet.sharesLeft == 0 ? packet.takers.size() - 1 : -1));
        }
        if (next > 0) {
            JSONObject wave = new JSONObject().put("t", String.valueOf((next - now + 999) / 1000)).put("n", "")
                    .put("d", "").put("id", "");
            v.add(0, taker(taker(taker(wave, "1", null, -1), "2", null, -1), "3", null, -1));
        }
        return new JSONObject().put("s", room == null ? "0" : "1").put("img", redData.getString("img"))
                .put("url", redData.getString("url")).put("v", new JSONArray(v)).toString();
    }

    private static JSONObject taker(JSONObject item, String rank, Packet packet, int i) throws JSONException {
        return item.put("cn" + rank, i < 0 ? "" : packet.takers.get(i).name())
                .put("cm" + rank, i < 0 ? "" : money(packet.amounts.get(i)));
    }

    /** Whether the user may still open the packet; with open, a random share of what is left. */
    private String redGet(Packet packet, boolean open, User me) throws JSONException {
        String refusal = me == null ? "请先登录" : packet == null ? "红包不存在"
                : packet.takers.contains(me) ? "你已经领过这个红包了" : packet.sharesLeft == 0 ? "红包已经被抢光了" : null;
        if (refusal != null || !open) {
            return new JSONObject().put("s", refusal == null ? "1" : "0").put("v", refusal == null ? "恭喜发财" : refusal).toString();
        }
        int most = Math.min(packet.left * 2 / packet.sharesLeft, packet.left - packet.sharesLeft + 1);
        int amount = packet.sharesLeft == 1 ? packet.left : 1 + random.nextInt(most);
        packet.left -= amount;
        packet.sharesLeft--;
        packet.takers.add(me);
        packet.amounts.add(amount);
        return new JSONObject().put("s", "1").put("v", money(amount)).toString();
    }

    private String redDetail(Packet packet) throws JSONException {
        if (packet == null) {
            return new JSONObject().put("s", "0").put("v", "红包不存在").toString();
        }
        JSONArray v = new JSONArray();
        for (int i = 0; i < packet.takers.size(); i++) {
            v.put(new JSONObject().put("n", packet.takers.get(i).name()).put("m", money(packet.amounts.get(i))));
        }
        return new JSONObject().put("s", "1").put("v", v).toString();
    }

    /** A packet that has been handed out, by its id. */
    private Packet packet(String rid) {
        for (Room room : rooms) {
            for (Packet packet : room.packets) {
                if (packet.id.equals(rid) && packet.at <= now()) {
                    return packet;
                }
            }
        }
        return null;
    }

    /** The wall clock: the server is another machine, outside the app's host and its clock. */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private static String money(int cents) {
        return String.format("%d.%02d元", cents / 100, cents % 100);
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
        String time = String.valueOf(now() / 1000);
        return new JSONObject().put("s", "1").put("v", new JSONObject().put("appid", "YOUR_WECHAT_APP_ID")
                .put("partnerid", "1900000000").put("prepayid", prepay).put("package", "Sign=WXPay")
                .put("noncestr", nonce).put("timestamp", time).put("sign", sign(prepay + nonce + time))).toString();
    }

    /**
     * The sign here is a plain SHA-256 hex digest of the text. Alipay's order string instead
     * carries an RSA signature, and WeChat Pay's request carries an MD5 or HMAC-SHA256 digest of
     * its sorted fields with the merchant key, so neither payment SDK would accept these signs.
     */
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
        return find(user -> user.id.equals(id));
    }

    private User byPhone(String phone) {
        return find(user -> phone.equals(user.phone));
    }

    private User byWx(String wx) {
        return find(user -> wx.equals(user.wx));
    }

    private User find(Predicate<User> test) {
        for (User user : users) {
            if (test.test(user)) {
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
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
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
