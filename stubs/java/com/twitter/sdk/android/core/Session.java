// Stand-in for Twitter Kit's com.twitter.sdk.android.core.Session: an auth token and the
// user's numeric id.
package com.twitter.sdk.android.core;

import com.google.gson.annotations.SerializedName;

/**
 * The type parameter is unbounded here, whereas Twitter Kit's Session bounds it to AuthToken.
 */
public class Session<T> {
    @SerializedName("auth_token")
    private final T authToken;
    @SerializedName("id")
    private final long id;

    public Session(T authToken, long id) {
        this.authToken = authToken;
        this.id = id;
    }

    public T getAuthToken() {
        return authToken;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Session<?> session = (Session<?>) o;
        if (id != session.id) return false;
        return authToken != null ? authToken.equals(session.authToken) : session.authToken == null;
    }

    @Override
    public int hashCode() {
        int result = authToken != null ? authToken.hashCode() : 0;
        return 31 * result + (int) (id ^ (id >>> 32));
    }
}
