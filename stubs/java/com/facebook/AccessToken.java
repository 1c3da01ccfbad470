// Stand-in for the Facebook SDK's com.facebook.AccessToken: no sign-in service is reachable,
// so no one is ever logged in and the current token stays null.
package com.facebook;

public final class AccessToken {
    private static AccessToken currentAccessToken;
    private final String token;

    /**
     * Takes only the token and does not check it; the SDK's constructor also needs app and user
     * ids and rejects an empty token.
     */
    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + (token == null ? "null" : "ACCESS_TOKEN_REMOVED") + "}";
    }
}
