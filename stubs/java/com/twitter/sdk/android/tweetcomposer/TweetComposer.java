// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetcomposer.TweetComposer: its Builder
// opens the Twitter app's composer with the text and the media, or the web composer when the
// app is missing.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TweetComposer {
    /**
     * Unlike Twitter Kit's Builder, this one has no url setter, and text and image accept null or
     * a second call without throwing.
     */
    public static class Builder {
        private final Context context;
        private String text;
        private Uri imageUri;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public Intent createIntent() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage("com.twitter.android");
            if (text != null) {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            if (imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.setType("image/jpeg");
            } else {
                intent.setType("text/plain");
            }
            if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                return new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="
                        + Uri.encode(text == null ? "" : text)));
            }
            return intent;
        }

        public void show() {
            context.startActivity(createIntent());
        }
    }
}
