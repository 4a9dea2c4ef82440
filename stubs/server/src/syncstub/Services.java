/*
 * Part of the sync server stand-in (see SyncServer): the external services that items are
 * shared with.
 */
package syncstub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * The services that the user's items can be shared with. Sharing with one is recorded (the
 * stand-in posts nothing anywhere); the services that need the user's account there (the
 * social networks) must be connected first, with the token that the app got from the service's
 * sign-in (Facebook) or directly (the others). Mail and MMS need no connection.
 */
final class Services {

    /** Error code of a share with a service that the user has not connected (HTTP 412). */
    static final int NOT_AUTHORIZED = 412;

    private static final class Service {
        final String name;
        final String displayName;
        final List<String> types;
        final boolean authorizationRequired;
        final String apiKey;
        final Color color;

        Service(String name, String displayName, String types, boolean authorizationRequired,
                String apiKey, Color color) {
            this.name = name;
            this.displayName = displayName;
            this.types = Arrays.asList(types.split(","));
            this.authorizationRequired = authorizationRequired;
            this.apiKey = apiKey;
            this.color = color;
        }
    }

    private static final Map<String, Service> SERVICES = new LinkedHashMap<String, Service>();
    static {
        add(new Service("facebook", "Facebook", "picture,video", true, "stub-facebook-app", new Color(59, 89, 152)));
        add(new Service("youtube", "YouTube", "video", true, null, new Color(230, 33, 23)));
        add(new Service("twitter", "Twitter", "picture", true, null, new Color(29, 161, 242)));
        add(new Service("flickr", "Flickr", "picture,video", true, null, new Color(255, 0, 132)));
        add(new Service("picasa", "Picasa", "picture", true, null, new Color(120, 80, 160)));
        add(new Service("mail", "Email", "picture,video,audio,file", false, null, new Color(90, 90, 90)));
        add(new Service("mms", "MMS", "picture,video", false, null, new Color(60, 160, 60)));
    }

    private static void add(Service s) {
        SERVICES.put(s.name, s);
    }

    /** The services each user has connected. */
    private final Map<String, Set<String>> authorized = new HashMap<String, Set<String>>();
    /** The services each item was shared with, by item id. */
    private final Map<String, Set<String>> exports = new HashMap<String, Set<String>>();
    /** The shares of each user: service name, then the item ids. */
    private final Map<String, List<List<String>>> shares = new HashMap<String, List<List<String>>>();

    /** True for the icon of a service, which needs no credentials. */
    static boolean isIcon(String path) {
        String[] p = path.split("/");
        return p.length == 5 && p[1].equals("sapi") && p[2].equals("services")
                && SERVICES.containsKey(p[3]) && p[4].equals("icon");
    }

    /** Sends a service's icon: a 32 px square of its colour, PNG. */
    static void sendIcon(HttpExchange ex, String path) throws IOException {
        Service s = SERVICES.get(path.split("/")[3]);
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(s.color);
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    /** The /sapi/services calls; p is the path after /sapi/. Called under the accounts' lock. */
    void route(HttpExchange ex, Accounts.User user, List<String> p) throws IOException {
        if (p.size() == 1) {
            if (!requireMethod(ex, "GET")) {
                return;
            }
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            List<Object> list = new ArrayList<Object>();
            for (Service s : SERVICES.values()) {
                list.add(Json.obj("name", s.name, "displayname", s.displayName, "sources", s.types,
                        "authorizationrequired", s.authorizationRequired,
                        "authorized", isAuthorized(user, s), "apikey", s.apiKey,
                        "iconurl", host + "/sapi/services/" + s.name + "/icon"));
            }
            sendJson(ex, 200, Json.obj("services", list));
            return;
        }
        Service s = SERVICES.get(p.get(1));
        String call = p.size() == 3 ? p.get(2) : "";
        if (s == null || call.length() == 0) {
            error(ex, 404, 404, "No such call: " + ex.getRequestURI().getPath());
        } else if (call.equals("authorize")) {
            if (!requireMethod(ex, "POST")) {
                return;
            }
            Map<String, String> form = parseForm(readText(ex));
            String token = form.get("token");
            if (s.apiKey != null && (token == null || token.length() == 0)) {
                error(ex, 400, 400, s.displayName + " needs the token of the user's sign-in");
                return;
            }
            getOrCreateSet(authorized, user.username).add(s.name);
            sendJson(ex, 200, Json.obj("name", s.name, "authorized", true));
        } else if (call.equals("share")) {
            if (requireMethod(ex, "POST")) {
                share(ex, user, s);
            }
        } else {
            error(ex, 404, 404, "No such call: " + ex.getRequestURI().getPath());
        }
    }

    private void share(HttpExchange ex, Accounts.User user, Service s) throws IOException {
        Map<String, String> form = parseForm(readText(ex));
        String type = form.get("type");
        String ids = form.get("ids");
        if (type == null || !s.types.contains(type)) {
            error(ex, 400, 400, s.displayName + " does not take items of type " + type);
            return;
        }
        if (!isAuthorized(user, s)) {
            error(ex, NOT_AUTHORIZED, NOT_AUTHORIZED, s.displayName + " is not connected");
            return;
        }
        if (ids == null || ids.length() == 0) {
            error(ex, 400, 400, "No items to share");
            return;
        }
        List<String> share = new ArrayList<String>();
        share.add(s.name);
        for (String id : ids.split(",")) {
            Accounts.Item item = user.items.get(id);
            if (item == null || !item.type.equals(type)) {
                error(ex, 400, 400, "No such " + type + ": " + id);
                return;
            }
            share.add(id);
        }
        List<Object> answer = new ArrayList<Object>();
        for (String id : share.subList(1, share.size())) {
            Set<String> services = getOrCreateSet(exports, id);
            services.add(s.name);
            answer.add(Json.obj("id", id, "exported", new ArrayList<String>(services)));
        }
        List<List<String>> mine = shares.get(user.username);
        if (mine == null) {
            mine = new ArrayList<List<String>>();
            shares.put(user.username, mine);
        }
        mine.add(share);
        sendJson(ex, 200, Json.obj("service", s.name, "items", answer));
    }

    /** The item ids of each share of a user with a service, oldest first. */
    List<List<String>> getShares(String username, String service) {
        List<List<String>> list = new ArrayList<List<String>>();
        List<List<String>> mine = shares.get(username);
        for (int i = 0; mine != null && i < mine.size(); i++) {
            if (mine.get(i).get(0).equals(service)) {
                list.add(new ArrayList<String>(mine.get(i).subList(1, mine.get(i).size())));
            }
        }
        return list;
    }

    private boolean isAuthorized(Accounts.User user, Service s) {
        return !s.authorizationRequired || getOrCreateSet(authorized, user.username).contains(s.name);
    }

    private static Set<String> getOrCreateSet(Map<String, Set<String>> map, String key) {
        Set<String> set = map.get(key);
        if (set == null) {
            set = new LinkedHashSet<String>();
            map.put(key, set);
        }
        return set;
    }

    private static boolean requireMethod(HttpExchange ex, String method) throws IOException {
        if (!ex.getRequestMethod().equals(method)) {
            error(ex, 405, 405, ex.getRequestMethod() + " not allowed, use " + method);
            return false;
        }
        return true;
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        sendJson(ex, status, Json.obj("error", Json.obj("code", code, "message", message)));
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (text == null || text.length() == 0) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String readText(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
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
