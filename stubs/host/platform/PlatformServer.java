/*
 * Keeps all seeded and uploaded data in plain maps guarded by the instance lock: the public
 * seeders and readers are synchronized, and handle reads the whole request body first and only
 * then calls route inside synchronized (this), so a slow client never holds the lock. route drops
 * a leading path segment when it is the code of a held instance, answers the calls that need no
 * token, then finds the caller by comparing the Authorization header with each held user's token.
 * It returns a status with either raw bytes or an object that handle writes out as JSON, and a
 * RuntimeException while routing or parsing becomes a bare 400. run reads every argument whose key
 * is not a known seed as the port, where 0 lets the system choose one.
 */
package platform;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the patients' platform that the app talks to, run on this machine (127.0.0.1, a port
 * chosen at start). It serves what the app calls: the instance list (code -> instance URL, one URL
 * per code: base URL + "/" + code), the app version JSON, ";instance_info", ";login" against the
 * users it holds, "/api/users/me", ";activity_models" and ";activity_batch" (under "/rest/v2"), and
 * the document store "/api/edocs" (folders and files per owner uuid, file contents uploaded as
 * multipart). Every call but the instance list, the version, ";instance_info" and ";login" needs
 * "Authorization: basic <token>" of a user it holds. The paths keep a literal ';', so one context
 * takes every request and routes on the raw path.
 * By hand: java -cp gson-2.8.9.jar stubs/host/platform/PlatformServer.java [port] [seed...], seeds:
 * user=login,password,userId,token,uuid model=userId,deviceName,modelAbspath,key,.. instance=code,title
 * minVersion=x.y.z document=ownerUuid,title,content
 */
public class PlatformServer {

    private static final Gson GSON = new Gson();

    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mBaseUrl;

    private final Map<String, String[]> mUsers = new LinkedHashMap<>();          // login -> user fields
    private final Map<String, List<Map<String, Object>>> mModels = new HashMap<>(); // userId -> models
    private final Map<String, String> mConfigurations = new HashMap<>();        // userId -> JSON text
    private final Map<String, String> mInstances = new LinkedHashMap<>();       // code -> title
    private final Map<String, Map<String, Object>> mActivities = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> mFolders = new LinkedHashMap<>(); // uuid -> meta
    private final Map<String, Map<String, Object>> mFiles = new LinkedHashMap<>();   // uuid -> meta
    private final Map<String, byte[]> mContents = new HashMap<>();              // file uuid -> content
    private String mMinVersion;

    public String start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + port();
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public synchronized void addUser(String login, String password, String userId, String token, String uuid) {
        mUsers.put(login, new String[]{login, password, userId, token, uuid});
    }

    public synchronized void addModel(String userId, String deviceName, String modelAbspath, String... keys) {
        List<Map<String, Object>> models = mModels.computeIfAbsent(userId, k -> new ArrayList<>());
        List<Map<String, Object>> modelKeys = new ArrayList<>();
        for (String key : keys) {
            modelKeys.add(map("value", key));
        }
        Map<String, Object> model = map("manufacturer_name", "", "model_abspath", modelAbspath,
                "device_name", deviceName, "model_keys", modelKeys, "order", models.size() + 1);
        models.add(model);
    }

    /** The user's configurations, a JSON text that "/api/users/me" answers as a string. */
    public synchronized void setConfigurations(String userId, String configurations) {
        mConfigurations.put(userId, configurations);
    }

    /** An instance of the list; its URL is the base URL + "/" + code. */
    public synchronized void addInstance(String code, String title) {
        mInstances.put(code, title);
    }

    /** The minimum app version the version JSON answers; none held answers 404. */
    public synchronized void setMinVersion(String minVersion) {
        mMinVersion = minVersion;
    }

