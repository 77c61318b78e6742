// Stand-in for the market's API and file servers: a local HTTP server that computes every request_v3.php op from catalogue.json.
package stub.market;

import android.liqucn.util.codec.MD5;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The market's API server, played on this machine behind the JVM proxy setting, so request lines
 * carry absolute URIs such as {@code http://api.example/request_v3.php?op=category}. Paths:
 * {@code /request_v3.php?op=...} (parameters from the query and a POSTed form),
 * {@code /img/{icon|shot|banner|ad}/...png}, {@code /apk/<package>_<versionCode>.apk},
 * {@code /data/<package>_<versionCode>.zip}, {@code /patch/<package>_<old>_<new>.patch} and
 * {@code /stat/...}. Lists page by {@code page}; "nothing" is {@code {"error_code":1010,...}}.
 */
public class ApiServer {

    private static final Comparator<JsonObject> HOTTEST_FIRST = (a, b) -> num(b, "hot") - num(a, "hot");

    private static ApiServer sProxyServer;

    private final JsonObject mCatalogue = JsonParser.parseReader(new InputStreamReader(
            ApiServer.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<String, byte[]>();
    private HttpServer mServer;

    /** Starts one shared server (once per class loader) and points the JVM's HTTP proxy setting at it. */
    public static synchronized ApiServer startAsProxy() throws IOException {
        if (sProxyServer == null) {
            ApiServer server = new ApiServer();
            server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.mServer.createContext("/", exchange -> {
                try {
                    server.serve(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    exchange.close();
                }
            });
            server.mServer.setExecutor(Executors.newCachedThreadPool());
            server.mServer.start();
            sProxyServer = server;
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sProxyServer.getPort()));
        return sProxyServer;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The live catalogue: a test may change it between requests. */
    public JsonObject catalogue() {
        return mCatalogue;
    }

    private void serve(HttpExchange ex) throws Exception {
        URI uri = ex.getRequestURI();
        String base = "http://" + uri.getAuthority();
        String path = uri.getPath();
        Map<String, String> params = new HashMap<String, String>();
        parseForm(uri.getRawQuery(), params);
        parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);

        if (path.endsWith("/request_v3.php")) {
            send(ex, 200, api(params, base).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/img/")) {
            sendFile(ex, image(path.substring(5, path.length() - 4)));
        } else if (path.startsWith("/apk/") || path.startsWith("/data/") || path.startsWith("/patch/")) {
            sendFile(ex, file(path));
        } else if (path.startsWith("/stat/")) {
            send(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, new byte[0]);
        }
    }

    private JsonElement api(Map<String, String> p, String base) throws Exception {
        switch (p.get("op")) {
            case "category":
                return mCatalogue.get("categories");
            case "homepage":
                return homepage(p, base);
            case "app_list":
                return appList(p, base);
            case "tag_list":
                return tagList(p, base);
            case "app_search":
                return search(p, base);
            case "search_suggest":
                return suggest(p);
            case "search_hot":
                return searchHot();
            case "app_info":
                return appInfo(p, base);
            case "get_relate_apps":
                return relateApps(p, base);
            case "check_update_self":
                return clientUpdate(base);
            case "app_update":
                return appUpdate(p, base);
            case "increment_update":
                return incrementUpdate(p, base);
            case "movement":
                return movement(p);
            case "get_extrac_config": // an empty Config
            case "Lh": // analytics, acknowledged
                return new JsonObject();
            default:
                return error("unknown op");
        }
    }

    // ------------------------------------------------------------------ ops

    /** Recommended apps first, each part hottest first; banners on the first page. */
    private JsonObject homepage(Map<String, String> p, String base) throws Exception {
        List<JsonObject> apps = apps();
        apps.sort(Comparator.comparing((JsonObject a) -> !bool(a, "rec")).thenComparing(HOTTEST_FIRST));
        JsonObject result = page(apps, p, base, "op=homepage");
        if (pageNumber(p) == 1) {
            JsonArray banners = new JsonArray();
            for (JsonElement e : mCatalogue.getAsJsonArray("banners")) {
                JsonObject banner = e.getAsJsonObject().deepCopy();
                banner.addProperty("image", base + "/img/banner/" + num(banner, "id") + ".png");
                banners.add(banner);
            }
            result.add("banners", banners);
        }
        return result;
    }

    /**
     * nodeid: "rj" (software), "yx" (games), a category group or a category; orderby: "hot".
     * The first page also names the tags of the listed apps, and the game list carries the ad.
     */
    private JsonObject appList(Map<String, String> p, String base) throws Exception {
        String nodeId = p.get("nodeid");
        List<JsonObject> apps = new ArrayList<JsonObject>();
        for (JsonObject app : apps()) {
            String group = groupOf(app);
            if (nodeId.equals(str(app, "cat")) || nodeId.equals(group) || nodeId.equals("yx") && !group.equals("rj")) {
                apps.add(app);
            }
        }
        String filter = "op=app_list&nodeid=" + nodeId;
        if (p.containsKey("orderby")) {
            apps.sort(HOTTEST_FIRST);
            filter += "&orderby=" + p.get("orderby");
        }
        JsonObject result = page(apps, p, base, filter);
        if (pageNumber(p) == 1 && !apps.isEmpty()) {
            TreeSet<Integer> tagIds = new TreeSet<Integer>();
            for (JsonObject app : apps) {
                for (JsonElement t : app.getAsJsonArray("tags")) {
                    tagIds.add(t.getAsInt());
                }
            }
            JsonArray tags = new JsonArray();
            for (JsonElement tag : mCatalogue.getAsJsonArray("tags")) {
                if (tagIds.contains(num(tag.getAsJsonObject(), "id"))) {
                    tags.add(tag);
                }
            }
            result.add("tag_list", tags);
            if (nodeId.equals("yx")) {
                JsonObject ad = new JsonObject();
                ad.addProperty("id", num(mCatalogue.getAsJsonObject("ad"), "id"));
                ad.addProperty("image", base + "/img/ad/" + num(ad, "id") + ".png");
                result.add("ad", ad);
            }
        }
        return result;
    }

    private JsonObject tagList(Map<String, String> p, String base) throws Exception {
        String tagId = p.get("tag_id");
        List<JsonObject> apps = new ArrayList<JsonObject>();
        for (JsonObject app : apps()) {
            if (app.getAsJsonArray("tags").contains(new JsonPrimitive(Integer.parseInt(tagId)))) {
                apps.add(app);
            }
        }
        apps.sort(HOTTEST_FIRST);
        return page(apps, p, base, "op=tag_list&tag_id=" + tagId);
    }

    /** The names of the hottest apps whose name holds the typed text, ten at the most. */
    private JsonElement suggest(Map<String, String> p) {
        String keywords = p.getOrDefault("keywords", "").trim().toLowerCase();
        List<JsonObject> apps = new ArrayList<JsonObject>();
        for (JsonObject app : apps()) {
            if (str(app, "name").toLowerCase().contains(keywords)) {
                apps.add(app);
            }
        }
        apps.sort(HOTTEST_FIRST);
        JsonArray names = new JsonArray();
        for (JsonObject app : apps.subList(0, Math.min(10, apps.size()))) {
            names.add(str(app, "name"));
        }
        return names;
    }

    /** The hot words: the names of the six hottest apps. */
    private JsonObject searchHot() {
        List<JsonObject> apps = apps();
        apps.sort(HOTTEST_FIRST);
        JsonArray keywords = new JsonArray();
        for (JsonObject app : apps.subList(0, Math.min(6, apps.size()))) {
            JsonObject keyword = new JsonObject();
            keyword.addProperty("text", str(app, "name"));
            keywords.add(keyword);
        }
        JsonObject result = new JsonObject();
        result.add("keywords", keywords);
        return result;
    }

    /** Keyword match (case-insensitive) on name, package, summary and tag names, hottest first. */
    private JsonElement search(Map<String, String> p, String base) throws Exception {
        String keywords = p.getOrDefault("keywords", "").trim();
        List<JsonObject> apps = new ArrayList<JsonObject>();
        for (JsonObject app : apps()) {
            StringBuilder text = new StringBuilder(str(app, "name") + '\n' + str(app, "package") + '\n'
                    + str(app, "summary"));
            for (JsonElement tag : mCatalogue.getAsJsonArray("tags")) {
                if (app.getAsJsonArray("tags").contains(tag.getAsJsonObject().get("id"))) {
                    text.append('\n').append(str(tag.getAsJsonObject(), "name"));
                }
            }
            if (text.toString().toLowerCase().contains(keywords.toLowerCase())) {
                apps.add(app);
            }
        }
        if (apps.isEmpty()) {
            return error("no result");
        }
        apps.sort(HOTTEST_FIRST);
        return page(apps, p, base, "op=app_search&keywords=" + URLEncoder.encode(keywords, "UTF-8")
                + "&table_flag=" + p.getOrDefault("table_flag", "apps"));
    }

    /** By index_id, or by package with api_sig: the detail. By a comma-joined package list: "apps". */
    private JsonElement appInfo(Map<String, String> p, String base) throws Exception {
        if (p.containsKey("index_id")) {
            JsonObject app = appById(Integer.parseInt(p.get("index_id")));
            return app == null ? error("app not exists") : detail(app, base);
        }
        List<JsonObject> apps = new ArrayList<JsonObject>();
        for (String pkg : p.get("package").split(",")) {
            if (appByPackage(pkg) != null) {
                apps.add(appByPackage(pkg));
            }
        }
        if (apps.isEmpty()) {
            return error("app not exists");
        }
        if (p.containsKey("api_sig")) {
            return detail(apps.get(0), base);
        }
        JsonObject result = new JsonObject();
        result.add("apps", items(apps, base));
        return result;
    }

    /** The other apps of the app's category. */
    private JsonElement relateApps(Map<String, String> p, String base) throws Exception {
        JsonObject app = appById(Integer.parseInt(p.get("index_id")));
        if (app == null) {
            return error("app not exists");
        }
        List<JsonObject> apps = new ArrayList<JsonObject>();
        for (JsonObject other : apps()) {
            if (other != app && num(other, "cat") == num(app, "cat")) {
                apps.add(other);
            }
        }
        JsonObject result = new JsonObject();
        result.add("apps", items(apps, base));
        return result;
    }

    private JsonObject clientUpdate(String base) {
        JsonObject client = mCatalogue.getAsJsonObject("client");
        JsonObject update = new JsonObject();
        update.addProperty("versionCode", num(client, "vc"));
        update.addProperty("downloadUri", base + "/apk/" + str(client, "package") + "_" + num(client, "vc") + ".apk");
        update.addProperty("force", bool(client, "force"));
        update.addProperty("Intro", str(client, "Intro"));
        return update;
    }

    /** apps_package = "package|versionCode,...": the apps whose catalogue version is higher. */
    private JsonElement appUpdate(Map<String, String> p, String base) throws Exception {
        List<JsonObject> apps = new ArrayList<JsonObject>();
        for (String record : p.get("apps_package").split(",")) {
            String[] f = record.split("\\|");
            JsonObject app = appByPackage(f[0]);
            if (app != null && num(app, "vc") > Integer.parseInt(f[1])) {
                apps.add(app);
            }
        }
        if (apps.isEmpty()) {
            return error("no update");
        }
        JsonObject result = new JsonObject();
        result.add("apps", items(apps, base));
        return result;
    }

    /**
     * apps_package_info = "package|md5 of the installed APK|offered versionCode|installed versionCode,...".
     * A patch is offered where the installed APK is the one served for its version and the catalogue has a newer one.
     */
    private JsonArray incrementUpdate(Map<String, String> p, String base) throws Exception {
        JsonArray result = new JsonArray();
        for (String record : p.get("apps_package_info").split(",")) {
            String[] f = record.split("\\|");
            JsonObject app = appByPackage(f[0]);
            int installed = Integer.parseInt(f[3]);
            byte[] oldApk = app == null ? null : apk(f[0], installed);
            if (oldApk == null || num(app, "vc") <= installed || !md5(oldApk).equals(f[1])) {
                continue;
            }
            String path = "/patch/" + f[0] + "_" + installed + "_" + num(app, "vc") + ".patch";
            byte[] patch = file(path);
            JsonObject item = new JsonObject();
            item.addProperty("package", f[0]);
            item.addProperty("patch_md5", md5(patch));
            item.addProperty("old_md5", f[1]);
            item.addProperty("new_version_code", num(app, "vc"));
            item.addProperty("patch_size", patch.length);
            item.addProperty("new_size", num(app, "size"));
            item.addProperty("patch_down_url", base + path);
            result.add(item);
        }
        return result;
    }

    /** The newest push after movement_id, or 1010 when there is none. */
    private JsonElement movement(Map<String, String> p) {
        int last = Integer.parseInt(p.getOrDefault("movement_id", "0"));
        JsonObject newest = null;
        for (JsonElement e : mCatalogue.getAsJsonArray("pushes")) {
            JsonObject push = e.getAsJsonObject();
            if (num(push, "id") > last && (newest == null || num(push, "id") > num(newest, "id"))) {
                newest = push;
            }
        }
        return newest == null ? error("no new push") : newest;
    }

    // ------------------------------------------------------------------ JSON building

    private JsonObject page(List<JsonObject> apps, Map<String, String> p, String base, String filter)
            throws Exception {
        int page = pageNumber(p);
        int size = num(mCatalogue, "page_size");
        int from = Math.min(apps.size(), (page - 1) * size);
        int to = Math.min(apps.size(), from + size);
        JsonObject result = new JsonObject();
        result.add("apps", items(apps.subList(from, to), base));
        result.addProperty("more_url", to < apps.size()
                ? base + "/request_v3.php?" + filter + "&page=" + (page + 1) : "");
        return result;
    }

    private JsonArray items(List<JsonObject> apps, String base) throws Exception {
        JsonArray list = new JsonArray();
        for (JsonObject app : apps) {
            list.add(listItem(app, base));
        }
        return list;
    }

    /** One App object (keys of android.liqu.market.model.App). */
    private JsonObject listItem(JsonObject app, String base) throws Exception {
        String pkg = str(app, "package");
        int vc = num(app, "vc");
        JsonObject o = new JsonObject();
        o.addProperty("id", num(app, "id"));
        o.addProperty("name", str(app, "name"));
        o.addProperty("package", pkg);
        o.addProperty("versionName", str(app, "vn"));
        o.addProperty("versionCode", vc);
        o.addProperty("size", num(app, "size"));
        o.addProperty("downloadUri", base + "/apk/" + pkg + "_" + vc + ".apk");
        o.addProperty("icon", base + "/img/icon/" + pkg + ".png");
        o.addProperty("introshort", str(app, "summary"));
        o.addProperty("hot", num(app, "hot") + "%");
        o.add("publish_date", app.get("date"));
        o.addProperty("online_game", bool(app, "online"));
        o.addProperty("authority", bool(app, "official"));
        o.addProperty("update_intro", str(app, "changelog"));
        if (app.has("data")) {
            String title = str(app.getAsJsonObject("data"), "title");
            JsonObject pack = new JsonObject();
            pack.addProperty("SoftSize", file("/data/" + pkg + "_" + vc + ".zip").length);
            pack.addProperty("package_path", "Android/obb/" + pkg);
            pack.addProperty("Download", base + "/data/" + pkg + "_" + vc + ".zip");
            pack.addProperty("Intro", str(app, "name") + ": " + title);
            pack.addProperty("TitleShort", title);
            JsonArray packs = new JsonArray();
            packs.add(pack);
            o.add("data_packe", packs);
        }
        return o;
    }

    /** App keys plus the AppDetail keys the detail screens read. */
    private JsonObject detail(JsonObject app, String base) throws Exception {
        JsonObject o = listItem(app, base);
        boolean wide = bool(app, "wide");
        o.addProperty("shareUri", base + "/share/" + num(app, "id") + ".html");
        o.addProperty("changelog", str(app, "changelog"));
        o.addProperty("intro", str(app, "intro"));
        JsonArray shots = new JsonArray();
        for (int i = 1; i <= 3; i++) {
            shots.add(base + "/img/shot/" + str(app, "package") + "_" + i + ".png");
        }
        o.add("arr_photo", shots);
        JsonObject photo = new JsonObject();
        photo.addProperty("photo_width", wide ? 400 : 240);
        photo.addProperty("photo_height", wide ? 240 : 400);
        o.add("photo_info", photo);
        o.addProperty("analytics_request", base + "/stat/detail?id=" + num(app, "id"));
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", 1010);
        o.addProperty("error_msg", message);
        return o;
    }

    // ------------------------------------------------------------------ files

    /** "icon/pkg", "shot/pkg_n" (a lighter shade of the icon's colour each), "banner/id" or "ad/id" as a PNG. */
    private byte[] image(String name) throws IOException {
        String kind = name.substring(0, name.indexOf('/'));
        String key = name.substring(kind.length() + 1);
        if (kind.equals("icon")) {
            return MarketFiles.png(72, 72, colour(appByPackage(key)));
        } else if (kind.equals("shot")) {
            JsonObject app = appByPackage(key.substring(0, key.lastIndexOf('_')));
            int n = key.charAt(key.length() - 1) - '0';
            int c = colour(app);
            int shaded = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int v = (c >> shift) & 0xff;
                shaded |= (v + (255 - v) * (n - 1) / 4) << shift;
            }
            boolean wide = bool(app, "wide");
            return MarketFiles.png(wide ? 400 : 240, wide ? 240 : 400, shaded);
        } else if (kind.equals("banner")) {
            for (JsonElement e : mCatalogue.getAsJsonArray("banners")) {
                if (str(e.getAsJsonObject(), "id").equals(key)) {
                    return MarketFiles.png(480, 200, colour(e.getAsJsonObject()));
                }
            }
        } else if (kind.equals("ad")) {
            return MarketFiles.png(480, 120, colour(mCatalogue.getAsJsonObject("ad")));
        }
        return null;
    }

    /** /apk/, /data/ and /patch/ files, made once and kept; null where the catalogue has no such version. */
    private byte[] file(String path) throws Exception {
        byte[] bytes = mFiles.get(path);
        if (bytes == null) {
            String[] f = path.substring(path.indexOf('/', 1) + 1, path.lastIndexOf('.')).split("_");
            byte[] apk = apk(f[0], Integer.parseInt(f[1]));
            if (path.startsWith("/apk/") || apk == null) {
                return apk;
            } else if (path.startsWith("/data/")) {
                bytes = MarketFiles.dataPackage(apk, f[0], "Android/obb/" + f[0]);
            } else {
                bytes = MarketFiles.patch(apk, apk(f[0], Integer.parseInt(f[2])));
            }
            mFiles.put(path, bytes);
        }
        return bytes;
    }

    /**
     * The APK of this package (an app or the client) and version, up to the catalogue's; an older
     * one is named "0.&lt;versionCode&gt;". Null where the catalogue has no such version.
     */
    public byte[] apk(String packageName, int versionCode) throws IOException {
        String key = "/apk/" + packageName + "_" + versionCode + ".apk";
        JsonObject client = mCatalogue.getAsJsonObject("client");
        JsonObject app = packageName.equals(str(client, "package")) ? client : appByPackage(packageName);
        if (app == null || versionCode > num(app, "vc")) {
            return null;
        }
        byte[] bytes = mFiles.get(key);
        if (bytes == null) {
            String versionName = versionCode == num(app, "vc") ? str(app, "vn") : "0." + versionCode;
            bytes = MarketFiles.apk(packageName, versionCode, versionName, str(app, "name"), num(app, "size"));
            mFiles.put(key, bytes);
        }
        return bytes;
    }

    // ------------------------------------------------------------------ catalogue lookups

    private List<JsonObject> apps() {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : mCatalogue.getAsJsonArray("apps")) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private JsonObject appById(int id) {
        for (JsonObject app : apps()) {
            if (num(app, "id") == id) {
                return app;
            }
        }
        return null;
    }

    private JsonObject appByPackage(String pkg) {
        for (JsonObject app : apps()) {
            if (str(app, "package").equals(pkg)) {
                return app;
            }
        }
        return null;
    }

    /** "rj", "wy" or "dj": the category group holding the app's category. */
    private String groupOf(JsonObject app) {
        for (Map.Entry<String, JsonElement> group : mCatalogue.getAsJsonObject("categories").entrySet()) {
            for (JsonElement e : group.getValue().getAsJsonArray()) {
                if (str(e.getAsJsonObject(), "nodeid").equals(str(app, "cat"))) {
                    return group.getKey();
                }
            }
        }
        return "";
    }

    // ------------------------------------------------------------------ small helpers

    private static int pageNumber(Map<String, String> p) {
        return Integer.parseInt(p.getOrDefault("page", "1"));
    }

    private static int colour(JsonObject o) {
        return Integer.parseInt(str(o, "color"), 16);
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static int num(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static String md5(byte[] data) throws Exception {
        return MD5.toHex(MessageDigest.getInstance("MD5").digest(data));
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A file, or 404; "Range: bytes=N-" (a resumed download) gets the rest, or 416 past the end. */
    private static void sendFile(HttpExchange ex, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        if (data == null) {
            send(ex, 404, new byte[0]);
        } else if (range == null) {
            send(ex, 200, data);
        } else {
            int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            send(ex, from < data.length ? 206 : 416, Arrays.copyOfRange(data, Math.min(from, data.length), data.length));
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
