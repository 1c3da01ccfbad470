/*
 * A Twitter login session that adds the user name to the token and id held by Session. equals and
 * hashCode extend Session's versions with that name, so sessions match only when both parts agree.
 * SessionSerializer converts sessions to and from JSON with Gson, with the name under the key
 * "user_name". It turns any failure into an empty string or null after a debug log line.
 */
package com.twitter.sdk.android.core;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.persistence.SerializationStrategy;

public class TwitterSession extends Session<TwitterAuthToken> {
    @SerializedName("user_name")
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long id, String userName) {
        super(authToken, id);
        // The null check follows super(...) because Java requires the super call to come first, so
        // the base constructor has already received the null token when this throws.
        if (authToken == null) throw new IllegalArgumentException("AuthToken must not be null.");
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) return false;

        TwitterSession that = (TwitterSession) o;

        // Null-safe comparison: two null names count as equal; one null and one non-null do not.
        return !(userName != null ? !userName.equals(that.userName) : that.userName != null);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null name contributes 0; e.g. with a super hash of 7 and a null name, the result is 31
        // * 7 = 217.
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        return result;
    }

    static class SessionSerializer implements SerializationStrategy<TwitterSession> {
        private final Gson gson;

        public SessionSerializer() {
            gson = new Gson();
        }

        @Override
        public String serialize(TwitterSession session) {
            // An empty string is returned for a null session, a session without a token, or a Gson
            // failure.
            String json = "";
            if (session != null && session.getAuthToken() != null) {
                try {
                    json = gson.toJson(session);
                } catch (Exception ex) {
                    Fabric.getLogger().d("Twitter", ex.getMessage());
                }
            }
            return json;
        }

        @Override
        public TwitterSession deserialize(String json) {
            // Null or empty JSON returns null without parsing; malformed JSON also returns null
            // after logging.
            if (!TextUtils.isEmpty(json)) {
                try {
                    return gson.fromJson(json, TwitterSession.class);
                } catch (Exception ex) {
                    Fabric.getLogger().d("Twitter", ex.getMessage());
                }
            }
            return null;
        }
    }
}
