/*
 * BackendServer: a stand-in for the app's backend API, which can't be had.
 * The tests start it in-process and the README's example run starts it alone:
 *
 *     java stubs/server/local/backend/BackendServer.java <port> <data.json>
 *
 * It answers every API path the app calls from the data file, and keeps
 * writes (registration, favourites, delivery list, push flags, links, check-ins, cart ...) in
 * memory only, so later reads show them; the file itself is never written. JDK only.
 *
 * Routing. Paths containing "/api/" are API calls, matched on their last path segment (e.g.
 * /fi/fi/app/api/mpl/v4/getAccountInfo/ -> "getAccountInfo"); unknown names answer HTTP 404.
 * Parameters come from the query string and from a urlencoded or multipart body. Other paths:
 * ".../multipleChoiceProducts.json" answers the data's array, ".../v1/profile" the LINE profile,
 * "/img/..." a generated PNG (or an icon uploaded through updateAccount), anything else a small
 * HTML page titled with its path.
 *
 * Data file: one JSON object. Lists are arrays of records with the JSON keys the app's models
 * read. A "{base}" inside any string is replaced by http://<Host header> when answering.
 *   members            accounts: Account fields plus barcodeNo, barcodePin, app_auth_salt and the
 *                      private restore keys password (mail restore), restoreResult (a code that
 *                      restoreAccount answers for this member, e.g. 203 or 205). The member is
 *                      the one whose barcodeNo (else mgid) the request sends, else the first.
 *   newMember          template for accounts made by registAccountApp
 *   products (jan), shops (shop_cd), news (newsid), events (event_id): catalogs. The lists
 *   favoriteProducts, delivery, cart (by jan), favoriteShops, recommendedShops, checkins (by
 *   shop_cd), favoriteArticles (by newsid), favoriteEvents (by event_id) hold references (a
 *   code string or a record) that are answered merged with the catalog record.
 *   gifts, hemmingSettings, pageHistory, nearbyInfo (has shop_cd), generalList: plain lists.
 *   checkInMile, stampImageUrl, maintenance (true: getGeneralList answers 40001), reviewCount,
 *   shoppingPageInfo, voiceUi ({text: reply, "*": fallback}), cartHeader, lineProfile,
 *   searchSuggest ({category_list, sku_list}: getSearchSuggest answers the records whose names
 *   contain its keyword),
 *   multipleChoiceProducts, restoreSalt (default "RESTORE_SALT_PLACEHOLDER", as in the app).
 *   errors             {endpoint or "*": spec}. spec is a resultCode (answered with an
 *                      errorMessage) or an object: resultCode, errorMessage (null leaves it out),
 *                      status (HTTP status), body (raw non-JSON body), delayMs, times (applies to
 *                      the next n requests only), other keys are added to the reply.
 */
