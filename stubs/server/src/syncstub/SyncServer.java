/*
 * Stand-in for the cloud sync server (the "SAPI" server) that the Gallavio app talks to, which
 * cannot be had here. A small HTTP + JSON server on the JDK alone (com.sun.net.httpserver), bound
 * to the loopback address. It keeps accounts (plans and users from stubs/server/accounts.txt),
 * checks Basic credentials, answers its SAPI version, lists subscription plans, updates the
 * user's email and properties, tells whether the terms are accepted, stores client logs and
 * uploaded items, keeps the user's folders and labels and records shares. stubs/server/PROTOCOL.md describes the calls.
 *
 * Start: java -cp <classes> syncstub.SyncServer <port> [accounts file]
 */
package syncstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * The sync server stand-in. Started from the command line, or in-process by tests with
 * {@link #start(int, File)} on port 0.
 */
public final class SyncServer {

    /** The SAPI version that this server implements. */
    public static final String SAPI_VERSION = "14.0.0";

    /** Error code of an upload that exceeds the plan's quota. */
    public static final int ERROR_QUOTA_EXCEEDED = 1002;

    private static final List<String> DATA_TYPES = Arrays.asList("picture", "video", "audio", "file");
    private static final int THUMBNAIL_SIZE = 256;
    private static final int PREVIEW_SIZE = 1024;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Accounts accounts;
    private final Billing billing = new Billing();
    private final Services services = new Services();

    private SyncServer(HttpServer http, ExecutorService executor, Accounts accounts) {
        this.http = http;
        this.executor = executor;
        this.accounts = accounts;
    }

    /**
     * Starts a server on 127.0.0.1:port (0 picks a free port) with the plans and users of the
     * given accounts file.
     */
    public static SyncServer start(int port, File accountsFile) throws IOException {
        Accounts accounts = Accounts.load(accountsFile);
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4);
        final SyncServer server = new SyncServer(http, executor, accounts);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                server.dispatch(exchange);
            }
        });
        http.setExecutor(executor);
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java syncstub.SyncServer <port> [accounts file]");
            System.exit(2);
        }
        File file = new File(args.length > 1 ? args[1] : "stubs/server/accounts.txt");
        SyncServer server = start(Integer.parseInt(args[0]), file);
        System.out.println("Sync server stand-in listening on http://127.0.0.1:" + server.getPort()
                + " (app sync URL: http://127.0.0.1:" + server.getPort() + "/sync)");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Makes the billing stand-in answer every purchase paid (true) or unpaid; for tests only. */
    public void setPurchasesPaid(boolean paid) {
        billing.setPaid(paid);
    }

    /** The plan of a user, or null for an unknown user. */
    public String getPlan(String username) {
        synchronized (accounts) {
            Accounts.User user = accounts.users.get(username);
            return user == null ? null : user.plan.name;
        }
    }

    /** The email stored for a user, or null for an unknown user. */
    public String getEmail(String username) {
        synchronized (accounts) {
            Accounts.User user = accounts.users.get(username);
            return user == null ? null : user.email;
        }
    }

    /** The texts of the client logs that a user sent, oldest first. */
    public List<String> getClientLogs(String username) {
        List<String> texts = new ArrayList<String>();
        synchronized (accounts) {
            Accounts.User user = accounts.users.get(username);
            if (user != null) {
                for (Accounts.ClientLog log : user.logs) {
                    texts.add(log.text);
                }
            }
        }
        return texts;
    }

    /**
     * Adds a folder under the user's magic folder and moves the given items into it, as the
     * user would on the server's web side; for tests only. Returns the folder id.
     */
    public String addFolder(String username, String name, String... itemIds) {
        synchronized (accounts) {
            Accounts.User user = accounts.users.get(username);
            Accounts.Folder folder = new Accounts.Folder(accounts.newItemId(), name,
                    user.magicFolder().id, false);
            user.folders.put(folder.id, folder);
            for (String id : itemIds) {
                user.items.get(id).folderId = folder.id;
            }
            return folder.id;
        }
    }

    /** Puts a new label on the given items of a user, as the user would on the server's web side; for tests only. */
    public void addLabel(String username, String name, String... itemIds) {
        synchronized (accounts) {
            Accounts.User user = accounts.users.get(username);
            Accounts.Label label = new Accounts.Label(accounts.newItemId(), name);
            label.itemIds.addAll(Arrays.asList(itemIds));
            user.labels.put(label.id, label);
        }
    }

    /**
     * Changes a user's password and enables or disables the user, as the server's administration
     * would; for tests only.
     */
    public void updateUser(String username, String password, boolean enabled) {
        synchronized (accounts) {
            Accounts.User user = accounts.users.get(username);
            user.password = password;
            user.enabled = enabled;
        }
    }

    /** The item ids of each share of a user with a service, oldest first. */
    public List<List<String>> getShares(String username, String service) {
        synchronized (accounts) {
            return services.getShares(username, service);
        }
    }

    /** A failed call: HTTP status, error code for the JSON body, message. */
    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;

        HttpError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        HttpError(int status, String message) {
            this(status, status, message);
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String version = ex.getRequestHeaders().getFirst("x-gallavio-client-version");
            if (version != null && accounts.minClientVersion != null
                    && isOlder(version, accounts.minClientVersion)) {
                throw new HttpError(426, "Client version " + version + " is too old, "
                        + accounts.minClientVersion + " or later needed");
            }
            String path = ex.getRequestURI().getPath();
            if (path.equals("/client-log")) {
                requireMethod(ex, "POST");
                receiveLog(ex, authenticate(ex));
            } else if (path.equals("/sapi/system/info")) {
                requireMethod(ex, "GET");
                // Asked before login too: credentials are checked only when sent.
                if (ex.getRequestHeaders().getFirst("Authorization") != null) {
                    authenticate(ex);
                }
                sendJson(ex, 200, Json.obj("sapiversion", SAPI_VERSION));
            } else if (WebPages.handles(path)) {
                synchronized (accounts) {
                    WebPages.handle(ex, accounts, path);
                }
            } else if (Services.isIcon(path)) {
                requireMethod(ex, "GET");
                Services.sendIcon(ex, path);
            } else if (path.startsWith("/sapi/")) {
                // The temporary URLs of the items' files work without credentials (SignedUrls)
                Accounts.User user = SignedUrls.owner(ex, accounts);
                if (user == null) {
                    user = authenticate(ex);
                }
                List<String> parts = Arrays.asList(path.substring("/sapi/".length()).split("/"));
                synchronized (accounts) {
                    route(ex, user, parts);
                }
            } else {
                throw new HttpError(404, "No such call: " + path);
            }
        } catch (HttpError e) {
            if (e.status == 401) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"sync\"");
            }
            sendJson(ex, e.status, Json.obj("error",
                    Json.obj("code", e.code, "message", e.getMessage())));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, Json.obj("error", Json.obj("code", 500, "message", e.toString())));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, Accounts.User user, List<String> p) throws IOException, HttpError {
        String call = p.get(0) + (p.size() > 1 ? "/" + p.get(1) : "");
        if (call.equals("profile") && p.size() == 1) {
            requireMethod(ex, "GET");
            sendJson(ex, 200, Json.obj("username", user.username, "email", user.email,
                    "plan", user.plan.name, "properties", user.properties));
        } else if (call.equals("profile/email") && p.size() == 2) {
            requireMethod(ex, "POST");
            updateEmail(ex, user);
        } else if (call.equals("profile/properties") && p.size() == 2) {
            requireMethod(ex, "POST");
            user.properties.putAll(parseForm(readText(ex)));
            sendJson(ex, 200, Json.obj("properties", user.properties));
        } else if (call.equals("profile/terms") && p.size() == 2) {
            requireMethod(ex, "GET");
            String acceptedAt = user.properties.get("accepted-terms-and-conditions");
            boolean accepted = acceptedAt != null && acceptedAt.length() > 0;
            sendJson(ex, 200, Json.obj("accepted", accepted, "acceptedat", accepted ? acceptedAt : null));
        } else if (call.equals("subscription/plans") && p.size() == 2) {
            requireMethod(ex, "GET");
            List<Object> plans = new ArrayList<Object>();
            for (Accounts.Plan plan : accounts.plans.values()) {
                plans.add(plan.toJson());
            }
            sendJson(ex, 200, Json.obj("plans", plans, "current", user.plan.name));
        } else if (call.equals("subscription/current") && p.size() == 2) {
            requireMethod(ex, "GET");
            sendJson(ex, 200, Json.obj("plan", user.plan.toJson(), "quota", user.plan.quota,
                    "used", user.usedSpace()));
        } else if (call.equals("folder") && p.size() == 1) {
            folders(ex, user);
        } else if (call.equals("label") && p.size() == 1) {
            labels(ex, user);
        } else if (call.equals("subscription/purchase") && p.size() == 2) {
            requireMethod(ex, "POST");
            Accounts.Plan plan = accounts.plans.get(parseForm(readText(ex)).get("plan"));
            if (plan == null) {
                throw new HttpError(400, "No such plan");
            }
            if (!billing.charge(user, plan)) {
                throw new HttpError(402, 1003, "Payment required: the store did not confirm the payment");
            }
            user.plan = plan;
            sendJson(ex, 200, Json.obj("plan", plan.toJson()));
        } else if (p.get(0).equals("services")) {
            services.route(ex, user, p);
        } else if (p.get(0).equals("media") && p.size() >= 2 && DATA_TYPES.contains(p.get(1))) {
            media(ex, user, p.get(1), p.subList(2, p.size()));
        } else {
            throw new HttpError(404, "No such call: " + ex.getRequestURI().getPath());
        }
    }

    /** GET lists the user's folders. */
    private void folders(HttpExchange ex, Accounts.User user) throws IOException, HttpError {
        requireMethod(ex, "GET");
        List<Object> list = new ArrayList<Object>();
        for (Accounts.Folder folder : user.folders.values()) {
            list.add(folder.toJson());
        }
        sendJson(ex, 200, Json.obj("folders", list));
    }

    /** GET lists the user's labels with their items. */
    private void labels(HttpExchange ex, Accounts.User user) throws IOException, HttpError {
        requireMethod(ex, "GET");
        List<Object> list = new ArrayList<Object>();
        for (Accounts.Label label : user.labels.values()) {
            list.add(label.toJson());
        }
        sendJson(ex, 200, Json.obj("labels", list));
    }

    private void updateEmail(HttpExchange ex, Accounts.User user) throws IOException, HttpError {
        String email = parseForm(readText(ex)).get("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new HttpError(400, "Invalid email address: " + email);
        }
        if (accounts.findOtherByEmail(user, email) != null) {
            throw new HttpError(409, "Email address already used by another account");
        }
        user.email = email;
        sendJson(ex, 200, Json.obj("email", user.email));
    }

    private void media(HttpExchange ex, Accounts.User user, String type, List<String> rest)
            throws IOException, HttpError {
        if (rest.isEmpty()) {
            if (ex.getRequestMethod().equals("POST")) {
                upload(ex, user, type);
            } else {
                requireMethod(ex, "GET");
                List<Object> items = new ArrayList<Object>();
                for (Accounts.Item item : user.items.values()) {
                    if (item.type.equals(type)) {
                        items.add(itemJson(ex, item));
                    }
                }
                sendJson(ex, 200, Json.obj("items", items));
            }
            return;
        }
        Accounts.Item item = user.items.get(rest.get(0));
        if (item == null || !item.type.equals(type)) {
            throw new HttpError(404, "No such " + type + ": " + rest.get(0));
        }
        boolean content = rest.size() == 2 && rest.get(1).equals("content");
        if ((rest.size() == 1 || content) && ex.getRequestMethod().equals("POST")) {
            update(ex, user, item, content);
            return;
        }
        if (rest.size() == 1) {
            requireMethod(ex, "DELETE");
            user.items.remove(item.id);
            for (Accounts.Label label : user.labels.values()) {
                label.itemIds.remove(item.id);
            }
            sendJson(ex, 200, Json.obj("id", item.id));
            return;
        }
        requireMethod(ex, "GET");
        String what = rest.get(1);
        byte[] body;
        String mimeType = item.mimeType;
        if (what.equals("content") && rest.size() == 2) {
            body = item.content;
        } else if ((what.equals("thumbnail") || what.equals("preview")) && rest.size() == 2
                && type.equals("picture")) {
            body = scaled(item.content, what.equals("thumbnail") ? THUMBNAIL_SIZE : PREVIEW_SIZE);
            if (body == null) {
                throw new HttpError(404, "No " + what + " for item " + item.id);
            }
            mimeType = "image/jpeg";
        } else {
            throw new HttpError(404, "No such call: " + ex.getRequestURI().getPath());
        }
        send(ex, 200, mimeType, body);
    }

    private void upload(HttpExchange ex, Accounts.User user, String type) throws IOException, HttpError {
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        String name = query.get("name");
        if (name == null || name.length() == 0) {
            throw new HttpError(400, "Missing item name");
        }
        long date;
        try {
            date = query.containsKey("date") ? Long.parseLong(query.get("date")) : System.currentTimeMillis();
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Bad date: " + query.get("date"));
        }
        byte[] content = readBody(ex);
        if (user.usedSpace() + content.length > user.plan.quota) {
            throw new HttpError(413, ERROR_QUOTA_EXCEEDED, "Quota exceeded: plan " + user.plan.name
                    + " allows " + user.plan.quota + " bytes");
        }
        String mimeType = ex.getRequestHeaders().getFirst("Content-Type");
        Accounts.Item item = new Accounts.Item(accounts.newItemId(), type, name,
                mimeType == null ? "application/octet-stream" : mimeType, date, content);
        item.folderId = user.magicFolder().id;
        user.items.put(item.id, item);
        sendJson(ex, 200, itemJson(ex, item));
    }

    /**
     * Renames an item (POST .../&lt;id&gt;, form name and date) or replaces its content
     * (POST .../&lt;id&gt;/content, raw body, name and date in the query); it keeps its id and folder.
     */
    private void update(HttpExchange ex, Accounts.User user, Accounts.Item item, boolean content)
            throws IOException, HttpError {
        Map<String, String> query = parseForm(content ? ex.getRequestURI().getRawQuery() : readText(ex));
        byte[] body = content ? readBody(ex) : item.content;
        if (user.usedSpace() - item.content.length + body.length > user.plan.quota) {
            throw new HttpError(413, ERROR_QUOTA_EXCEEDED, "Quota exceeded: plan " + user.plan.name
                    + " allows " + user.plan.quota + " bytes");
        }
        String name = query.containsKey("name") ? query.get("name") : item.name;
        String mimeType = content ? ex.getRequestHeaders().getFirst("Content-Type") : item.mimeType;
        long date = query.containsKey("date") ? Long.parseLong(query.get("date")) : item.date;
        Accounts.Item updated = new Accounts.Item(item.id, item.type, name,
                mimeType == null ? item.mimeType : mimeType, date, body);
        updated.folderId = item.folderId;
        user.items.put(item.id, updated);
        sendJson(ex, 200, itemJson(ex, updated));
    }

    private Map<String, Object> itemJson(HttpExchange ex, Accounts.Item item) {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/sapi/media/"
                + item.type + "/" + item.id + "/";
        boolean picture = item.type.equals("picture");
        return Json.obj("id", item.id, "name", item.name, "mimetype", item.mimeType,
                "size", item.content.length, "date", item.date, "folderid", item.folderId,
                "item_remote_url", SignedUrls.sign(base + "content"),
                "thumbnail_remote_url", picture ? SignedUrls.sign(base + "thumbnail") : "",
                "preview_remote_url", picture ? SignedUrls.sign(base + "preview") : "");
    }

    private void receiveLog(HttpExchange ex, Accounts.User user) throws IOException, HttpError {
        byte[] body = readBody(ex);
        String declared = ex.getRequestHeaders().getFirst("x-gallavio-file-size");
        if (declared != null && !declared.equals(String.valueOf(body.length))) {
            throw new HttpError(400, "x-gallavio-file-size " + declared + " but body has "
                    + body.length + " bytes");
        }
        String deviceId = ex.getRequestHeaders().getFirst("x-gallavio-syncdeviceid");
        synchronized (accounts) {
            user.logs.add(new Accounts.ClientLog(deviceId, System.currentTimeMillis(),
                    new String(body, StandardCharsets.UTF_8)));
        }
        System.out.println("client log from " + user.username + " (device " + deviceId + "): "
                + body.length + " bytes");
        sendJson(ex, 200, Json.obj("size", body.length));
    }

    /** The enabled user named by the Basic credentials: 401 for bad ones, 403 for a disabled user. */
    private Accounts.User authenticate(HttpExchange ex) throws HttpError {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            throw new HttpError(401, "Basic credentials required");
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new HttpError(401, "Malformed credentials");
        }
        int colon = decoded.indexOf(':');
        Accounts.User user;
        synchronized (accounts) {
            user = colon < 0 ? null
                    : accounts.authenticate(decoded.substring(0, colon), decoded.substring(colon + 1));
        }
        if (user == null) {
            throw new HttpError(401, "Invalid username or password");
        }
        if (!user.enabled) {
            throw new HttpError(403, "User " + user.username + " is disabled");
        }
        return user;
    }

    /** True if dotted version a is older than b, compared number by number. */
    private static boolean isOlder(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = (i < x.length ? Integer.parseInt(x[i]) : 0)
                    - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff < 0;
            }
        }
        return false;
    }

    private static void requireMethod(HttpExchange ex, String method) throws HttpError {
        if (!ex.getRequestMethod().equals(method)) {
            throw new HttpError(405, ex.getRequestMethod() + " not allowed, use " + method);
        }
    }

    /** A picture scaled to fit size x size as JPEG, or null when it cannot be decoded. */
    private static byte[] scaled(byte[] content, int size) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(content));
        if (src == null) {
            return null;
        }
        double scale = Math.min(1.0, (double) size / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpg", out);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (text == null || text.length() == 0) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String readText(HttpExchange ex) throws IOException {
        return new String(readBody(ex), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8",
                Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
