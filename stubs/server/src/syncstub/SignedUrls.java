/*
 * Part of the sync server stand-in (see SyncServer): the temporary URLs of the items' files.
 */
package syncstub;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The remote URLs of the items' files (content, thumbnail, preview) are temporary: they carry
 * "?Expires=<ms>&Signature=<hex>", an HMAC of the path and the expiry with a key of this server
 * process, and they work without credentials until they expire (like the signed URLs of a cloud
 * store), so that a media player can stream them. The app asks for fresh ones with
 * GET /sapi/media/<type>.
 */
final class SignedUrls {

    /** How long a URL works, in milliseconds. */
    static final long LIFETIME = 60L * 60 * 1000;

    private static final byte[] KEY = new byte[32];
    static {
        new SecureRandom().nextBytes(KEY);
    }

    private SignedUrls() {
    }

    /** The URL with an expiry and its signature. */
    static String sign(String url) {
        long expires = System.currentTimeMillis() + LIFETIME;
        String path = url.substring(url.indexOf('/', url.indexOf("//") + 2));
        return url + "?Expires=" + expires + "&Signature=" + hmac(path + "|" + expires);
    }

    /**
     * The owner of the item whose file a signed, unexpired GET asks for; null when the request is
     * not such a GET (it then needs credentials).
     */
    static Accounts.User owner(HttpExchange ex, Accounts accounts) {
        String query = ex.getRequestURI().getRawQuery();
        if (!ex.getRequestMethod().equals("GET") || query == null || !query.contains("Signature=")) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String path = ex.getRequestURI().getPath();
        long expires;
        try {
            expires = Long.parseLong(params.get("Expires"));
        } catch (NumberFormatException e) {
            return null;
        }
        if (expires < System.currentTimeMillis()
                || !hmac(path + "|" + expires).equals(params.get("Signature"))) {
            return null;
        }
        // /sapi/media/<type>/<id>/<file>
        String[] parts = path.split("/");
        if (parts.length != 6 || !parts[2].equals("media")) {
            return null;
        }
        synchronized (accounts) {
            for (Accounts.User user : accounts.users.values()) {
                if (user.items.containsKey(parts[4])) {
                    return user.enabled ? user : null;
                }
            }
        }
        return null;
    }

    private static String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            byte[] sig = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : sig) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException("No HMAC", e);
        }
    }
}
