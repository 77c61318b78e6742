// Stand-in for the market's API and file servers: a local HTTP server that computes every request_v3.php op from catalogue.json.
package stub.market;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The market's API server, played on this machine. It answers for every host: clients reach it
 * through the JVM proxy setting (see {@link #startAsProxy()}), so request lines may carry
 * absolute URIs such as {@code http://api.example/request_v3.php?op=category}.
 * <p>
 * Paths: {@code /request_v3.php?op=...} (the API, parameters from the query and from a POSTed
 * form), {@code /img/{icon|shot|banner|cat|ad|push|cert}/...png}, {@code /apk/<package>_<versionCode>.apk},
 * {@code /data/<package>_<versionCode>.zip} (data packages), {@code /patch/<package>_<old>_<new>.patch}
 * and {@code /stat/...} (analytics, acknowledged). Lists page by {@code page} (from 1) and
 * {@code limit}. A "nothing" answer is {@code {"error_code":1010,"error_msg":...}} with status 200.
 */
public class ApiServer {

    public static final int ERROR_NOT_EXISTS = 1010;
    private static final String CATALOGUE_RESOURCE = "/stub/market/catalogue.json";
    private static final String CATALOGUE_FILE = "stubs/stub/market/catalogue.json";

    private static ApiServer sProxyServer;
    private static JsonObject sDefaultCatalogue;

    private final JsonObject mCatalogue;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<String, byte[]>();
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private int mPort;

    public ApiServer() {
        this(loadCatalogue());
    }

    public ApiServer(JsonObject catalogue) {
        mCatalogue = catalogue;
    }

    /** Loads the catalogue from the class path, or from the source tree when run from it. */
    public static JsonObject loadCatalogue() {
        try {
            InputStream in = ApiServer.class.getResourceAsStream(CATALOGUE_RESOURCE);
            if (in == null) {
                File f = new File(CATALOGUE_FILE);
                if (!f.exists()) {
                    f = new File("../main/" + CATALOGUE_FILE);
                }
                in = new FileInputStream(f);
            }
            try {
                return JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("catalogue.json not found", e);
        }
    }

    /** The live catalogue: a test may change it (for example raise an app's "vc") between requests. */
    public JsonObject catalogue() {
        return mCatalogue;
    }

    public void start() throws IOException {
        start(0);
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public synchronized void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Throwable t) {
                    t.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "market-stub");
                t.setDaemon(true);
                return t;
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
        mPort = mServer.getAddress().getPort();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Starts one shared server (once per class loader) and points the JVM's HTTP proxy setting at
     * it, so every URL the code names reaches it unchanged.
     */
    public static synchronized ApiServer startAsProxy() {
        if (sProxyServer == null) {
            ApiServer server = new ApiServer();
            try {
                server.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            sProxyServer = server;
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sProxyServer.getPort()));
        return sProxyServer;
    }

    /**
     * The APK the server serves for this package and version code (as installed by the client
     * from {@code /apk/<package>_<versionCode>.apk}), made from the default catalogue. Tests use it
     * as the "old" APK an increment_update patch applies to.
     */
    public static byte[] apkBytes(String packageName, int versionCode) {
        synchronized (ApiServer.class) {
            if (sDefaultCatalogue == null) {
                sDefaultCatalogue = loadCatalogue();
            }
        }
        return makeApk(sDefaultCatalogue, packageName, versionCode);
    }

    /** Manual run: {@code java stub.market.ApiServer [port]}; use it as an HTTP proxy. */
    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("market stand-in on 127.0.0.1:" + server.getPort()
                + " (e.g. curl -x http://127.0.0.1:" + server.getPort()
                + " 'http://api.example/request_v3.php?op=category')");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ dispatch

    private void serve(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null
                ? uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "")
                : ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + mPort);
        String path = uri.getRawPath() == null ? "/" : uri.getRawPath();

        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(uri.getRawQuery(), params);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
        }

        if (path.endsWith("/request_v3.php")) {
            JsonElement answer = api(params.get("op"), params, base);
            sendJson(ex, answer);
        } else if (path.startsWith("/img/") && path.endsWith(".png")) {
            byte[] png = image(path.substring(5, path.length() - 4));
            sendFile(ex, png, "image/png");
        } else if (path.startsWith("/apk/") || path.startsWith("/data/") || path.startsWith("/patch/")) {
            sendFile(ex, file(path), path.startsWith("/apk/") ? "application/vnd.android.package-archive"
                    : "application/octet-stream");
        } else if (path.startsWith("/stat/")) {
            JsonObject ok = new JsonObject();
            ok.addProperty("ok", true);
            sendJson(ex, ok);
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonElement api(String op, Map<String, String> p, String base) {
        if (op == null) {
            return error(1001, "no op");
        }
        if (op.equals("category")) {
            return category(base);
        } else if (op.equals("homepage")) {
            return homepage(p, base);
        } else if (op.equals("app_list")) {
            return appList(p, base);
        } else if (op.equals("tag_list")) {
            return tagList(p, base);
        } else if (op.equals("app_search")) {
            return search(p, base);
        } else if (op.equals("app_info")) {
            return appInfo(p, base);
        } else if (op.equals("get_relate_apps")) {
            return relateApps(p, base);
        } else if (op.equals("check_update_self")) {
            return clientUpdate(base);
        } else if (op.equals("app_update")) {
            return appUpdate(p, base);
        } else if (op.equals("increment_update")) {
            return incrementUpdate(p, base);
        } else if (op.equals("movement")) {
            return movement(p, base);
        } else if (op.equals("get_extrac_config")) {
            return mCatalogue.get("config");
        } else if (op.equals("Lh")) {
            JsonObject ok = new JsonObject();
            ok.addProperty("ok", true);
            return ok;
        }
        return error(1001, "unknown op " + op);
    }

    // ------------------------------------------------------------------ ops

    private JsonObject category(String base) {
        JsonObject cats = mCatalogue.getAsJsonObject("categories");
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> group : cats.entrySet()) {
            JsonArray list = new JsonArray();
            for (JsonElement e : group.getValue().getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject();
                JsonObject entry = new JsonObject();
                entry.addProperty("nodeid", str(c, "nodeid"));
                entry.addProperty("name", str(c, "name"));
                entry.addProperty("icon", base + "/img/cat/" + str(c, "nodeid") + ".png");
                list.add(entry);
            }
            result.add(group.getKey(), list);
        }
        return result;
    }

    /** Recommended apps first, each part by popularity; banners on the first page. */
    private JsonObject homepage(Map<String, String> p, String base) {
        List<JsonObject> apps = new ArrayList<JsonObject>(apps());
        Collections.sort(apps, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int ra = bool(a, "rec") ? 0 : 1;
                int rb = bool(b, "rec") ? 0 : 1;
                return ra != rb ? ra - rb : num(b, "hot") - num(a, "hot");
            }
        });
        JsonObject result = page(apps, p, base, "op=homepage");
        if (pageNumber(p) == 1) {
            JsonArray banners = new JsonArray();
            for (JsonElement e : mCatalogue.getAsJsonArray("banners")) {
                JsonObject b = e.getAsJsonObject();
                JsonObject banner = new JsonObject();
                banner.addProperty("id", num(b, "id"));
                banner.addProperty("name", str(b, "name"));
                banner.addProperty("image", base + "/img/banner/" + num(b, "id") + ".png");
                banners.add(banner);
            }
            result.add("banners", banners);
        }
        return result;
    }

    /**
     * nodeid: "rj" (software), "yx" (games), "wy"/"dj" (a category group) or a category's nodeid;
     * orderby: "hot" or "new". The first page also names the tags of the listed apps, and the
     * game list carries the ad.
     */
    private JsonObject appList(Map<String, String> p, String base) {
        String nodeId = p.get("nodeid") == null ? "" : p.get("nodeid");
        List<JsonObject> apps = new ArrayList<JsonObject>();
        for (JsonObject app : apps()) {
            String group = groupOf(num(app, "cat"));
            if (nodeId.equals(String.valueOf(num(app, "cat"))) || nodeId.equals(group)
                    || (nodeId.equals("yx") && !group.equals("rj"))) {
                apps.add(app);
            }
        }
        order(apps, p.get("orderby"));
        StringBuilder filter = new StringBuilder("op=app_list&nodeid=").append(encode(nodeId));
        if (p.get("orderby") != null) {
            filter.append("&orderby=").append(encode(p.get("orderby")));
        }
        JsonObject result = page(apps, p, base, filter.toString());
        if (pageNumber(p) == 1 && !apps.isEmpty()) {
            TreeMap<Integer, JsonObject> tags = new TreeMap<Integer, JsonObject>();
            for (JsonObject app : apps) {
                for (JsonElement t : app.getAsJsonArray("tags")) {
                    JsonObject tag = tag(t.getAsInt());
                    if (tag != null) {
                        tags.put(t.getAsInt(), tag);
                    }
                }
            }
            JsonArray tagList = new JsonArray();
            for (JsonObject tag : tags.values()) {
                tagList.add(tag);
            }
            result.add("tag_list", tagList);
            JsonObject ad = mCatalogue.getAsJsonObject("ad");
            if (nodeId.equals("yx") && ad != null) {
                JsonObject a = new JsonObject();
                a.addProperty("id", num(ad, "id"));
                a.addProperty("image", base + "/img/ad/" + num(ad, "id") + ".png");
                result.add("ad", a);
            }
        }
        return result;
    }

    private JsonObject tagList(Map<String, String> p, String base) {
        int tagId = toInt(p.get("tag_id"), -1);
        List<JsonObject> apps = new ArrayList<JsonObject>();
        for (JsonObject app : apps()) {
            for (JsonElement t : app.getAsJsonArray("tags")) {
                if (t.getAsInt() == tagId) {
                    apps.add(app);
                    break;
                }
            }
        }
        order(apps, p.get("orderby") == null ? "hot" : p.get("orderby"));
        return page(apps, p, base, "op=tag_list&tag_id=" + tagId);
    }

    /** Keyword match (case-insensitive) on name, package, summary and tag names. */
    private JsonElement search(Map<String, String> p, String base) {
        String keywords = p.get("keywords") == null ? "" : p.get("keywords").trim();
        String keyword = keywords.toLowerCase();
        List<JsonObject> apps = new ArrayList<JsonObject>();
        for (JsonObject app : apps()) {
            StringBuilder text = new StringBuilder();
            text.append(str(app, "name")).append('\n').append(str(app, "package")).append('\n')
                    .append(str(app, "summary"));
            for (JsonElement t : app.getAsJsonArray("tags")) {
                JsonObject tag = tag(t.getAsInt());
                if (tag != null) {
                    text.append('\n').append(str(tag, "name"));
                }
            }
            if (text.toString().toLowerCase().contains(keyword)) {
                apps.add(app);
            }
        }
        if (apps.isEmpty()) {
            return error(ERROR_NOT_EXISTS, "no result");
        }
        order(apps, "hot");
        String tableFlag = p.get("table_flag") == null ? "apps" : p.get("table_flag");
        return page(apps, p, base, "op=app_search&keywords=" + encode(keywords)
                + "&table_flag=" + encode(tableFlag));
    }

    /**
     * By index_id: the detail. By package with api_sig: the detail. By package without api_sig
     * (a comma-joined list): "apps" for the whole list.
     */
    private JsonElement appInfo(Map<String, String> p, String base) {
        if (p.get("index_id") != null) {
            JsonObject app = appById(toInt(p.get("index_id"), -1));
            return app == null ? error(ERROR_NOT_EXISTS, "app not exists") : detail(app, base);
        }
        String packages = p.get("package") == null ? "" : p.get("package");
        JsonArray list = new JsonArray();
        JsonObject first = null;
        for (String pkg : packages.split(",")) {
            JsonObject app = appByPackage(pkg.trim());
            if (app != null) {
                if (first == null) {
                    first = app;
                }
                list.add(listItem(app, base));
            }
        }
        if (first == null) {
            return error(ERROR_NOT_EXISTS, "app not exists");
        }
        if (p.get("api_sig") == null) {
            JsonObject result = new JsonObject();
            result.add("apps", list);
            return result;
        }
        return detail(first, base);
    }

    private JsonElement relateApps(Map<String, String> p, String base) {
        JsonObject app = appById(toInt(p.get("index_id"), -1));
        if (app == null) {
            return error(ERROR_NOT_EXISTS, "app not exists");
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
        update.addProperty("versionCode", num(client, "versionCode"));
        update.addProperty("downloadUri", base + "/apk/" + str(client, "package") + "_"
                + num(client, "versionCode") + ".apk");
        update.addProperty("force", bool(client, "force"));
        update.addProperty("Intro", str(client, "Intro"));
        return update;
    }

    /** The posted apps whose catalogue version code is higher than the posted one. */
    private JsonElement appUpdate(Map<String, String> p, String base) {
        Map<String, Integer> posted = parseVersions(p.get("apps_package"));
        List<JsonObject> apps = new ArrayList<JsonObject>();
        for (Map.Entry<String, Integer> e : posted.entrySet()) {
            JsonObject app = appByPackage(e.getKey());
            if (app != null && num(app, "vc") > e.getValue()) {
                apps.add(app);
            }
        }
        if (apps.isEmpty()) {
            return error(ERROR_NOT_EXISTS, "no update");
        }
        JsonObject result = new JsonObject();
        result.add("apps", items(apps, base));
        return result;
    }

    /**
     * apps_package_info = "package|md5 of installed apk|offered versionCode|installed versionCode",
     * comma-joined. A patch is offered where the installed APK is the one this server serves for
     * the installed version (same MD5) and the catalogue has a higher version.
     */
    private JsonArray incrementUpdate(Map<String, String> p, String base) {
        JsonArray result = new JsonArray();
        String data = p.get("apps_package_info") == null ? "" : p.get("apps_package_info");
        for (String record : data.split(",")) {
            String[] f = record.trim().split("\\|");
            if (f.length < 4) {
                continue;
            }
            JsonObject app = appByPackage(f[0]);
            int installed = toInt(f[3], -1);
            if (app == null || installed <= 0 || num(app, "vc") <= installed) {
                continue;
            }
            byte[] oldApk = apk(f[0], installed);
            String oldMd5 = MarketFiles.md5(oldApk);
            if (!oldMd5.equalsIgnoreCase(f[1])) {
                continue;
            }
            int newVc = num(app, "vc");
            byte[] patch = file("/patch/" + f[0] + "_" + installed + "_" + newVc + ".patch");
            JsonObject item = new JsonObject();
            item.addProperty("package", f[0]);
            item.addProperty("patch_md5", MarketFiles.md5(patch));
            item.addProperty("old_md5", oldMd5);
            item.addProperty("new_version_code", newVc);
            item.addProperty("patch_size", patch.length);
            item.addProperty("new_size", num(app, "size"));
            item.addProperty("patch_down_url", base + "/patch/" + f[0] + "_" + installed + "_" + newVc + ".patch");
            result.add(item);
        }
        return result;
    }

    /** The newest push after movement_id, or 1010 when there is none. */
    private JsonElement movement(Map<String, String> p, String base) {
        int last = toInt(p.get("movement_id"), 0);
        String type = p.get("type") == null ? "news" : p.get("type");
        JsonObject newest = null;
        for (JsonElement e : mCatalogue.getAsJsonArray("pushes")) {
            JsonObject push = e.getAsJsonObject();
            if (num(push, "id") > last && type.equals(str(push, "type"))
                    && (newest == null || num(push, "id") > num(newest, "id"))) {
                newest = push;
            }
        }
        if (newest == null) {
            return error(ERROR_NOT_EXISTS, "no new push");
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", num(newest, "id"));
        result.addProperty("type", str(newest, "type"));
        result.addProperty("message", str(newest, "message"));
        result.addProperty("image", base + "/img/push/" + num(newest, "id") + ".png");
        return result;
    }

    // ------------------------------------------------------------------ JSON building

    private JsonObject page(List<JsonObject> apps, Map<String, String> p, String base, String filter) {
        int page = pageNumber(p);
        int limit = toInt(p.get("limit"), 0);
        if (limit <= 0) {
            JsonObject config = mCatalogue.getAsJsonObject("config");
            limit = config != null && config.has("page_size") ? num(config, "page_size") : 5;
        }
        int from = Math.min(apps.size(), (page - 1) * limit);
        int to = Math.min(apps.size(), from + limit);
        JsonObject result = new JsonObject();
        result.add("apps", items(apps.subList(from, to), base));
        if (to < apps.size()) {
            result.addProperty("more_url", base + "/request_v3.php?" + filter
                    + (p.get("limit") != null ? "&limit=" + limit : "") + "&page=" + (page + 1));
        } else {
            result.addProperty("more_url", "");
        }
        return result;
    }

    private JsonArray items(List<JsonObject> apps, String base) {
        JsonArray list = new JsonArray();
        for (JsonObject app : apps) {
            list.add(listItem(app, base));
        }
        return list;
    }

    /** One App object (keys of android.liqu.market.model.App). */
    private JsonObject listItem(JsonObject app, String base) {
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
        o.addProperty("publish_date", app.get("date").getAsLong());
        o.addProperty("online_game", bool(app, "online"));
        o.addProperty("authority", bool(app, "official"));
        o.addProperty("update_intro", str(app, "changelog"));
        o.addProperty("appclass", groupOf(num(app, "cat")).equals("rj") ? "soft" : "game");
        JsonArray tags = new JsonArray();
        for (JsonElement t : app.getAsJsonArray("tags")) {
            JsonObject tag = tag(t.getAsInt());
            if (tag != null) {
                tags.add(tag);
            }
        }
        o.add("tags", tags);
        JsonArray packs = new JsonArray();
        if (app.has("data")) {
            JsonObject data = app.getAsJsonObject("data");
            JsonObject pack = new JsonObject();
            pack.addProperty("SoftSize", file("/data/" + pkg + "_" + vc + ".zip").length);
            pack.addProperty("package_path", dataPath(pkg));
            pack.addProperty("Download", base + "/data/" + pkg + "_" + vc + ".zip");
            pack.addProperty("Intro", str(app, "name") + ": " + str(data, "title"));
            pack.addProperty("TitleShort", str(data, "title"));
            packs.add(pack);
        }
        o.add("data_packe", packs);
        return o;
    }

    /** App keys plus the AppDetail keys. */
    private JsonObject detail(JsonObject app, String base) {
        JsonObject o = listItem(app, base);
        String pkg = str(app, "package");
        o.addProperty("shareUri", base + "/share/" + num(app, "id") + ".html");
        o.addProperty("author", str(app, "author"));
        o.addProperty("nodename", categoryName(num(app, "cat")));
        o.addProperty("changelog", str(app, "changelog"));
        o.addProperty("intro", str(app, "intro"));
        JsonArray shots = new JsonArray();
        for (int i = 1; i <= 3; i++) {
            shots.add(base + "/img/shot/" + pkg + "_" + i + ".png");
        }
        o.add("arr_photo", shots);
        JsonObject photo = new JsonObject();
        boolean wide = bool(app, "wide");
        photo.addProperty("photo_width", wide ? 400 : 240);
        photo.addProperty("photo_height", wide ? 240 : 400);
        o.add("photo_info", photo);
        StringBuilder tagIds = new StringBuilder();
        for (JsonElement t : app.getAsJsonArray("tags")) {
            tagIds.append(tagIds.length() > 0 ? "," : "").append(t.getAsInt());
        }
        o.addProperty("tags_id", tagIds.toString());
        o.addProperty("game_package_id", 0);
        JsonArray certTags = new JsonArray();
        JsonArray certs = mCatalogue.getAsJsonArray("cert_tags");
        for (int i = 0; i < certs.size(); i++) {
            JsonObject c = new JsonObject();
            c.addProperty("word", str(certs.get(i).getAsJsonObject(), "word"));
            c.addProperty("icon", base + "/img/cert/" + i + ".png");
            certTags.add(c);
        }
        o.add("save_tags", certTags);
        o.addProperty("analytics_request", base + "/stat/detail?id=" + num(app, "id"));
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", code);
        o.addProperty("error_msg", message);
        return o;
    }

    // ------------------------------------------------------------------ files

    /** /img/&lt;kind&gt;/&lt;name&gt; as a solid-colour PNG, or null. */
    private byte[] image(String name) {
        int slash = name.indexOf('/');
        if (slash < 0) {
            return null;
        }
        String kind = name.substring(0, slash);
        String key = name.substring(slash + 1);
        if (kind.equals("icon")) {
            JsonObject app = appByPackage(key);
            return app == null ? null : MarketFiles.png(72, 72, colour(app));
        } else if (kind.equals("shot")) {
            int us = key.lastIndexOf('_');
            JsonObject app = us < 0 ? null : appByPackage(key.substring(0, us));
            int n = us < 0 ? -1 : toInt(key.substring(us + 1), -1);
            if (app == null || n < 1 || n > 3) {
                return null;
            }
            // each screenshot a lighter shade of the app colour
            int c = colour(app);
            int shaded = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int v = (c >> shift) & 0xff;
                shaded |= (v + (255 - v) * (n - 1) / 4) << shift;
            }
            boolean wide = bool(app, "wide");
            return MarketFiles.png(wide ? 400 : 240, wide ? 240 : 400, shaded);
        } else if (kind.equals("banner") || kind.equals("push")) {
            for (JsonElement e : mCatalogue.getAsJsonArray(kind.equals("banner") ? "banners" : "pushes")) {
                if (String.valueOf(num(e.getAsJsonObject(), "id")).equals(key)) {
                    int c = Integer.parseInt(str(e.getAsJsonObject(), "color"), 16);
                    return kind.equals("banner") ? MarketFiles.png(480, 200, c) : MarketFiles.png(96, 96, c);
                }
            }
        } else if (kind.equals("ad")) {
            JsonObject ad = mCatalogue.getAsJsonObject("ad");
            if (ad != null && String.valueOf(num(ad, "id")).equals(key)) {
                return MarketFiles.png(480, 120, Integer.parseInt(str(ad, "color"), 16));
            }
        } else if (kind.equals("cat")) {
            int id = toInt(key, -1);
            return categoryName(id) == null ? null
                    : MarketFiles.png(48, 48, groupOf(id).equals("rj") ? 0x2F6FCF : 0xCF6F2F);
        } else if (kind.equals("cert")) {
            int i = toInt(key, -1);
            JsonArray certs = mCatalogue.getAsJsonArray("cert_tags");
            return i < 0 || i >= certs.size() ? null
                    : MarketFiles.png(24, 24, Integer.parseInt(str(certs.get(i).getAsJsonObject(), "color"), 16));
        }
        return null;
    }

    /** /apk/, /data/ and /patch/ files, made once and kept; null when the name is unknown. */
    private byte[] file(String path) {
        byte[] bytes = mFiles.get(path);
        if (bytes != null) {
            return bytes;
        }
        String name = path.substring(path.indexOf('/', 1) + 1);
        String[] parts;
        if (path.startsWith("/apk/") && name.endsWith(".apk")) {
            parts = splitVersions(name.substring(0, name.length() - 4), 1);
            bytes = parts == null ? null : apk(parts[0], toInt(parts[1], -1));
        } else if (path.startsWith("/data/") && name.endsWith(".zip")) {
            parts = splitVersions(name.substring(0, name.length() - 4), 1);
            JsonObject app = parts == null ? null : appByPackage(parts[0]);
            byte[] apk = parts == null ? null : apk(parts[0], toInt(parts[1], -1));
            bytes = app == null || apk == null || !app.has("data") ? null
                    : MarketFiles.dataPackage(apk, parts[0], dataPath(parts[0]));
        } else if (path.startsWith("/patch/") && name.endsWith(".patch")) {
            parts = splitVersions(name.substring(0, name.length() - 6), 2);
            byte[] oldApk = parts == null ? null : apk(parts[0], toInt(parts[1], -1));
            byte[] newApk = parts == null ? null : apk(parts[0], toInt(parts[2], -1));
            bytes = oldApk == null || newApk == null ? null : MarketFiles.patch(oldApk, newApk);
        }
        if (bytes != null) {
            mFiles.put(path, bytes);
        }
        return bytes;
    }

    /** "pkg_1_2" with count 2 gives {pkg, 1, 2}; package names may hold '_'. */
    private static String[] splitVersions(String name, int count) {
        String[] result = new String[count + 1];
        String rest = name;
        for (int i = count; i >= 1; i--) {
            int us = rest.lastIndexOf('_');
            if (us <= 0) {
                return null;
            }
            result[i] = rest.substring(us + 1);
            rest = rest.substring(0, us);
        }
        result[0] = rest;
        return result;
    }

    /** The APK of this package and version, or null where the catalogue has no such version. */
    private byte[] apk(String packageName, int versionCode) {
        String key = "/apk/" + packageName + "_" + versionCode + ".apk";
        byte[] bytes = mFiles.get(key);
        if (bytes == null) {
            bytes = makeApk(mCatalogue, packageName, versionCode);
            if (bytes != null) {
                mFiles.put(key, bytes);
            }
        }
        return bytes;
    }

    /**
     * Any version code from 1 up to the catalogue's can be made. The catalogue's own version has
     * the catalogue's versionName; an older one is named "0.&lt;versionCode&gt;". All versions of an
     * app have the catalogue size.
     */
    private static byte[] makeApk(JsonObject catalogue, String packageName, int versionCode) {
        JsonObject entry = null;
        JsonObject client = catalogue.getAsJsonObject("client");
        if (packageName.equals(str(client, "package"))) {
            entry = new JsonObject();
            entry.addProperty("vc", num(client, "versionCode"));
            entry.addProperty("vn", str(client, "versionName"));
            entry.addProperty("name", "App market");
            entry.addProperty("size", num(client, "size"));
        } else {
            for (JsonElement e : catalogue.getAsJsonArray("apps")) {
                if (packageName.equals(str(e.getAsJsonObject(), "package"))) {
                    entry = e.getAsJsonObject();
                }
            }
        }
        if (entry == null || versionCode < 1 || versionCode > num(entry, "vc")) {
            return null;
        }
        String versionName = versionCode == num(entry, "vc") ? str(entry, "vn") : "0." + versionCode;
        return MarketFiles.apk(packageName, versionCode, versionName, str(entry, "name"), num(entry, "size"));
    }

    private static String dataPath(String packageName) {
        return "Android/obb/" + packageName;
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

    private JsonObject tag(int id) {
        for (JsonElement e : mCatalogue.getAsJsonArray("tags")) {
            if (num(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** "rj", "wy" or "dj": the category group holding this nodeid ("" when none). */
    private String groupOf(int nodeId) {
        for (Map.Entry<String, JsonElement> group : mCatalogue.getAsJsonObject("categories").entrySet()) {
            for (JsonElement e : group.getValue().getAsJsonArray()) {
                if (String.valueOf(nodeId).equals(str(e.getAsJsonObject(), "nodeid"))) {
                    return group.getKey();
                }
            }
        }
        return "";
    }

    private String categoryName(int nodeId) {
        for (Map.Entry<String, JsonElement> group : mCatalogue.getAsJsonObject("categories").entrySet()) {
            for (JsonElement e : group.getValue().getAsJsonArray()) {
                if (String.valueOf(nodeId).equals(str(e.getAsJsonObject(), "nodeid"))) {
                    return str(e.getAsJsonObject(), "name");
                }
            }
        }
        return null;
    }

    private static void order(List<JsonObject> apps, String orderBy) {
        if ("hot".equals(orderBy)) {
            Collections.sort(apps, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return num(b, "hot") - num(a, "hot");
                }
            });
        } else if ("new".equals(orderBy)) {
            Collections.sort(apps, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong());
                }
            });
        }
    }

    /**
     * The posted apps_package: a JSON array of objects ({"package"|"packageName"|"package_name",
     * "versionCode"|"version_code"}), a JSON object {package: versionCode}, or text records split
     * by ',', ';' or new lines, each "package|versionCode|..." (fields split by '|' or ':'; the
     * first whole number after the package is its version code).
     */
    private Map<String, Integer> parseVersions(String data) {
        Map<String, Integer> result = new LinkedHashMap<String, Integer>();
        if (data == null) {
            return result;
        }
        data = data.trim();
        if (data.startsWith("[") || data.startsWith("{")) {
            JsonElement root = JsonParser.parseString(data);
            if (root.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                    result.put(e.getKey(), toInt(e.getValue().getAsString(), 0));
                }
            } else {
                for (JsonElement e : root.getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    String pkg = o.has("package") ? str(o, "package")
                            : o.has("packageName") ? str(o, "packageName") : str(o, "package_name");
                    JsonElement vc = o.has("versionCode") ? o.get("versionCode") : o.get("version_code");
                    result.put(pkg, vc == null ? 0 : toInt(vc.getAsString(), 0));
                }
            }
            return result;
        }
        for (String record : data.split("[,;\\n]")) {
            String[] f = record.trim().split("[|:]");
            int pkgIndex = 0;
            for (int i = 0; i < f.length; i++) {
                if (appByPackage(f[i].trim()) != null) {
                    pkgIndex = i;
                    break;
                }
            }
            for (int i = pkgIndex + 1; i < f.length; i++) {
                if (f[i].trim().matches("\\d+")) {
                    result.put(f[pkgIndex].trim(), Integer.parseInt(f[i].trim()));
                    break;
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ small helpers

    private static int pageNumber(Map<String, String> p) {
        return Math.max(1, toInt(p.get("page"), 1));
    }

    private static int colour(JsonObject app) {
        return Integer.parseInt(str(app, "color"), 16);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** First value wins: a server-given more_url's own parameters come before those appended to it. */
    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!into.containsKey(name)) {
                into.put(name, value);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A file, or 404; honours "Range: bytes=from-[to]" so paused downloads can resume. */
    private static void sendFile(HttpExchange ex, byte[] data, String type) throws IOException {
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6) {
            String[] r = range.substring(6).split("-", 2);
            int from = toInt(r[0], 0);
            int to = r[1].trim().length() > 0 ? Math.min(toInt(r[1], data.length - 1), data.length - 1)
                    : data.length - 1;
            if (from >= data.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            byte[] part = new byte[to - from + 1];
            System.arraycopy(data, from, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(ex, 206, type, part);
            return;
        }
        send(ex, 200, type, data);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
