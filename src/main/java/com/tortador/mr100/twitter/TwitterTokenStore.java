/*
 * Stores the three values under fixed keys in a private preferences file and writes with commit,
 * so a save or clear is on disk when it returns.
 */
package com.tortador.mr100.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

/**
 * Keeps the Twitter access token, its secret and the user's screen name in the app's preferences.
 */
public class TwitterTokenStore {
    private static final String KEY_TOKEN = "twitter_token";
    private static final String KEY_SECRET = "twitter_token_secret";
    private static final String KEY_USERNAME = "twitter_username";

    private final SharedPreferences preferences;

    public TwitterTokenStore(Context context) {
        preferences = context.getSharedPreferences("cachevalue", Context.MODE_PRIVATE);
    }

    /** Null while no one is logged in. */
    public AccessToken getAccessToken() {
        String token = preferences.getString(KEY_TOKEN, null);
        String secret = preferences.getString(KEY_SECRET, null);
        // Both parts are needed; a stored token without its secret counts as logged out.
        if (token == null || secret == null) {
            return null;
        }
        return new AccessToken(token, secret);
    }

    public String getUsername() {
        return preferences.getString(KEY_USERNAME, "");
    }

    public void save(AccessToken accessToken) {
        // A missing screen name is stored as empty text, which matches getUsername's default when
        // nothing is stored.
        preferences.edit()
                .putString(KEY_TOKEN, accessToken.getToken())
                .putString(KEY_SECRET, accessToken.getTokenSecret())
                .putString(KEY_USERNAME, accessToken.getScreenName() == null ? "" : accessToken.getScreenName())
                .commit();
    }

    public void clear() {
        // Removes all three keys in one commit, so no part of a login is left behind.
        preferences.edit().remove(KEY_TOKEN).remove(KEY_SECRET).remove(KEY_USERNAME).commit();
    }
}
