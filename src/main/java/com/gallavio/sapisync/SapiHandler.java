/*
 * Sends requests to the sync server and turns the answers into JSON or exceptions. A handler is
 * built from the configuration or from explicit credentials, and it precomputes the base address
 * and the Basic authorization header. The static init sets the client-version header and the
 * session listener for every handler. query sends parameters in the body, while upload sends raw
 * content with the parameters in the URL. Both read the whole answer and hand it to parseAnswer,
 * which first reacts to refusals and then maps the status to a result or an exception.
 */
package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.util.Base64;
import com.gallavio.util.ConnectionManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Makes calls to the sync server (SAPI): an HTTP request to the address of the configured sync
 * URL, with the user's Basic credentials, the client's version and form-encoded parameters,
 * answered with JSON (stubs/server/PROTOCOL.md).
 */
public class SapiHandler {

    private static final String TAG_LOG = SapiHandler.class.getSimpleName();

    /** The header that tells the server the client's version. */
    private static final String CLIENT_VERSION_HEADER = "x-gallavio-client-version";
    /** The status of a call that the server refuses because the client's version is too old. */
    private static final int HTTP_UPGRADE_REQUIRED = 426;

    /**
     * Told when the server refuses a call of the logged-in user's session.
     */
    public interface SessionListener {
        /**
         * @param userDisabled true if the server reported the user as disabled (HTTP 403), false
         *        if it refused the credentials (HTTP 401)
         */
        void sessionRefused(boolean userDisabled);
    }

    /**
     * These are static, so init applies to every handler, whether it was built before init or
     * after. Before init, no version header is sent and no listener is told.
     */
    private static String clientVersion;
    private static SessionListener sessionListener;

    /**
     * The address part of the sync URL; call paths are appended to it directly.
     */
    private final String baseUrl;
    /**
     * The complete Authorization header value, or null to send no such header.
     */
    private final String authorization;
    /** The settings that gave the credentials, or null for credentials given by the caller. */
    private final Configuration configuration;

    /**
     * @param configuration gives the sync URL and the user's credentials
     */
    public SapiHandler(Configuration configuration) {
        this(configuration.getSyncUrl(), configuration.getUsername(), configuration.getPassword(),
                configuration);
    }

    /**
     * @param syncUrl the sync URL of the server
     * @param username the account name to send
     * @param password the password (or OAuth2 token) to send
     */
    public SapiHandler(String syncUrl, String username, String password) {
        this(syncUrl, username, password, null);
    }

    private SapiHandler(String syncUrl, String username, String password,
                        Configuration configuration) {
        this.configuration = configuration;
        this.baseUrl = StringUtil.extractAddressFromUrl(syncUrl);
        // Before login there is no account: calls go without credentials
        String credentials = username + ":" + password;
        // A null or empty username gives no header. For example, user "u" with password "p" gives
        // "Basic " followed by the Base64 of "u:p".
        this.authorization = username == null || username.length() == 0 ? null
                : "Basic " + new String(Base64.encode(credentials.getBytes()));
    }

    /**
     * Sets what every call tells the server and who hears of a refused session.
     *
     * @param version the client's version, sent with every call
     * @param listener told when the server refuses a call made with the credentials of the
     *        configuration while they are not pending
     */
    public static void init(String version, SessionListener listener) {
        clientVersion = version;
        sessionListener = listener;
    }

