/*
 * Stand-in for the Facebook Android SDK (3.x), which cannot be had here: a plain sign-in service
 * with only the members that the app calls. See stubs/facebook/README.md.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * A sign-in session. The stand-in signs the user in at once: opening a session, or asking for
 * more permissions, grants them with a new access token valid for 60 days; a signed-in session is
 * cached for the process, so it can be opened again from the cache. State changes of the active
 * session are told to the callbacks on the main thread. The profile of the user is always
 * "Gallavio User".
 */
public class Session {

    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private static Session activeSession;
    private static Session cachedSession;
    private static final Vector<StatusCallback> callbacks = new Vector<StatusCallback>();
    /** The profile that the stand-in gives for the signed-in user. */
    private static final String USER_FIRST_NAME = "Gallavio";
    private static final String USER_LAST_NAME = "User";

    /**
     * Hears the state changes of the active session.
     */
    public interface StatusCallback {
        public void call(Session session, SessionState state, Exception exception);
    }

    /**
     * Builds a session for an application.
     */
    public static class Builder {
        private String applicationId;

        /**
         * The context is ignored, so a session built without setApplicationId has a null id and
         * fails to open, whereas the SDK falls back to the id in the app's manifest.
         */
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    /**
     * A request to open a session.
     */
    public static class OpenRequest {
        private List<String> permissions = new ArrayList<String>();
        private SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            this.loginBehavior = loginBehavior;
            return this;
        }
    }

    /**
     * A request for more permissions on an open session.
     */
    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
        }
    }

    private final String applicationId;
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.CREATED;
    private String accessToken = "";
    private Date expirationDate = new Date(0);

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    static synchronized String getUserFirstName() {
        return USER_FIRST_NAME;
    }

    static synchronized String getUserLastName() {
        return USER_LAST_NAME;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Makes the cached session the active one, if there is one.
     *
     * @return the session, or null if none is cached
     */
    public static synchronized Session openActiveSessionFromCache(Context context) {
        // Only a session opened earlier in this process counts; the SDK also restores a token
        // saved on the device.
        if (cachedSession != null && cachedSession.isOpened()
                && cachedSession.expirationDate.after(new Date())) {
            activeSession = cachedSession;
            return activeSession;
        }
        return null;
    }

    static void addStatusCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.addElement(callback);
        }
    }

    static void removeStatusCallback(StatusCallback callback) {
        callbacks.removeElement(callback);
    }

    public synchronized boolean isOpened() {
        return state.isOpened();
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized Date getExpirationDate() {
        return expirationDate;
    }

    public synchronized List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    /**
     * Signs the user in with the requested permissions.
     */
    public void openForRead(OpenRequest request) {
        // Signs in at once with every requested permission and a fresh token, where the SDK shows
        // a login screen and reports the result later; the request's login behavior is never read.
        synchronized (this) {
            if (applicationId == null || applicationId.length() == 0) {
                state = SessionState.CLOSED_LOGIN_FAILED;
            } else {
                permissions.clear();
                permissions.addAll(request.permissions);
                grantToken();
                state = SessionState.OPENED;
                synchronized (Session.class) {
                    cachedSession = this;
                }
            }
        }
        notifyState();
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        addPermissions(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        addPermissions(request);
    }

    private void addPermissions(NewPermissionsRequest request) {
        // Grants the new permissions at once without asking the user, unlike the SDK.
        synchronized (this) {
            if (!isOpened()) {
                throw new UnsupportedOperationException("The session is not open");
            }
            for (String p : request.permissions) {
                if (!permissions.contains(p)) {
                    permissions.add(p);
                }
            }
            grantToken();
            state = SessionState.OPENED_TOKEN_UPDATED;
        }
        notifyState();
    }

    /**
     * Signs the user out and forgets the token.
     */
    public void closeAndClearTokenInformation() {
        synchronized (this) {
            state = SessionState.CLOSED;
            accessToken = "";
            expirationDate = new Date(0);
            permissions.clear();
        }
        synchronized (Session.class) {
            if (cachedSession == this) {
                cachedSession = null;
            }
        }
        notifyState();
    }

    private void grantToken() {
        accessToken = "stub-" + UUID.randomUUID();
        expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME);
    }

    private void notifyState() {
        final SessionState s;
        synchronized (this) {
            s = state;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getActiveSession() != Session.this) {
                    return;
                }
                for (StatusCallback c : new Vector<StatusCallback>(callbacks)) {
                    c.call(Session.this, s, null);
                }
            }
        });
    }

    public String toString() {
        return "Session[" + applicationId + ", " + state + ", " + permissions + "]";
    }
}
