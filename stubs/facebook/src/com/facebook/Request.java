/*
 * Stand-in for the Facebook Android SDK (3.x), which cannot be had here: a plain sign-in service
 * with only the members that the app calls. See stubs/facebook/README.md.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

/**
 * Requests to the service: only the profile of the signed-in user ("me").
 */
public class Request {

    /**
     * Gets the profile of the signed-in user.
     */
    public interface GraphUserCallback {
        public void onCompleted(GraphUser user, Response response);
    }

    private Request() {
    }

    /**
     * Reads the profile of the session's user and answers on the main thread: the profile, or an
     * error if the session is not open.
     */
    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        // Unlike the SDK, which fetches the profile over the network and returns a
        // RequestAsyncTask, this posts the session's fixed names to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (session == null || !session.isOpened()) {
                    callback.onCompleted(null, new Response("The session is not open"));
                    return;
                }
                final String first = session.getUserFirstName();
                final String last = session.getUserLastName();
                callback.onCompleted(new GraphUser() {
                    public String getFirstName() {
                        return first;
                    }

                    public String getLastName() {
                        return last;
                    }
                }, new Response(null));
            }
        });
    }
}
