// Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.UrlEntity: a URL in a tweet.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class UrlEntity {
    @SerializedName("url")
    public String url;
    @SerializedName("expanded_url")
    public String expandedUrl;
    @SerializedName("display_url")
    public String displayUrl;
}