    /** A file of the owner's folder titled "EXTRA" (made if the owner has none) with this title and content. */
    public synchronized void addDocument(String ownerUuid, String title, String content) {
        Map<String, Object> folder = map("uuid", UUID.randomUUID().toString(), "title", "EXTRA", "owner_uuid", ownerUuid);
        for (Map<String, Object> held : mFolders.values()) {
            if ("EXTRA".equals(held.get("title")) && ownerUuid.equals(held.get("owner_uuid"))) {
                folder = held;
            }
        }
        mFolders.put((String) folder.get("uuid"), folder);
        Map<String, Object> file = map("uuid", UUID.randomUUID().toString(), "title", title, "owner_uuid", ownerUuid,
                "folder_uuid", folder.get("uuid"));
        mFiles.put((String) file.get("uuid"), file);
        mContents.put((String) file.get("uuid"), content.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized List<Map<String, Object>> activities() {
        return new ArrayList<>(mActivities.values());
    }

    /** The content (parsed JSON) of the owner's file with this title in the folder titled "EXTRA", or null. */
    public synchronized Map<String, Object> document(String ownerUuid, String title) {
        for (Map<String, Object> folder : mFolders.values()) {
            if (!"EXTRA".equalsIgnoreCase((String) folder.get("title")) || !ownerUuid.equals(folder.get("owner_uuid"))) {
                continue;
            }
            for (Map<String, Object> file : mFiles.values()) {
                byte[] content = mContents.get(file.get("uuid"));
                if (folder.get("uuid").equals(file.get("folder_uuid")) && title.equals(file.get("title")) && content != null) {
                    return parse(new String(content, StandardCharsets.UTF_8));
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Object[] answer;
            synchronized (this) {
                answer = route(exchange, body);
            }
            byte[] bytes = answer[1] instanceof byte[] ? (byte[]) answer[1]
                    : GSON.toJson(answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                exchange.getResponseBody().write(bytes);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /** Answers {status, JSON object or bytes}. */
    private Object[] route(HttpExchange exchange, byte[] body) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String instance = null;
        String[] segments = path.split("/", 3);
        if (segments.length == 3 && mInstances.containsKey(segments[1])) {
            instance = segments[1];
            path = "/" + segments[2];
        }

        if (path.equals("/instances.json") && method.equals("GET")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String code : mInstances.keySet()) {
                list.add(map("id", code, "url", mBaseUrl + "/" + code));
            }
            return ok(map("instances", list));
        }
        if (path.equals("/extra.json")) {
            return mMinVersion == null ? notFound() : ok(map("min_version_extra_android", mMinVersion));
        }
        if (path.equals("/rest/v2/;instance_info") && method.equals("GET")) {
            return instance == null ? notFound() : ok(map("title", mInstances.get(instance)));
        }
        if (path.equals("/rest/v2/;login") && method.equals("POST")) {
            Map<String, Object> login = parse(new String(body, StandardCharsets.UTF_8));
            String[] user = mUsers.get(login.get("login"));
            if (user == null || !user[1].equals(login.get("password"))) {
                return new Object[]{401, map("error", "wrong login or password")};
            }
            return ok(map("user_id", user[2], "iauth", user[3], "uuid", user[4]));
        }

        String[] user = null;
        for (String[] candidate : mUsers.values()) {
            if (("basic " + candidate[3]).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                user = candidate;
            }
        }
        if (user == null) {
            return new Object[]{401, map("error", "not authenticated")};
        }

        if (path.equals("/api/users/me") && method.equals("GET")) {
            String configurations = mConfigurations.getOrDefault(user[2], "{}");
            return ok(map("meta", map("login", user[0], "user_id", user[2], "uuid", user[4],
                    "configurations", configurations)));
        }
        if (path.equals("/rest/v2/;activity_models") && method.equals("GET")) {
            return ok(map("model_list", mModels.getOrDefault(user[2], new ArrayList<>())));
        }
        if (path.equals("/rest/v2/;activity_batch") && method.equals("POST")) {
            return saveActivities(user, parse(new String(body, StandardCharsets.UTF_8)));
        }
        if (path.equals("/api/edocs") && method.equals("GET")) {
            String owner = queryValue(query, "owner_uuid");
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> folder : mFolders.values()) {
                if (folder.get("owner_uuid").equals(owner)) {
                    items.add(map("meta", folder));
                }
            }
            return ok(map("items", items));
        }
        if (path.equals("/api/edocs/folders") && method.equals("POST")) {
            Map<String, Object> request = parse(new String(body, StandardCharsets.UTF_8));
            Map<String, Object> folder = map("uuid", UUID.randomUUID().toString(), "title", request.get("title"),
                    "owner_uuid", request.get("owner_uuid"));
            mFolders.put((String) folder.get("uuid"), folder);
            return new Object[]{201, map("meta", folder)};
        }
        if (path.startsWith("/api/edocs/folders/") && method.equals("GET")) {
            Map<String, Object> folder = mFolders.get(path.substring("/api/edocs/folders/".length()));
            if (folder == null) {
                return notFound();
            }
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> file : mFiles.values()) {
                if (folder.get("uuid").equals(file.get("folder_uuid"))) {
                    items.add(map("meta", file));
                }
            }
            return ok(map("meta", folder, "items", items));
        }
        if (path.equals("/api/edocs/files") && method.equals("POST")) {
            Map<String, Object> request = parse(new String(body, StandardCharsets.UTF_8));
            if (!mFolders.containsKey(request.get("folder_uuid"))) {
                return notFound();
            }
            Map<String, Object> file = map("uuid", UUID.randomUUID().toString(), "title", request.get("title"),
                    "owner_uuid", request.get("owner_uuid"), "folder_uuid", request.get("folder_uuid"));
            mFiles.put((String) file.get("uuid"), file);
            return new Object[]{201, map("meta", file)};
        }
        if (path.startsWith("/api/edocs/files/")) {
            String[] parts = path.substring("/api/edocs/files/".length()).split("/");
            Map<String, Object> file = mFiles.get(parts[0]);
            if (file == null) {
                return notFound();
            }
            if (parts.length == 1 && method.equals("GET")) {
                return ok(map("meta", file));
            }
            if (parts.length == 1 && method.equals("DELETE")) {
                mFiles.remove(parts[0]);
                mContents.remove(parts[0]);
                return ok(map("meta", file));
            }
            if (parts.length == 2 && parts[1].equals("content") && method.equals("GET")) {
                byte[] content = mContents.get(parts[0]);
                return content == null ? notFound() : new Object[]{200, content};
            }
            if (parts.length == 2 && parts[1].equals("content") && method.equals("POST")) {
                byte[] content = multipartData(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                if (content == null) {
                    return new Object[]{400, map("error", "no data part")};
                }
                mContents.put(parts[0], content);
                return ok(map("meta", file));
            }
        }
        return notFound();
    }

    private Object[] saveActivities(String[] user, Map<String, Object> batch) {
        List<String> abspaths = new ArrayList<>();
        for (Map<String, Object> model : mModels.getOrDefault(user[2], new ArrayList<>())) {
            abspaths.add((String) model.get("model_abspath"));
        }
        List<String> saved = new ArrayList<>();
        for (Object item : (List<?>) batch.get("activities")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> activity = (Map<String, Object>) item;
            Object id = activity.get("activity_id");
            // Only activities of the caller's own models are saved; one sent again is not stored twice.
            if (id instanceof String && abspaths.contains(activity.get("activity_model_id"))) {
                mActivities.putIfAbsent((String) id, activity);
                saved.add((String) id);
            }
        }
        return ok(map("saved_activity_ids", saved));
    }

    /** The bytes of the part named "data" of a multipart/form-data body, or null. */
    private static byte[] multipartData(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"data\"")) {
                continue;
            }
            String content = part.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private static String queryValue(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name) && kv.length == 2) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String json) {
        return GSON.fromJson(json, Map.class);
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static Object[] ok(Object json) {
        return new Object[]{200, json};
    }

    private static Object[] notFound() {
        return new Object[]{404, map("error", "not found")};
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(run(new PlatformServer(), args));
    }

    /** Seeds the server from main's arguments, starts it and returns its base URL. */
    public static String run(PlatformServer server, String... args) throws IOException {
        int port = 0;
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            String[] v = kv.length == 2 ? kv[1].split(",") : new String[0];
            switch (kv[0]) {
                case "user":
                    server.addUser(v[0], v[1], v[2], v[3], v[4]);
                    break;
                case "model":
                    server.addModel(v[0], v[1], v[2], Arrays.copyOfRange(v, 3, v.length));
                    break;
                case "instance":
                    server.addInstance(v[0], v[1]);
                    break;
                case "minVersion":
                    server.setMinVersion(kv[1]);
                    break;
                case "document":
                    v = kv[1].split(",", 3);
                    server.addDocument(v[0], v[1], v[2]);
                    break;
                default:
                    port = Integer.parseInt(arg);
            }
        }
        return server.start(port);
    }
}
