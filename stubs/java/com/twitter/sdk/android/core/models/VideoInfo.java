// Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.VideoInfo: a video's length
// and its encodings.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Unlike Twitter Kit, this class has no aspect ratio, and its variants have no bitrate.
 */
public class VideoInfo implements Serializable {
    @SerializedName("duration_millis")
    public long durationMillis;
    @SerializedName("variants")
    public List<Variant> variants;

    public static class Variant implements Serializable {
        @SerializedName("content_type")
        public String contentType;
        @SerializedName("url")
        public String url;
    }
}
