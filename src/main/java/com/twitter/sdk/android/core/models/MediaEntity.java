/*
 * Gson model for a media item on a tweet. It adds id, HTTPS media URL, type, video info and size
 * data to the URL fields inherited from UrlEntity.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MediaEntity extends UrlEntity {
    @SerializedName("id")
    public long id;
    @SerializedName("media_url_https")
    public String mediaUrlHttps;
    @SerializedName("type")
    public String type;
    @SerializedName("video_info")
    public VideoInfo videoInfo;
    @SerializedName("sizes")
    public MediaSizes sizes;

    public static class MediaSizes implements Serializable {
        @SerializedName("medium")
        public MediaSize medium;
    }

    /**
     * Pixel dimensions read from the JSON keys "w" and "h"; each is left at 0 when its key is
     * absent.
     */
    public static class MediaSize implements Serializable {
        @SerializedName("w")
        public int width;
        @SerializedName("h")
        public int height;
    }
}