package local.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class BackendServer {

    /** One logged request. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String endpoint;
        public final Map<String, String> params;

        Request(String method, String path, String endpoint, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.endpoint = endpoint;
            this.params = Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder(method + " " + path + " [" + endpoint + "]");
            for (Map.Entry<String, String> e : params.entrySet()) {
                String v = e.getValue();
                b.append(' ').append(e.getKey()).append('=').append(v.length() > 60 ? v.substring(0, 60) + "..." : v);
            }
            return b.toString();
        }
    }

    /** Thrown by a handler to answer a non-zero resultCode with an errorMessage. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final long code;

        Fail(long code, String message) {
            super(message);
            this.code = code;
        }
    }

    interface Handler {
        Map<String, Object> handle(Call c);
    }

    /** What a handler sees of one API request. */
    final class Call {
        final Map<String, String> params;

        Call(Map<String, String> params) {
            this.params = params;
        }

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        Map<String, Object> member() {
            for (String key : new String[] {"barcodeNo", "mgid"}) {
                if (!p(key).isEmpty()) {
                    Map<String, Object> m = find(list("members"), key, p(key));
                    if (m == null) throw new Fail(201, "No member with " + key + " " + p(key));
                    return m;
                }
            }
            if (list("members").isEmpty()) throw new Fail(201, "The data has no members");
            return map(list("members").get(0));
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final Set<String> PRIVATE = Set.of("barcodePin", "password", "app_auth_salt", "restoreResult", "creditCardPin");
    private static final ZoneId ZONE = ZoneId.of("Europe/Helsinki");

    private final Map<String, Object> data;
    private final Map<String, Handler> api = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<Request> log = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService pool;
    private volatile boolean verbose;

    // ---------------------------------------------------------------- public API

    /** Starts on 127.0.0.1:port (0 picks a free port) with the given data; IO errors are unchecked. */
    public static BackendServer start(int port, String dataJson) {
        Object parsed = parse(dataJson);
        if (!(parsed instanceof Map)) throw new IllegalArgumentException("The data must be a JSON object");
        BackendServer s = new BackendServer(map(parsed));
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::exchange);
        s.http.start();
        return s;
    }

    public static BackendServer start(int port, Path dataFile) {
        try {
            return start(port, new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT/ , the value url_corporate_domain should hold. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public List<Request> requests() {
        return new ArrayList<>(log);
    }

    public List<Request> requests(String endpoint) {
        List<Request> out = new ArrayList<>();
        for (Request r : log) if (r.endpoint.equals(endpoint)) out.add(r);
        return out;
    }

    public void clearRequests() {
        log.clear();
    }

    /** A copy of the current value under a top-level data key (maps, lists, String, Long, Double, Boolean). */
    public synchronized Object data(String key) {
        return parse(write(data.get(key)));
    }

    /** The whole current data as JSON. */
    public synchronized String dataJson() {
        return write(data);
    }

    /** Replaces a top-level data key, e.g. setData("errors", "{\"getAccountInfo\": 201}"). */
    public synchronized void setData(String key, String json) {
        data.put(key, parse(json));
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: java BackendServer.java <port> <data.json>");
            System.exit(2);
        }
        BackendServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        s.verbose = true;
        System.out.println("Backend stand-in on " + s.baseUrl() + " answering from " + args[1]);
    }

    // ---------------------------------------------------------------- endpoints

    private BackendServer(Map<String, Object> data) {
        this.data = data;
        // account
        on("getAccountInfo", c -> {
            Map<String, Object> out = new LinkedHashMap<>(c.member());
            out.keySet().removeAll(PRIVATE);
            return out;
        });
        on("registAccountApp", c -> {
            Map<String, Object> m = map(parse(write(data.getOrDefault("newMember", new LinkedHashMap<>()))));
            m.put("barcodeNo", nextBarcodeNo());
            m.put("barcodePin", String.format("%04d", random.nextInt(10000)));
            m.put("app_auth_salt", hex(16));
            m.put("device_token", c.p("deviceToken"));
            if (!c.p("adID").isEmpty()) m.put("adid", c.p("adID"));
            list("members").add(m);
            return obj("barcodeNo", m.get("barcodeNo"), "barcodePin", m.get("barcodePin"), "app_auth_salt", m.get("app_auth_salt"));
        });
        on("restoreAccount", this::restore);
        on("checkBarcodePin", c -> {
            Map<String, Object> m = find(list("members"), "barcodeNo", c.p("nowBarcodeNo"));
            if (m == null) throw new Fail(201, "No member with this barcode number");
            if (!str(m, "barcodePin").equals(c.p("nowBarcodePin"))) throw new Fail(202, "Wrong PIN");
            return obj("app_auth_key", m.get("app_auth_salt"), "app_auth_salt", m.get("app_auth_salt"));
        });
        on("updateAccount", c -> {
            Map<String, Object> m = c.member();
            copy(c, m, "nickName", "nickName", "gender", "gender", "birthday", "birthday", "deviceToken", "device_token", "adID", "adid");
            String icon = c.params.getOrDefault("iconFile", "");
            if (icon.equals("DELETE")) {
                m.put("userIconImage", "");
                m.put("isUserIconImage", 0L);
            } else if (!icon.isEmpty()) {
                String path = "/img/icon/" + str(m, "barcodeNo") + "-" + (uploads.size() + 1) + ".jpg";
                uploads.put(path, Base64.getMimeDecoder().decode(icon.replace(' ', '+')));
                m.put("userIconImage", "{base}" + path);
                m.put("isUserIconImage", 1L);
            }
            return obj();
        });
        on("getPushStatus", c -> obj("remindMessageFlag", str(c.member(), "remindMessageFlag"), "campaignMessageFlag", str(c.member(), "campaignMessageFlag")));
        on("registPushStatus", c -> {
            copy(c, c.member(), "remindMessageFlag", "remindMessageFlag", "campaignMessageFlag", "campaignMessageFlag");
            return obj();
        });
        on("getAutoLoginUrl", c -> {
            String r = c.p("redirectUrl");
            if (r.isEmpty()) throw new Fail(202, "No redirectUrl");
            return obj("loginUrl", r + (r.contains("?") ? "&" : "?") + "autologin=1");
        });
        // links: set or clear an id on the member
        on("linkMujiCard", c -> link(c, "creditCardNo", c.p("creditCardNo"), 201));
        on("unlinkMujiCard", c -> link(c, "creditCardNo", "", 0));
        on("linkNetstoreConfirm", c -> link(c, "netstoreId", c.p("netstoreId").isEmpty() ? "net-" + str(c.member(), "barcodeNo") : c.p("netstoreId"), 201));
        on("unlinkNetstore", c -> link(c, "netstoreId", "", 0));
        on("linkSns", c -> link(c, snsField(c), c.p("userId"), 201));
        on("unlinkSns", c -> link(c, snsField(c), "", 0));
        on("linkLineUserId", c -> link(c, "lineuserid", c.p("lineuserId"), 801));
        on("unlinkLineUserId", c -> link(c, "lineuserid", "", 0));
        // gifts, cart, delivery, favourite products
        on("getGiftList", c -> page(c, "gifts", matching(list("gifts"), c, "giftType", "activeFlag")));
        on("hasShoppingCart", c -> obj("hasShoppingCart", !list("cart").isEmpty()));
        on("getPassportCart", c -> page(c, "items", join(list("cart"), "products", "jan")));
        on("clearPassportCart", c -> {
            list("cart").clear();
            return obj();
        });
        on("addCart", c -> {
            if (c.p("jan").isEmpty()) throw new Fail(202, "No jan");
            Map<String, Object> item = find(list("cart"), "jan", c.p("jan"));
            if (item == null) list("cart").add(item = obj("jan", c.p("jan"), "qty", 0L));
            item.put("qty", num(item.get("qty")) + (c.p("qty").isEmpty() ? 1 : num(c.p("qty"))));
            return obj();
        });
        on("getDeliveryList", c -> page(c, "items", join(list("delivery"), "products", "jan")));
        on("registDeliveryList", c -> {
            Object items;
            try {
                items = parse(c.p("items"));
            } catch (RuntimeException e) {
                items = null;
            }
            if (!(items instanceof List)) throw new Fail(105, "The items parameter is not a JSON array");
            list("delivery").clear();
            list("delivery").addAll(list(items));
            return obj();
        });
        on("getFavoriteProductList", c -> page(c, "items", join(list("favoriteProducts"), "products", "jan")));
        on("addFavoriteProduct", c -> add(c, "favoriteProducts", "jan", "add_date"));
        on("deleteFavoriteProduct", c -> remove(c, "favoriteProducts", "jan"));
        on("getHemmingSettingList", c -> page(c, "hemming_setting_list", list("hemmingSettings")));
        on("getPageHistory", c -> page(c, "page_history", list("pageHistory")));
        // shops
        on("getFavoriteStoreList", c -> {
            List<Object> shops = join(list("favoriteShops"), "shops", "shop_cd");
            if ("regdate_desc".equals(c.p("sort_key"))) Collections.reverse(shops);
            return page(c, "shops", shops);
        });
        on("addFavoriteStore", c -> add(c, "favoriteShops", "shop_cd", "regdate"));
        on("deleteFavoriteStore", c -> remove(c, "favoriteShops", "shop_cd"));
        on("getFavoriteStore", c -> obj("favorite", indexOf(list("favoriteShops"), "shop_cd", c.p("shop_cd")) >= 0 ? "1" : "0"));
        on("getNearbyStoreList", c -> page(c, "shops", withFavorite(nearby(c))));
        on("getOfficialRecommendStoreList", c -> page(c, "shops", withFavorite(join(list("recommendedShops"), "shops", "shop_cd"))));
        // news and articles
        on("getMujiNewsList", c -> page(c, "news", list("news")));
        on("getMujiNewsDetail", c -> obj(record("news", "newsid", c.p("newsid"))));
        on("readNews", c -> {
            record("news", "newsid", c.p("newsId").isEmpty() ? c.p("newsid") : c.p("newsId")).put("new_flag", 0L);
            return obj();
        });
        on("getFavoriteArticle", c -> page(c, "news", join(list("favoriteArticles"), "news", "newsid")));
        on("addFavoriteArticle", c -> add(c, "favoriteArticles", "newsid", "add_date"));
        on("deleteFavoriteArticle", c -> remove(c, "favoriteArticles", "newsid"));
        // check-ins (history newest first)
        on("getCheckinHistory", c -> page(c, "checkin", reversed(join(list("checkins"), "shops", "shop_cd"))));
        on("getCountryCheckinHistory", c -> {
            Map<String, Object> firstPerPlace = new LinkedHashMap<>();
            for (Object o : join(list("checkins"), "shops", "shop_cd")) firstPerPlace.putIfAbsent(str(map(o), "country_pref_cd"), o);
            return page(c, "checkin", new ArrayList<>(firstPerPlace.values()));
        });
        on("checkIn", this::checkIn);
        // events and nearby information
        on("getStoreEvents", c -> page(c, "events", withCode(list("events"), c.p("shop_cd"))));
        on("getFavoriteEvents", c -> page(c, "events", join(list("favoriteEvents"), "events", "event_id")));
        on("updateFavoriteEvent", c -> "0".equals(c.p("favorite_flag")) ? remove(c, "favoriteEvents", "event_id") : add(c, "favoriteEvents", "event_id", "regist_ymdhms"));
        on("getNearByInfoDigest", c -> page(c, "info_list", withCode(list("nearbyInfo"), c.p("shop_cd"))));
        on("getNearByInfoAll", c -> {
            List<Object> out = new ArrayList<>();
            for (Object s : withCode(list("shops"), c.p("shop_cd"))) {
                List<Object> infos = withCode(list("nearbyInfo"), str(map(s), "shop_cd"));
                if (!infos.isEmpty()) out.add(obj("shop_name", str(map(s), "shop_name"), "link_url", str(map(s), "shop_url"), "info_list", infos));
            }
            return page(c, "shop_list", out);
        });
        // configuration and content
        on("getGeneralList", c -> {
            Map<String, Object> out = page(c, "masterList", list("generalList"));
            if (truthy(data.get("maintenance"))) out.put("resultCode", 40001L);
            return out;
        });
        on("getUserReviewCount", c -> obj("data", data.getOrDefault("reviewCount", new LinkedHashMap<>())));
        on("getShoppingPageInfo", c -> obj(map(data.getOrDefault("shoppingPageInfo", new LinkedHashMap<>()))));
        on("getSearchSuggest", c -> {
            Map<String, Object> all = map(data.getOrDefault("searchSuggest", new LinkedHashMap<>()));
            return obj("category_list", containing(list(all.getOrDefault("category_list", new ArrayList<>())), c.p("keyword"), "category_name_tree"),
                    "sku_list", containing(list(all.getOrDefault("sku_list", new ArrayList<>())), c.p("keyword"), "item_sku_name", "item_name", "sku_name"));
        });
        on("voiceUi", c -> {
            Map<String, Object> answers = map(data.getOrDefault("voiceUi", new LinkedHashMap<>()));
            Object hit = answers.containsKey(c.p("text")) ? answers.get(c.p("text")) : answers.get("*");
            if (hit == null) throw new Fail(201, "No voice answer for this text");
            return obj(map(hit));
        });
        // server_url-based legacy paths and the LINE profile
        on("getNetUserRegistHeader", c -> obj("cartHeader", data.getOrDefault("cartHeader", new LinkedHashMap<>())));
        on("getSNSConnectInfo", c -> obj("has_facebook", has(c.member(), "facebookId"), "has_twitter", has(c.member(), "twitterId"), "has_mixi", has(c.member(), "mixiId")));
        on("getFacebookAuthStatus", c -> obj("fb_status", has(c.member(), "facebookId")));
        on("submitSNS", this::share);
        on("shareMessage", this::share);
        on("profile", c -> obj(map(data.getOrDefault("lineProfile", new LinkedHashMap<>()))));
    }

    private void on(String name, Handler h) {
        api.put(name, h);
    }

    private Map<String, Object> restore(Call c) {
        String type = c.p("idType").isEmpty() ? c.p("restoreType") : c.p("idType");
        String no = c.p("oldBarcodeNo"), pin = c.p("oldBarcodePin");
        String field, id, secretField = null, secret = null;
        switch (type) {
            case "A": field = "barcodeNo"; id = no; secretField = "barcodePin"; secret = pin; break;
            case "N": field = "ecMailAddress"; id = no; secretField = "password"; secret = pin; break;
            case "C": field = "creditCardNo"; id = pin; secretField = "birthday"; secret = no; break;
            case "L": case "L2": field = "lineuserid"; id = no; break;
            case "apple": field = "appleId"; id = no; break;
            case "google": field = "googleId"; id = no; break;
            case "FACEBOOK": field = "facebookId"; id = c.p("restoreId"); break;
            default: throw new Fail(202, "Unknown id type " + type);
        }
        Map<String, Object> m = id.isEmpty() ? null : find(list("members"), field, id);
        if (m == null) throw new Fail(201, "No member with this " + field);
        if (type.startsWith("L") && !pin.equals(md5(data.getOrDefault("restoreSalt", "RESTORE_SALT_PLACEHOLDER") + id))) {
            throw new Fail(202, "Wrong LINE id hash");
        }
        if (secretField != null && !str(m, secretField).equals(secret)) throw new Fail(202, "Wrong " + secretField);
        if (num(m.get("restoreResult")) != 0) throw new Fail(num(m.get("restoreResult")), "Restore refused for this member");
        return obj("barcodeNo", m.get("barcodeNo"), "app_auth_salt", m.get("app_auth_salt"), "app_auth_key", m.get("app_auth_salt"));
    }

    private Map<String, Object> checkIn(Call c) {
        Map<String, Object> m = c.member();
        Map<String, Object> shop = record("shops", "shop_cd", c.p("shop_cd"));
        String now = now();
        for (Object o : list("checkins")) {
            if (key(o, "shop_cd").equals(c.p("shop_cd")) && str(map(o), "checkin_datetime").startsWith(now.substring(0, 8))) {
                throw new Fail(301, "Already checked in at this shop today");
            }
        }
        long mile = num(shop.containsKey("mile") ? shop.get("mile") : data.get("checkInMile"));
        Map<String, Object> stamp = obj("shop_cd", c.p("shop_cd"), "stamp_id", c.p("stamp_id"), "stamp_index", list("checkins").size() + 1L,
                "checkin_datetime", now, "mile", mile, "stamp_img", str(data, "stampImageUrl"));
        list("checkins").add(stamp);
        m.put("totalMile", num(m.get("totalMile")) + mile);
        return obj(stamp);
    }

    private Map<String, Object> link(Call c, String field, String value, long takenCode) {
        Map<String, Object> m = c.member();
        if (takenCode != 0 && value.isEmpty()) throw new Fail(202, "No id to link");
        for (Object o : list("members")) {
            if (!value.isEmpty() && o != m && value.equals(str(map(o), field))) throw new Fail(takenCode, "Linked to another member already");
        }
        m.put(field, value);
        return obj();
    }

    private static String snsField(Call c) {
        switch (c.p("SNS").toLowerCase()) {
            case "apple": return "appleId";
            case "google": return "googleId";
            case "facebook": return "facebookId";
            case "twitter": return "twitterId";
            default: throw new Fail(202, "Unknown SNS " + c.p("SNS"));
        }
    }

    private Map<String, Object> share(Call c) {
        list("sharedMessages").add(obj("mgid", c.p("mgid"), "text", c.p("text"), "url", c.p("url"), "sns_linkage", c.p("sns_linkage")));
        return obj();
    }

    /** Adds each comma-separated code of the parameter once, stamped with the current time. */
    private Map<String, Object> add(Call c, String listKey, String field, String dateField) {
        if (c.p(field).isEmpty()) throw new Fail(202, "No " + field);
        for (String code : c.p(field).split(",")) {
            if (indexOf(list(listKey), field, code.trim()) < 0) list(listKey).add(obj(field, code.trim(), dateField, now()));
        }
        return obj();
    }

    private Map<String, Object> remove(Call c, String listKey, String field) {
        List<String> codes = Arrays.asList(c.p(field).split("\\s*,\\s*"));
        list(listKey).removeIf(o -> codes.contains(key(o, field)));
        return obj();
    }

    /** Shops within dist km of latitude/longitude, nearest first (all shops when no position is sent). */
    private List<Object> nearby(Call c) {
        boolean located = !c.p("latitude").isEmpty() && !c.p("longitude").isEmpty();
        double lat = located ? dbl(c.p("latitude")) : 0, lng = located ? dbl(c.p("longitude")) : 0;
        double dist = c.p("dist").isEmpty() ? Double.MAX_VALUE : dbl(c.p("dist"));
        Map<Object, Double> km = new HashMap<>();
        for (Object o : list("shops")) {
            Map<String, Object> s = map(o);
            double d = located ? haversine(lat, lng, dbl(s.get("latitude")), dbl(s.get("longitude"))) : 0;
            if (d <= dist) km.put(o, d);
        }
        List<Object> out = new ArrayList<>(km.keySet());
        out.sort(Comparator.comparing(km::get));
        return out;
    }

    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Copies of shops with "favorite" = "1" for followed shops, else "0". */
    private List<Object> withFavorite(List<Object> shops) {
        List<Object> out = new ArrayList<>();
        for (Object o : shops) {
            Map<String, Object> s = new LinkedHashMap<>(map(o));
            s.put("favorite", indexOf(list("favoriteShops"), "shop_cd", str(s, "shop_cd")) >= 0 ? "1" : "0");
            out.add(s);
        }
        return out;
    }

    /** Records whose shop_cd is in the comma list (all records when the list is empty). */
    private static List<Object> withCode(List<Object> records, String codes) {
        if (codes.isEmpty()) return records;
        List<String> wanted = Arrays.asList(codes.split("\\s*,\\s*"));
        List<Object> out = new ArrayList<>();
        for (Object o : records) if (wanted.contains(str(map(o), "shop_cd"))) out.add(o);
        return out;
    }

    /** Records one of whose fields contains the text, ignoring case (none for an empty text). */
    private static List<Object> containing(List<Object> records, String text, String... fields) {
        List<Object> out = new ArrayList<>();
        for (Object o : records) {
            for (String f : fields) {
                if (!text.isEmpty() && str(map(o), f).toLowerCase().contains(text.toLowerCase())) {
                    out.add(o);
                    break;
                }
            }
        }
        return out;
    }

    /** Records whose fields equal the request's parameters of the same names, where both are present. */
    private static List<Object> matching(List<Object> records, Call c, String... fields) {
        List<Object> out = new ArrayList<>();
        outer:
        for (Object o : records) {
            for (String f : fields) {
                if (!c.p(f).isEmpty() && map(o).containsKey(f) && !c.p(f).equals(str(map(o), f))) continue outer;
            }
            out.add(o);
        }
        return out;
    }

    /** A page of a list: list key and total "count", from item "start" (1-based), num/max/info_num/limit items. */
    private static Map<String, Object> page(Call c, String key, List<Object> all) {
        int start = c.p("start").isEmpty() ? 1 : Math.max(1, (int) num(c.p("start")));
        int size = all.size();
        for (String k : new String[] {"num", "max", "info_num", "limit"}) {
            if (!c.p(k).isEmpty()) {
                size = (int) num(c.p(k));
                break;
            }
        }
        int from = Math.min(start - 1, all.size()), to = Math.min(all.size(), from + Math.max(0, size));
        return obj(key, new ArrayList<>(all.subList(from, to)), "count", (long) all.size());
    }

    /** Each reference (a code string or a record) merged over the catalog record it names. */
    private List<Object> join(List<Object> refs, String catalog, String field) {
        List<Object> out = new ArrayList<>();
        for (Object ref : refs) {
            Map<String, Object> merged = new LinkedHashMap<>();
            Map<String, Object> base = find(list(catalog), field, key(ref, field));
            if (base != null) merged.putAll(base);
            if (ref instanceof Map) merged.putAll(map(ref));
            else merged.put(field, ref);
            out.add(merged);
        }
        return out;
    }

    private static List<Object> reversed(List<Object> l) {
        Collections.reverse(l);
        return l;
    }

    // ---------------------------------------------------------------- data helpers

    private List<Object> list(String key) {
        Object v = data.get(key);
        if (!(v instanceof List)) data.put(key, v = new ArrayList<>());
        return list(v);
    }

    private Map<String, Object> record(String listKey, String field, String value) {
        Map<String, Object> r = find(list(listKey), field, value);
        if (r == null) throw new Fail(201, "No " + listKey + " record with " + field + " " + value);
        return r;
    }

    private static Map<String, Object> find(List<Object> l, String field, String value) {
        int i = indexOf(l, field, value);
        return i >= 0 && l.get(i) instanceof Map ? map(l.get(i)) : null;
    }

    private static int indexOf(List<Object> l, String field, String value) {
        for (int i = 0; i < l.size(); i++) if (key(l.get(i), field).equals(value)) return i;
        return -1;
    }

    private static String key(Object ref, String field) {
        return ref instanceof Map ? str(map(ref), field) : String.valueOf(ref);
    }

    /** Copies present parameters to fields: pairs of (parameter, field). */
    private static void copy(Call c, Map<String, Object> target, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) if (c.params.containsKey(pairs[i])) target.put(pairs[i + 1], c.p(pairs[i]));
    }

    private String nextBarcodeNo() {
        long max = 2000000000000L;
        for (Object o : list("members")) {
            String no = str(map(o), "barcodeNo");
            if (no.matches("\\d{1,18}")) max = Math.max(max, Long.parseLong(no));
        }
        return String.valueOf(max + 1);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", x));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return ZonedDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    /** A map from key/value pairs, or a shallow copy of one map. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (kv.length == 1) m.putAll(map(kv[0]));
        else for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static long num(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null ? 0 : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double dbl(Object v) {
        try {
            return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean truthy(Object v) {
        return Boolean.TRUE.equals(v) || num(v) != 0 || "true".equals(v);
    }

    private static long has(Map<String, Object> m, String field) {
        return str(m, field).isEmpty() ? 0L : 1L;
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (type.startsWith("multipart/") && boundary.find()) multipart(body, boundary.group(1), params);
            else if (!type.contains("json")) form(new String(body, StandardCharsets.UTF_8), params);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            String endpoint = endpointOf(path);
            Request logged = new Request(ex.getRequestMethod(), path, endpoint, params);
            log.add(logged);
            if (verbose) System.out.println(logged);

            Reply reply;
            long delay;
            synchronized (this) {
                Map<String, Object> spec = takeError(endpoint);
                delay = spec == null ? 0 : num(spec.get("delayMs"));
                reply = respond(path, endpoint, params, base, spec);
            }
            if (delay > 0) Thread.sleep(delay);
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, msg.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(msg);
            }
        } finally {
            ex.close();
        }
    }

    private static String endpointOf(String path) {
        if (path.contains("/api/")) {
            String[] parts = path.split("/");
            return parts.length == 0 ? "" : parts[parts.length - 1];
        }
        if (path.endsWith("multipleChoiceProducts.json")) return "multipleChoiceProducts";
        if (path.endsWith("/v1/profile")) return "profile";
        if (path.startsWith("/img/")) return "image";
        return "page";
    }

    /** The error spec for this endpoint (or "*"), counting down its "times". */
    private Map<String, Object> takeError(String endpoint) {
        Map<String, Object> errors = map(data.get("errors"));
        String name = errors.containsKey(endpoint) ? endpoint : errors.containsKey("*") ? "*" : null;
        if (name == null) return null;
        Object v = errors.get(name);
        Map<String, Object> spec = v instanceof Map ? map(v) : obj("resultCode", num(v));
        if (spec.containsKey("times")) {
            long left = num(spec.get("times")) - 1;
            if (left <= 0) errors.remove(name);
            else spec.put("times", left);
            if (left < 0) return null;
        }
        return spec;
    }

    private Reply respond(String path, String endpoint, Map<String, String> params, String base, Map<String, Object> spec) {
        if (spec != null) {
            int status = spec.containsKey("status") ? (int) num(spec.get("status")) : 200;
            if (spec.containsKey("body")) return new Reply(status, "text/plain; charset=utf-8", str(spec, "body").getBytes(StandardCharsets.UTF_8));
            if (spec.containsKey("resultCode") || spec.containsKey("status")) {
                long code = spec.containsKey("resultCode") ? num(spec.get("resultCode")) : status;
                Map<String, Object> out = obj("resultCode", code, "errorMessage", "Error " + code + " set for " + endpoint + " by the data");
                out.putAll(spec);
                out.put("resultCode", code);
                out.keySet().removeAll(Set.of("status", "body", "delayMs", "times"));
                if (out.get("errorMessage") == null) out.remove("errorMessage");
                return json(status, out, base);
            }
        }
        if (endpoint.equals("image")) return new Reply(200, path.endsWith(".jpg") ? "image/jpeg" : "image/png", uploads.containsKey(path) ? uploads.get(path) : png(16, 16, path.hashCode() & 0xffffff));
        if (endpoint.equals("multipleChoiceProducts")) return json(200, data.getOrDefault("multipleChoiceProducts", new ArrayList<>()), base);
        Handler h = api.get(endpoint);
        if (h != null && (path.contains("/api/") || endpoint.equals("profile"))) {
            Map<String, Object> out = obj("resultCode", 0L);
            try {
                out.putAll(h.handle(new Call(params)));
            } catch (Fail f) {
                out = obj("resultCode", f.code, "errorMessage", f.getMessage());
            }
            return json(200, out, base);
        }
        if (path.contains("/api/")) return json(404, obj("resultCode", 404L, "errorMessage", "No such endpoint: " + endpoint), base);
        String title = path.replace("&", "&amp;").replace("<", "&lt;");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(int status, Object value, String base) {
        return new Reply(status, "application/json; charset=utf-8", write(value).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
    }

    private static void form(String s, Map<String, String> out) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Map<String, String> out) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : s.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (!name.find()) continue;
            String v = part.substring(head + 4);
            if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
            out.put(name.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    /** A solid-colour RGB PNG: signature, IHDR, one deflated IDAT, IEND. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        try {
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater(9))) {
                z.write(raw);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            byte[] ihdr = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0}; // 8-bit RGB
            putInt(ihdr, 0, w);
            putInt(ihdr, 4, h);
            chunk(out, "IHDR", ihdr);
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] len = new byte[4], crc = new byte[4];
        putInt(len, 0, body.length);
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(body);
        putInt(crc, 0, (int) c.getValue());
        out.write(len);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.write(crc);
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >>> (24 - 8 * i));
    }

    // ---------------------------------------------------------------- JSON

    /** Parses JSON into LinkedHashMap, ArrayList, String, Long, Double, Boolean and null. */
    static Object parse(String s) {
        JsonReader r = new JsonReader(s);
        Object v = r.value();
        r.ws();
        if (r.i != s.length()) throw r.error("trailing text");
        return v;
    }

    private static final class JsonReader {
        final String s;
        int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            if (i >= s.length()) throw error("unexpected end");
            char ch = s.charAt(i);
            if (ch == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (ch == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (ch == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error("unexpected character '" + ch + "'");
            try {
                return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
            } catch (NumberFormatException e) {
                return Double.valueOf(n);
            }
        }

        String string() {
            if (!eat('"')) throw error("expected a string");
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char ch = s.charAt(i++);
                if (ch == '"') return b.toString();
                if (ch != '\\') {
                    b.append(ch);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        boolean eat(char ch) {
            ws();
            if (i < s.length() && s.charAt(i) == ch) {
                i++;
                return true;
            }
            return false;
        }

        void expect(char ch) {
            if (!eat(ch)) throw error("expected '" + ch + "'");
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("Bad JSON at " + i + ": " + what);
        }
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                quote(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object o : (Collection<?>) v) {
                b.append(sep);
                write(o, b);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof String) {
            quote((String) v, b);
        } else {
            b.append(v); // Number, Boolean or null
        }
    }

    private static void quote(String s, StringBuilder b) {
        b.append('"');
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                    else b.append(ch);
            }
        }
        b.append('"');
    }
}
