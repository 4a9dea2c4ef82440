/*
 * Part of the stand-in for the cloud sync server that the Gallavio app talks to (see SyncServer).
 * The web pages that the app shows in its embedded browser: the OAuth2 sign-in (authorize page,
 * and the redirect page that carries the user name and an access token back to the app) and the
 * terms and conditions.
 */
package syncstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Serves /oauth2/authorize, /oauth2/redirect and /terms. Pages that report an error have a title
 * starting with "Error:", which the app reads.
 */
final class WebPages {

    static final String AUTHORIZE = "/oauth2/authorize";
    static final String REDIRECT = "/oauth2/redirect";
    static final String TERMS = "/terms";

    private WebPages() {
    }

    static boolean handles(String path) {
        return path.equals(AUTHORIZE) || path.equals(REDIRECT) || path.equals(TERMS);
    }

    /** Answers one of the pages; the caller holds the accounts' lock. */
    static void handle(HttpExchange ex, Accounts accounts, String path) throws IOException {
        if (path.equals(TERMS)) {
            sendPage(ex, 200, "Terms and conditions",
                    "<p>You keep the rights to everything you upload. The service keeps it safe,"
                    + " shares it only with the people you choose and deletes it when you ask.</p>");
        } else if (path.equals(REDIRECT)) {
            sendPage(ex, 200, "Signed in", "<p>You are signed in. Returning to the app...</p>");
        } else if (ex.getRequestMethod().equals("POST")) {
            signIn(ex, accounts, SyncServer.parseForm(SyncServer.readText(ex)));
        } else {
            Map<String, String> query = SyncServer.parseForm(ex.getRequestURI().getRawQuery());
            signInForm(ex, query.get("redirect_uri"), null);
        }
    }

    /**
     * Checks the credentials of the form: a good pair redirects to the app's redirect page with
     * the user name and a new token, a wrong one shows the form again, a disabled user an error.
     */
    private static void signIn(HttpExchange ex, Accounts accounts, Map<String, String> form)
            throws IOException {
        String redirectUri = form.get("redirect_uri");
        if (redirectUri == null || !redirectUri.endsWith(REDIRECT)) {
            sendPage(ex, 400, "Error: bad redirect address", "<p>Bad redirect address.</p>");
            return;
        }
        Accounts.User user = accounts.authenticate(form.get("username"), form.get("password"));
        if (user == null) {
            signInForm(ex, redirectUri, "Wrong username or password.");
        } else if (!user.enabled) {
            sendPage(ex, 403, "Error: user disabled", "<p>This account is disabled.</p>");
        } else {
            String token = accounts.issueToken(user);
            ex.getResponseHeaders().set("Location", redirectUri + "?username="
                    + URLEncoder.encode(user.username, StandardCharsets.UTF_8) + "&token=" + token);
            ex.sendResponseHeaders(302, -1);
        }
    }

    private static void signInForm(HttpExchange ex, String redirectUri, String message)
            throws IOException {
        if (redirectUri == null) {
            sendPage(ex, 400, "Error: no redirect address", "<p>No redirect address.</p>");
            return;
        }
        sendPage(ex, 200, "Sign in", (message == null ? "" : "<p>" + escape(message) + "</p>")
                + "<form method=\"post\" action=\"" + AUTHORIZE + "\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(redirectUri) + "\">"
                + "<p><input name=\"username\" placeholder=\"Username\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>");
    }

    private static void sendPage(HttpExchange ex, int status, String title, String body)
            throws IOException {
        byte[] html = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, html.length);
        OutputStream out = ex.getResponseBody();
        out.write(html);
        out.close();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
