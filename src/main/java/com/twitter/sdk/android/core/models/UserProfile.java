/*
 * Gson model for a user's profile fields, each mapped from its snake_case JSON key. All fields are
 * public, and verified stays false when its key is absent.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserProfile implements Serializable {
    private static final long serialVersionUID = 4663450696842173958L;

    @SerializedName("email")
    public String email;

    @SerializedName("screen_name")
    public String screenName;

    @SerializedName("name")
    public String name;

    @SerializedName("profile_image_url_https")
    public String profileImageUrlHttps;

    @SerializedName("verified")
    public boolean verified;
}
