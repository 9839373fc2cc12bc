/*
 * Stand-in for the Facebook SDK 3.x Request, which can't be had here: the "me" request answers
 * with the stand-in session's user, on the main looper. The test user's Facebook friends are what
 * a test puts in TEST_USER_FRIENDS; friendIds answers them to the API server stand-in, as
 * Facebook answers the real server for a linked token.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /** The user that the stand-in session signs in. */
    static final GraphUser TEST_USER = new GraphUser() {
        @Override
        public String getId() {
            return "100000000000001";
        }

        @Override
        public String getName() {
            return "Test User";
        }
    };

    /** The Facebook ids of the test user's friends. */
    public static final List<String> TEST_USER_FRIENDS = new ArrayList<String>();

    /** The test user's friends for a token that a stand-in session was given, else none. */
    public static List<String> friendIds(String accessToken) {
        return Session.ISSUED_TOKENS.contains(accessToken) ? new ArrayList<String>(TEST_USER_FRIENDS)
                : new ArrayList<String>();
    }

    /** The test user's id for a token that a stand-in session was given, else null. */
    public static String userId(String accessToken) {
        return Session.ISSUED_TOKENS.contains(accessToken) ? TEST_USER.getId() : null;
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean open = session != null && session.isOpened();
                callback.onCompleted(open ? TEST_USER : null, new Response(Request.this));
            }
        });
    }
}
