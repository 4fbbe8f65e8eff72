/*
 * Serves an in-memory imitation of the app's REST backend from a JDK HttpServer on the loopback
 * address. shared() starts one instance and publishes its host, port and URL as system properties.
 * Every request passes through the synchronized serve. Serve maps a token header whose deadline
 * has not passed to its account, calls Call.me() for paths outside PUBLIC_PATHS, and dispatches on
 * the exact path in route or on id-carrying patterns in routeWithIds. All answers come from maps
 * that reset() rebuilds and that the public test helpers read and write under the same lock, so a
 * test can seed accounts, records and settings and then inspect what the app sent. A thrown Fail
 * becomes its status and JSON body, and any other RuntimeException becomes a 500.
 */
package com.obvifen.hosts;

import static com.obvifen.hosts.StandInHttp.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the app's REST backend (the hosts behind BasicService.URL and BasicService.APP_VERSION).
 * Not the real service: a JDK HttpServer on 127.0.0.1 that keeps everything
 * in memory and computes each answer from the requests it was sent.
 * <p>
 * Conventions: routes match on the path (any method); a success is 200 with the payload itself as the
 * body (JSON, plain text, or empty for "none"); a failure is a non-2xx status with
 * {@code {"errorCode":int,"message":String}} ({@code data} = the still-open record when a record is
 * added over it); 401 when the {@code token} header is missing or expired. Service activation is a
 * purchase and always fails here; no account is VIP unless a test calls {@link #setExpirationTime}.
 */
public class BackendStandIn {
    private static final int LIMIT_USER_NUM = 3;
    private static final String[][] ALLERGY = {{"allergy-none", "无"}, {"allergy-hypertension", "高血压"},
            {"allergy-diabetes", "糖尿病"}, {"allergy-heart", "心脏病"}, {"allergy-asthma", "哮喘"}};
    private static final String[][] SPORT = {{"sports-regularl", "经常运动"}, {"sports-occasionally", "偶尔运动"},
            {"sports-never", "从不运动"}};
    private static final String[][] SLEEP = {{"sleep-quality-good", "睡得很好"}, {"sleep-quality-ok", "一般"}, {"sleep-quality-bad", "睡得不好"}};
    private static final String[][] HOSPITALS = {{"1", "第一人民医院"}, {"2", "中心医院"}};
    /** {orgId, organizationUserId, lastName, firstName} */
    private static final String[][] DOCTORS = {{"1", "11", "李", "明"}, {"1", "12", "王", "芳"}, {"2", "21", "张", "伟"}};
    private static final String[] TUTORIALS = {"如何佩戴贴片", "如何开始测量", "如何查看报告"};
    /** paths served without a token */
    private static final String[] PUBLIC_PATHS = {"/login", "/api/verification/captcha", "/api/account/register/verification",
            "/api/register", "/api/account/changePassword", "/api/images", "/api/files", "/api/app/", "/api/sys/",
            "/api/news/", "/api/organization", "/api/location/geocoder", "/api/logfile"};

    private static BackendStandIn shared;

    private HttpServer server;
    private final Random random = new Random();

    private Map<Long, JsonObject> users;
    private Map<Long, String> passwords;
    private Map<String, Long> phones, tokenOwners, tokenDeadlines;
    private long tokenLifetimeSeconds;
    private Map<String, String> smsCodes;
    private String lastCaptcha;
    private TreeMap<Integer, JsonObject> records;
    private Map<Integer, String> events, statistics, doctorResults;
    private List<JsonObject> bindRequests;
    private Map<Long, Set<Long>> family;
    private Map<Long, JsonObject> locations, alarmSettings, sleepAnswers;
    private Map<String, JsonObject> fitpatches;
    private Map<Long, JsonArray> serviceCards;
    private Map<String, String> cardUsers;
    private Map<String, byte[]> files;
    private List<String> logFiles;
    private JsonObject appVersion, firmware;
    private String rechargeStandVersion;
    private long nextAccountId;
    private int nextRecordId, nextRequestId, nextFileId;

    public BackendStandIn() {
        reset();
    }

    /**
     * One stand-in per class loader, started on first use on the port of the obvifen.port setting
     * (a free port when it is unset); points BasicService's host settings at it.
     */
    public static synchronized BackendStandIn shared() {
        if (shared == null) {
            shared = new BackendStandIn();
            shared.start(Integer.parseInt(System.getProperty("obvifen.port", "0")));
            System.setProperty("obvifen.host", "127.0.0.1");
            System.setProperty("obvifen.port", String.valueOf(shared.getPort()));
            System.setProperty("obvifen.appVersionHost", shared.getUrl());
        }
        return shared;
    }

    /** @param port 0 for a free (ephemeral) port */
    public synchronized void start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port", what BasicService.URL is when the app points here */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---------------------------------------------------------------- for tests

    /** Forgets all accounts, records and settings. */
    public synchronized void reset() {
        users = new HashMap<>();
        passwords = new HashMap<>();
        phones = new HashMap<>();
        tokenOwners = new HashMap<>();
        tokenDeadlines = new HashMap<>();
        tokenLifetimeSeconds = 7200;
        smsCodes = new HashMap<>();
        lastCaptcha = null;
        records = new TreeMap<>();
        events = new HashMap<>();
        statistics = new HashMap<>();
        doctorResults = new HashMap<>();
        bindRequests = new ArrayList<>();
        family = new HashMap<>();
        locations = new HashMap<>();
        alarmSettings = new HashMap<>();
        sleepAnswers = new HashMap<>();
        fitpatches = new HashMap<>();
        serviceCards = new HashMap<>();
        cardUsers = new HashMap<>();
        files = new HashMap<>();
        logFiles = new ArrayList<>();
        firmware = null;
        rechargeStandVersion = null;
        nextAccountId = 1001;
        nextRecordId = 5001;
        nextRequestId = 1;
        nextFileId = 1;
        setAppVersion(18, "2.7.4", "", false);
        for (String name : new String[]{"welcom.jpg", "intro1.jpg", "intro2.jpg", "intro3.jpg"}) {
            files.put(name, png(name.replaceAll("\\D", ""), 180, 320));
        }
        for (int i = 1; i <= TUTORIALS.length; i++) {
            files.put("tutorial" + i + ".html", ("<html><body><h1>" + TUTORIALS[i - 1] + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The last SMS code issued for this phone (register or forgotten password), or null. */
    public synchronized String getLastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The code drawn in the last captcha image, or null once used. */
    public synchronized String getLastCaptcha() {
        return lastCaptcha;
    }

    /** An account as registration makes it (no name yet). @return its accountId */
    public synchronized long createAccount(String phone, String password) {
        long id = nextAccountId++;
        users.put(id, obj("id", id, "phone", phone, "limitUserNum", LIMIT_USER_NUM, "isPaceMaker", false));
        passwords.put(id, password);
        phones.put(phone, id);
        return id;
    }

    /** A token for this account, as a login gives one, with the current token lifetime. */
    public synchronized String issueToken(long accountId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokenOwners.put(token, accountId);
        tokenDeadlines.put(token, System.currentTimeMillis() + tokenLifetimeSeconds * 1000L);
        return token;
    }

    /** Lifetime of the tokens issued from now on (login's "expired"); 0 gives tokens already expired. */
    public synchronized void setTokenLifetime(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /** The only way to a VIP account: the service end time "yyyy-MM-dd HH:mm:ss" (null = none). */
    public synchronized void setExpirationTime(long accountId, String expirationTime) {
        users.get(accountId).remove("expirationTime");
        merge(users.get(accountId), obj("expirationTime", expirationTime));
    }

    /** Merges fields (e.g. score, level, status, avgheartrate) into a record. */
    public synchronized void updateRecord(int ecgId, String jsonFields) {
        merge(record(ecgId), JsonParser.parseString(jsonFields).getAsJsonObject());
    }

    /** The record as the server holds it (JSON, with its owner's accountId), or null. */
    public synchronized String getRecord(int ecgId) {
        return records.containsKey(ecgId) ? records.get(ecgId).toString() : null;
    }

    /** The record's events: a JSON array of EcgRecordEvent. */
    public synchronized void setEvents(int ecgId, String jsonArray) {
        events.put(ecgId, jsonArray);
    }

    /** The record's automatic total statistic: a JSON array of StatisticElement. */
    public synchronized void setTotalStatistic(int ecgId, String jsonArray) {
        statistics.put(ecgId, jsonArray);
    }

    /** The record's doctor-edited statistic (report/lasted): a JSON array of StatisticElement. */
    public synchronized void setDoctorResult(int ecgId, String jsonArray) {
        doctorResults.put(ecgId, jsonArray);
    }

    /** The account's alarm settings (AlarmSettingModel JSON); null = none stored (empty answer). */
    public synchronized void setAlarmSetting(long accountId, String json) {
        alarmSettings.remove(accountId);
        if (json != null) {
            alarmSettings.put(accountId, JsonParser.parseString(json).getAsJsonObject());
        }
    }

    /** The newest app version offered (the installed versionCode is 18). */
    public synchronized void setAppVersion(int versionCode, String versionDisplay, String releaseNote, boolean forceUpdate) {
        String name = "ObviFen-" + versionCode + ".apk";
        appVersion = obj("versionCode", versionCode, "versionDisplay", versionDisplay, "releaseNote", releaseNote,
                "appPath", "/api/files?filename=" + name, "forceUpdate", forceUpdate);
        // not an installable package: the stand-in has no build of that version
        files.put(name, ("ObviFen " + versionDisplay + " (stand-in)").getBytes(StandardCharsets.UTF_8));
    }

    /** The newest patch firmware, served at its appPath with Content-Length; null versionDisplay = none. */
    public synchronized void setFirmware(String versionDisplay, byte[] image) {
        firmware = versionDisplay == null ? null
                : obj("versionDisplay", versionDisplay, "appPath", "/api/files?filename=FitPatchUpdata.hex");
        files.put("FitPatchUpdata.hex", image);
    }

    /** The charging-stand version answered as plain text ("0", "1", "2"); null = empty body. */
    public synchronized void setRechargeStandVersion(String version) {
        rechargeStandVersion = version;
    }

    /** The account's saved location {"latitude","longitude"} as JSON, or null. */
    public synchronized String getLocation(long accountId) {
        return locations.containsKey(accountId) ? locations.get(accountId).toString() : null;
    }

    /**
     * Seeds a service card the account holds (ServiceCardModel JSON with its authCode) and the users
     * who activated it (a JSON array of ActivateUserModel): activation itself never succeeds here.
     */
    public synchronized void addServiceCard(long accountId, String cardJson, String activatedUsers) {
        JsonObject card = JsonParser.parseString(cardJson).getAsJsonObject();
        if (!serviceCards.containsKey(accountId)) {
            serviceCards.put(accountId, new JsonArray());
        }
        serviceCards.get(accountId).add(card);
        cardUsers.put(str(card, "authCode"), activatedUsers);
    }

    /** The patch info the app reported for this MAC (FitpatchModel JSON), or null. */
    public synchronized String getFitpatch(String mac) {
        return fitpatches.containsKey(mac) ? fitpatches.get(mac).toString() : null;
    }

    /** Contents of the log files uploaded so far, oldest first. */
    public synchronized List<String> getLogFiles() {
        List<String> texts = new ArrayList<>();
        for (String name : logFiles) {
            texts.add(new String(files.get(name), StandardCharsets.UTF_8));
        }
        return texts;
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Call call = null;
        try {
            call = new Call(exchange);
            String token = exchange.getRequestHeaders().getFirst("token");
            Long deadline = token == null ? null : tokenDeadlines.get(token);
            if (deadline != null && deadline > System.currentTimeMillis()) {
                call.me = tokenOwners.get(token);
            }
            boolean open = false;
            for (String prefix : PUBLIC_PATHS) {
                open |= call.path.startsWith(prefix);
            }
            if (!open) {
                call.me();
            }
            Object answer = route(call);
            send(exchange, 200, call.contentType, answer instanceof byte[] ? (byte[]) answer
                    : (answer == null ? "" : answer.toString()).getBytes(StandardCharsets.UTF_8));
        } catch (Fail e) {
            send(exchange, e.status, JSON, e.body());
        } catch (RuntimeException e) {
            send(exchange, 500, JSON, new Fail(500, 500, String.valueOf(e)).body());
        }
    }

    private Object route(Call c) {
        JsonArray list = new JsonArray();
        switch (c.path) {
            // ---- accounts
            case "/login":
                return login(c.param("username"), c.param("password"));
            case "/api/verification/captcha":
                lastCaptcha = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
                c.contentType = "image/png";
                return png(lastCaptcha, 100, 44);
            case "/api/account/register/verification":
                if (lastCaptcha == null || !lastCaptcha.equals(c.param("captcha").trim())) {
                    throw new Fail(400, 1003, "图形验证码错误");
                }
                lastCaptcha = null;
                if (phones.containsKey(c.param("phone"))) {
                    throw new Fail(400, 1005, "该手机号已注册");
                }
                return issueSms(c.param("phone"));
            case "/api/register": {
                JsonObject r = c.json();
                String phone = str(r, "phone");
                checkSms(phone, str(r, "verifyCode"));
                if (phones.containsKey(phone)) {
                    throw new Fail(400, 1005, "该手机号已注册");
                }
                checkPassword(str(r, "password"));
                smsCodes.remove(phone);
                merge(users.get(createAccount(phone, str(r, "password"))), obj("agentCode", r.has("code") ? str(r, "code") : null));
                return "";
            }
            case "/api/account/changePassword/sendSmsCode":
                registered(c.param("phone"));
                return issueSms(c.param("phone"));
            case "/api/account/changePassword": {
                long id = registered(c.param("phone"));
                checkSms(c.param("phone"), c.param("verifyCode"));
                checkPassword(c.param("password"));
                smsCodes.remove(c.param("phone"));
                passwords.put(id, c.param("password"));
                return "";
            }
            case "/api/account/getJson":
                return userView(Long.parseLong(c.param("id")));
            case "/api/account/saveJson": {
                JsonObject fields = c.json();
                for (String key : new String[]{"id", "phone", "expirationTime", "limitUserNum", "agentCode"}) {
                    fields.remove(key);   // not the app's to change
                }
                merge(user(Long.parseLong(c.param("id"))), fields);
                return "";
            }
            case "/api/account/find": {
                Long id = phones.get(c.param("phone"));
                return id == null ? "" : userView(id);
            }
            case "/api/account/avatar": {
                String path = "/api/images?filename=" + keep("avatar" + c.me(), ".png", c.body);
                user(c.me()).addProperty("imagepath", path);
                c.contentType = TEXT;
                return path;
            }
            case "/api/images":
            case "/api/files": {
                String name = c.param("filename");
                if (files.get(name) == null) {
                    throw new Fail(404, 404, "没有文件 " + name);
                }
                c.contentType = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".txt") ? TEXT
                        : name.matches(".*\\.(png|jpg)") ? "image/png" : "application/octet-stream";
                return files.get(name);
            }
            case "/api/activation/authorizationCode/activate":
                return obj("success", false, "expirationTime", "", "token", "", "message", "服务需购买后开通，此授权码不能激活");
            case "/api/activation/authorizationCode/getUserAuthCodeList":
                return serviceCards.containsKey(c.me()) ? serviceCards.get(c.me()) : list;
            // ---- family
            case "/api/account/bindRequest":
                return bindRequest(c.me(), c.json());
            case "/api/account/bind/read":
                for (JsonObject r : bindRequests) {
                    if (str(r, "id").equals(c.param("id"))) {
                        r.addProperty("read", true);
                        return "";
                    }
                }
                throw new Fail(404, 1010, "没有这个请求");
            case "/api/account/bindResponseRecords":
                for (JsonObject r : bindRequests) {
                    if (str(r, "targetAccountId").equals(String.valueOf(c.me()))) {
                        list.add(r);
                    }
                }
                return list;
            case "/api/account/bind/listjson":
                for (long id : members(c.me())) {
                    list.add(userView(id));
                }
                return list;
            // ---- location
            case "/api/location/saveJson": {
                JsonObject body = c.json();
                String account = str(body, "accountId");
                locations.put(account.matches("\\d+") ? Long.parseLong(account) : c.me(),
                        obj("latitude", body.get("latitude"), "longitude", body.get("longitude")));
                return "";
            }
            case "/api/location/geocoder": {
                String[] latLng = c.param("location").split(",");
                double lat = Double.parseDouble(latLng[0]), lng = Double.parseDouble(latLng[1]);
                return obj("result", obj("formatted_address", String.format(Locale.ROOT, "%s%.4f°, %s%.4f° 附近",
                        lat >= 0 ? "北纬" : "南纬", Math.abs(lat), lng >= 0 ? "东经" : "西经", Math.abs(lng))));
            }
            // ---- ECG records
            case "/api/ecg/record":
                if (c.has("id")) {
                    records.remove(record(Integer.parseInt(c.param("id"))).get("id").getAsInt());
                    return "";
                }
                return c.body.length > 0 ? addRecord(c.me(), c.json()) : listRecords(c);
            case "/api/ecg/record/unfinished": {
                JsonObject open = openRecord(c.me());
                return open == null ? "" : open;
            }
            case "/api/ecg/record/cleanOfflineData":
                for (JsonObject r : new ArrayList<>(records.values())) {
                    if (owner(r) == c.me() && str(r, "type").equals("3") && !r.has("timeend")) {
                        records.remove(r.get("id").getAsInt());
                    }
                }
                return "";
            case "/api/ecg/fitpatch-h1/saveJson": {
                JsonObject patch = c.json();
                fitpatches.put(str(patch, "mac"), patch);
                return "";
            }
            // ---- settings, dictionaries, versions
            case "/api/sys/dict/allergy":
                return dict(ALLERGY);
            case "/api/sys/dict/sleep-quality":
                return dict(SLEEP);
            case "/api/account/sleep/putSleepQuality":
                sleepAnswers.put(c.me(), obj("key", c.param("tag"), "value", lookup(SLEEP, c.param("tag"))));
                return "";
            case "/api/account/sleep/getSleepQuality":
                return sleepAnswers.containsKey(c.me()) ? sleepAnswers.get(c.me()) : "";
            case "/api/news/listjson":
                for (int i = 1; i <= TUTORIALS.length; i++) {
                    list.add(obj("title", TUTORIALS[i - 1], "redirectUrl", getUrl() + "/api/files?filename=tutorial" + i + ".html"));
                }
                return list;
            case "/api/organization/find":
                for (String[] h : HOSPITALS) {
                    list.add(obj("id", h[0], "name", h[1]));
                }
                return list;
            case "/api/organizationUser/getDoctors":
                for (String[] d : DOCTORS) {
                    if (d[0].equals(c.param("orgId"))) {
                        list.add(obj("organizationUserId", d[1], "organizationUserName", d[2] + d[3]));
                    }
                }
                return list;
            case "/api/app/info":
                list.add("ObviFen 心电贴，随时随地测心电");
                list.add(getUrl() + "/api/files?filename=tutorial1.html");
                list.add(getUrl() + "/api/images?filename=intro1.jpg");
                return obj("storeUrl", getUrl() + "/api/files?filename=tutorial1.html", "share", list);
            case "/api/app/sign":
                c.contentType = TEXT;
                return "obvifen-stand-in-sign";
            case "/api/sys/soft/FitPatch-H1/4":
                return appVersion;
            case "/api/sys/soft/FitPatch-H1/1":
                return firmware == null ? "" : firmware;
            case "/api/rechargeStand/version":
                c.contentType = TEXT;
                return rechargeStandVersion == null ? "" : rechargeStandVersion;
            case "/api/logfile":
                logFiles.add(keep("log" + (c.me == null ? "" : c.me), ".txt", c.body));
                return "";
            case "/api/sys/log/saveJson":
            case "/api/sys/log/batchSaveJson":
                return "";   // single log records: no caller
            default:
                return routeWithIds(c);
        }
    }

    /** The paths that carry an id. */
    private Object routeWithIds(Call c) {
        String p = c.path;
        String[] m;
        if ((m = match("/api/account/bind/(\\d+)/agree", p)) != null) {
            return agree(c.me(), Long.parseLong(m[1]));
        }
        if ((m = match("/api/account/unbind/(\\d+)", p)) != null) {
            members(c.me()).remove(Long.parseLong(m[1]));
            members(Long.parseLong(m[1])).remove(c.me());
            return "";
        }
        if (p.startsWith("/api/authcode/")) {
            String users = cardUsers.get(p.substring("/api/authcode/".length()));
            return users == null ? "[]" : users;
        }
        if ((m = match("/api/location/account/(\\d+)", p)) != null) {
            JsonObject location = locations.get(Long.parseLong(m[1]));
            return location == null ? "" : location;
        }
        if ((m = match("/api/ecg/record/(\\d+)", p)) != null) {
            return record(Integer.parseInt(m[1]));
        }
        if ((m = match("/api/ecg/(\\d+)/(close|uploadTime)", p)) != null) {
            JsonObject record = record(Integer.parseInt(m[1]));
            JsonObject fields = c.json();
            fields.remove("id");
            fields.remove("accountId");
            fields.remove("vip");
            merge(record, fields);
            if (m[2].equals("close") && !record.has("timeend")) {
                record.addProperty("timeend", now());
            }
            return "";
        }
        if ((m = match("/api/ecg/(\\d+)/(report/lasted|totalstatistic|event)", p)) != null) {
            int id = record(Integer.parseInt(m[1])).get("id").getAsInt();
            Map<Integer, String> store = m[2].equals("event") ? events : m[2].equals("totalstatistic") ? statistics : doctorResults;
            return store.containsKey(id) ? store.get(id) : "[]";
        }
        if ((m = match("/api/ecg/shareReport/getShareCode/(\\d+)", p)) != null) {
            c.contentType = TEXT;
            return String.format(Locale.ROOT, "%06d", record(Integer.parseInt(m[1])).get("id").getAsLong() * 7919 % 1000000);
        }
        if ((m = match("/api/account/(\\d+)/ecg/alarmSetting/(getJson|saveJson)", p)) != null) {
            long id = Long.parseLong(m[1]);
            if (m[2].equals("saveJson")) {
                if (!alarmSettings.containsKey(id)) {
                    alarmSettings.put(id, new JsonObject());
                }
                merge(alarmSettings.get(id), c.json());
                return "";
            }
            return alarmSettings.containsKey(id) ? alarmSettings.get(id) : "";
        }
        throw new Fail(404, 404, "没有这个接口 " + p);
    }

    // ---------------------------------------------------------------- the answers

    private JsonObject login(String phone, String password) {
        Long id = phones.get(phone);
        if (id == null || !passwords.get(id).equals(password)) {
            throw new Fail(400, 1007, "用户名或密码错误");
        }
        String code = str(users.get(id), "agentCode");
        return obj("token", issueToken(id), "accountId", id, "expired", tokenLifetimeSeconds, "limitUserNum", LIMIT_USER_NUM,
                "code", code.matches("\\d{1,9}") ? Integer.parseInt(code) : 0);
    }

    private String issueSms(String phone) {
        if (!phone.matches("1\\d{10}")) {
            throw new Fail(400, 1009, "手机号格式不正确");
        }
        smsCodes.put(phone, String.format(Locale.ROOT, "%06d", random.nextInt(1000000)));
        return "";
    }

    private void checkSms(String phone, String code) {
        if (code == null || !code.equals(smsCodes.get(phone))) {
            throw new Fail(400, 1004, "短信验证码错误");
        }
    }

    private static void checkPassword(String password) {
        if (password == null || !password.matches("[a-zA-Z0-9]{4,12}")) {
            throw new Fail(400, 1008, "密码须为4-12位字母或数字");
        }
    }

    private long registered(String phone) {
        Long id = phones.get(phone);
        if (id == null) {
            throw new Fail(404, 1006, "该手机号未注册");
        }
        return id;
    }

    private JsonObject user(long id) {
        JsonObject user = users.get(id);
        if (user == null) {
            throw new Fail(404, 404, "用户不存在");
        }
        return user;
    }

    /** The profile as read: keys turned into display text, hospital and doctor filled in from their ids. */
    private JsonObject userView(long id) {
        JsonObject view = user(id).deepCopy();
        if (view.has("sport")) {
            view.addProperty("sport", lookup(SPORT, str(view, "sport")));
        }
        if (view.has("allergy")) {
            StringBuilder text = new StringBuilder();
            for (String key : str(view, "allergy").split(",")) {
                text.append(text.length() > 0 ? "," : "").append(lookup(ALLERGY, key));
            }
            view.addProperty("allergy", text.toString());
        }
        if (view.has("organizationId")) {
            view.add("organization", obj("id", str(view, "organizationId"), "name", lookup(HOSPITALS, str(view, "organizationId"))));
        }
        for (String[] d : DOCTORS) {
            if (d[1].equals(str(view, "organizationUserId"))) {
                view.add("organizationUser", obj("id", d[1], "lastName", d[2], "firstName", d[3]));
            }
        }
        return view;
    }

    private String bindRequest(long me, JsonObject body) {
        long target = Long.parseLong(str(body, "targetAccountId"));
        user(target);
        if (target == me || members(me).contains(target)) {
            throw new Fail(400, 1010, target == me ? "不能添加自己" : "已是家人");
        }
        JsonObject self = users.get(me);
        bindRequests.add(obj("id", String.valueOf(nextRequestId++), "accountId", String.valueOf(me),
                "targetAccountId", String.valueOf(target), "phone", str(self, "phone"), "fullName", str(self, "fullName"),
                "imagepath", self.has("imagepath") ? str(self, "imagepath") : null,
                "verificationInfo", str(body, "verificationInfo"), "status", "1"));
        return "";
    }

    private String agree(long me, long requester) {
        for (JsonObject r : bindRequests) {
            if (str(r, "accountId").equals(String.valueOf(requester)) && str(r, "targetAccountId").equals(String.valueOf(me))
                    && str(r, "status").equals("1")) {
                r.addProperty("status", "2");
                members(me).add(requester);
                members(requester).add(me);
                return "";
            }
        }
        throw new Fail(404, 1010, "没有待处理的添加请求");
    }

    private Set<Long> members(long accountId) {
        if (!family.containsKey(accountId)) {
            family.put(accountId, new LinkedHashSet<Long>());
        }
        return family.get(accountId);
    }

    private JsonObject addRecord(long me, JsonObject body) {
        JsonObject open = openRecord(me);
        if (open != null) {
            throw new Fail(400, 1002, "上一次测量还未结束", open);
        }
        JsonObject record = body.deepCopy();
        int id = nextRecordId++;
        merge(record, obj("id", id, "accountId", me, "vip", isFuture(str(users.get(me), "expirationTime"))));
        if (!record.has("status")) {
            record.addProperty("status", 1);
        }
        if (!record.has("timebegin")) {
            record.addProperty("timebegin", now());
        }
        records.put(id, record);
        sleepAnswers.remove(me);   // each measurement asks for its own sleep quality
        return record;
    }

    /** The owner's records, newest first, whose timebegin starts with q, from offset, at most limit. */
    private JsonArray listRecords(Call c) {
        String account = c.has("accountId") ? c.param("accountId") : "";
        long owner = account.isEmpty() ? c.me() : Long.parseLong(account);
        String date = c.has("q") ? c.param("q") : "";
        int offset = c.has("offset") ? Integer.parseInt(c.param("offset")) : 0;
        int limit = c.has("limit") ? Integer.parseInt(c.param("limit")) : Integer.MAX_VALUE;
        JsonArray list = new JsonArray();
        int skipped = 0;
        for (JsonObject r : records.descendingMap().values()) {
            if (owner(r) == owner && str(r, "timebegin").startsWith(date) && list.size() < limit && skipped++ >= offset) {
                list.add(r);
            }
        }
        return list;
    }

    /** The owner's newest record without a timeend, or null. */
    private JsonObject openRecord(long owner) {
        for (JsonObject r : records.descendingMap().values()) {
            if (owner(r) == owner && !r.has("timeend")) {
                return r;
            }
        }
        return null;
    }

    private JsonObject record(int id) {
        JsonObject record = records.get(id);
        if (record == null) {
            throw new Fail(404, 404, "没有这条记录 " + id);
        }
        return record;
    }

    private static long owner(JsonObject record) {
        return record.get("accountId").getAsLong();
    }

    /** Stores an uploaded file under a new name. @return the name */
    private String keep(String prefix, String suffix, byte[] data) {
        String name = prefix + "_" + nextFileId++ + suffix;
        files.put(name, data);
        return name;
    }
}