    /**
     * Calls the server.
     *
     * @param method the HTTP method
     * @param path the call's path, such as "/sapi/profile/email"
     * @param params parameters sent form-encoded in the body, or null for none
     * @return the server's JSON answer
     * @throws NotSupportedCallException if the server answers 404 or 501
     * @throws SapiException with code NETWORK_ERROR if the server cannot be reached, else with
     *         the error code of the server's answer
     */
    public JSONObject query(String method, String path, Hashtable<String, String> params)
            throws SapiException {
        String url = baseUrl + path;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, method + " " + url);
        }
        int status;
        String answer;
        try {
            HttpConnectionAdapter conn = ConnectionManager.getInstance().openHttpConnection(url, null);
            conn.setRequestMethod(method);
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }
            if (clientVersion != null) {
                conn.setRequestProperty(CLIENT_VERSION_HEADER, clientVersion);
            }
            conn.setRequestProperty("Accept", "application/json");
            byte[] body = null;
            if (params != null) {
                // The body is built only when there are parameters. Without a body, Content-Type
                // is not sent and execute connects with no output.
                body = formEncode(params).getBytes("UTF-8");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            // Passing the exact byte length lets execute send the body in fixed-length mode.
            conn.execute(body == null ? null : new ByteArrayInputStream(body),
                    body == null ? -1 : body.length);
            status = conn.getResponseCode();
            answer = readAll(conn.openInputStream());
        } catch (IOException e) {
            // Any I/O failure becomes NETWORK_ERROR with the IOException as its cause, including
            // one raised while reading the status or the answer.
            throw new SapiException(SapiException.NETWORK_ERROR, "Cannot reach " + url, e);
        }
        return parseAnswer(status, answer, path);
    }

    /**
     * Sends content to the server: the body is the raw content, the parameters go in the query
     * string.
     *
     * @param path the call's path, such as "/sapi/media/picture"
     * @param params parameters sent in the query string
     * @param contentType the MIME type of the content
     * @param content the content; it is read to its end and closed
     * @param length the length of the content in bytes
     * @return the server's JSON answer
     * @throws SapiException as {@link #query(String, String, Hashtable)} does
     */
    public JSONObject upload(String path, Hashtable<String, String> params, String contentType,
                             InputStream content, long length) throws SapiException {
        String url = baseUrl + path;
        int status;
        String answer;
        try {
            // The parameters go in the query string because the body carries the content; an empty
            // table leaves a trailing "?".
            url = url + "?" + formEncode(params);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "POST " + url + " (" + length + " bytes)");
            }
            HttpConnectionAdapter conn = ConnectionManager.getInstance().openHttpConnection(url, null);
            conn.setRequestMethod("POST");
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }
            if (clientVersion != null) {
                conn.setRequestProperty(CLIENT_VERSION_HEADER, clientVersion);
            }
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", contentType);
            // A length of -1 makes execute send the content chunked, and execute closes the
            // content in every case.
            conn.execute(content, length);
            status = conn.getResponseCode();
            answer = readAll(conn.openInputStream());
        } catch (IOException e) {
            throw new SapiException(SapiException.NETWORK_ERROR, "Cannot send to " + url, e);
        }
        return parseAnswer(status, answer, path);
    }

    private JSONObject parseAnswer(int status, String answer, String path) throws SapiException {
        // Refusals are handled first, so the exit flag or the session listener fires even though
        // the same answer then throws below.
        handleRefusal(status);
        if (status == HttpConnectionAdapter.HTTP_NOT_FOUND
                || status == HttpConnectionAdapter.HTTP_NOT_IMPLEMENTED) {
            // This is checked before parsing because these answers need not be JSON.
            throw new NotSupportedCallException(status, "Not supported by the server: " + path);
        }
        JSONObject json;
        try {
            json = new JSONObject(answer);
        } catch (JSONException e) {
            // An unreadable body under status 200 gets code 500, so no failure ever carries the
            // success status. For example, a 200 with an HTML page throws code 500, while a 502
            // with HTML throws 502.
            throw new SapiException(status == HttpConnectionAdapter.HTTP_OK ? 500 : status,
                    "Unreadable answer to " + path + " (" + status + "): " + answer, e);
        }
        // Any status other than 200, even 201, counts as a failure here.
        if (status != HttpConnectionAdapter.HTTP_OK) {
            JSONObject error = json.optJSONObject("error");
            // The server's error.code takes precedence over the status. For example, a 400 with
            // {"error":{"code":1002}} throws code 1002, which equals QUOTA_EXCEEDED. An answer
            // without an error object keeps the status and uses the whole answer as the message.
            int code = error != null ? error.optInt("code", status) : status;
            String message = error != null ? error.optString("message") : answer;
            throw new SapiException(code, path + " failed (" + status + "): " + message);
        }
        return json;
    }

    /**
     * Acts on a refusal of the server: a client too old for it exits at the next start (the
     * splash screen tells the user), a session that it refuses ends.
     */
    private void handleRefusal(int status) {
        // Handlers built from explicit credentials never touch the settings or the listener.
        if (configuration == null) {
            return;
        }
        if (status == HTTP_UPGRADE_REQUIRED) {
            configuration.setExitAppBecauseOfOldClient(true);
            // The flag is saved right away, before the call goes on to fail in parseAnswer.
            configuration.save();
        } else if ((status == HttpURLConnection.HTTP_UNAUTHORIZED
                || status == HttpURLConnection.HTTP_FORBIDDEN)
                && !configuration.getCredentialsCheckPending() && sessionListener != null) {
            // Only 401 and 403 reach the listener, and only while no credentials check is pending;
            // 403 reports the user as disabled.
            sessionListener.sessionRefused(status == HttpURLConnection.HTTP_FORBIDDEN);
        }
    }

    private static String formEncode(Hashtable<String, String> params) throws IOException {
        StringBuffer sb = new StringBuffer();
        // Hashtable enumeration order is unspecified, so the parameter order may vary. For
        // example, the entry "a b" with value "x&y" gives "a+b=x%26y".
        Enumeration<String> keys = params.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
              .append(URLEncoder.encode(params.get(key), "UTF-8"));
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The whole answer is collected before it is decoded as UTF-8, so a multi-byte
            // character split across two reads stays intact.
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            // The stream is closed even when reading fails, so this method never leaves the
            // connection's stream open.
            in.close();
        }
    }
}
