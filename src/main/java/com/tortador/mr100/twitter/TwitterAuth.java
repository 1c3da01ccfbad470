/*
 * Runs the three-legged OAuth sign-in with twitter4j. login fetches a request token on a worker
 * thread, and the main thread shows the authorization page in a WebView inside a dialog. The
 * callback address is caught there to read the verifier, and a second worker exchanges the
 * verifier for an access token, which is saved before onConnected. Network calls stay off the main
 * thread, where Android forbids them; every callback is posted to the main looper and checked for
 * null first.
 */
package com.tortador.mr100.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in through twitter4j's OAuth 1.0a: a request token, the authorization page in a
 * web view, the verifier from the callback address, then the access token, which is kept in
 * TwitterTokenStore. The callbacks run on the UI thread.
 */
public class TwitterAuth {
    /**
     * Sent with the request-token call and matched by prefix in shouldOverrideUrlLoading, so the
     * WebView never loads it.
     */
    static final String CALLBACK_URL = "mr100://twitter-callback";

    public interface AuthCallback {
        /**
         * The code here only ever calls onConnected with the access token string and true.
         */
        void onConnected(String token, boolean suc);

        void onConnectionFailed(String message);

        void onLoginFailed(String message);

        void onLogout();
    }

    private final Activity activity;
    private final String consumerKey;
    private final String consumerSecret;
    private final TwitterTokenStore tokenStore;
    /**
     * Bound to the main looper, so posts from the worker threads run on the UI thread, whatever
     * thread built this object.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private AuthCallback authCallback;

    public TwitterAuth(Activity activity, String consumerKey, String consumerSecret) {
        this.activity = activity;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.tokenStore = new TwitterTokenStore(activity);
    }

    public void setAuthCallback(AuthCallback authCallback) {
        this.authCallback = authCallback;
    }

    public boolean isLoggedIn() {
        // Checks only that a token and a secret are stored; it does not ask Twitter whether they
        // still work.
        return tokenStore.getAccessToken() != null;
    }

    public String getUsername() {
        return tokenStore.getUsername();
    }

    public void login() {
        // Each login gets a fresh Twitter instance that carries the consumer key and secret, and
        // the same instance goes on to the token exchange.
        final Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret)
                .build()).getInstance();
        new Thread("TwitterAuth") {
            @Override
            public void run() {
                try {
                    final RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showAuthorizationPage(twitter, requestToken);
                        }
                    });
                } catch (final TwitterException e) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Failures before the page opens go to onConnectionFailed; failures
                            // after it go to onLoginFailed.
                            if (authCallback != null) authCallback.onConnectionFailed(e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }

    public void logout() {
        tokenStore.clear();
        // Runs the callback on the calling thread, right after the three stored values are
        // removed.
        if (authCallback != null) authCallback.onLogout();
    }

    private void showAuthorizationPage(final Twitter twitter, final RequestToken requestToken) {
        final Dialog dialog = new Dialog(activity);
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other address returns false and loads in the WebView as usual, so the
                // sign-in pages work normally.
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                // The dialog is dismissed before the verifier is read, so it closes whether the
                // sign-in succeeds or not.
                dialog.dismiss();
                String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                // A callback without oauth_verifier is reported as a login failure, and no token
                // is requested.
                if (verifier == null) {
                    if (authCallback != null) authCallback.onLoginFailed(" denied");
                } else {
                    fetchAccessToken(twitter, requestToken, verifier);
                }
                return true;
            }
        });
        dialog.setContentView(webView);
        dialog.show();
        webView.loadUrl(requestToken.getAuthorizationURL());
    }

    private void fetchAccessToken(final Twitter twitter, final RequestToken requestToken,
                                  final String verifier) {
        new Thread("TwitterAuth") {
            @Override
            public void run() {
                try {
                    final AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    // Saved before the post, so isLoggedIn is already true when onConnected runs;
                    // commit blocks this worker thread, not the UI thread.
                    tokenStore.save(accessToken);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (authCallback != null) authCallback.onConnected(accessToken.getToken(), true);
                        }
                    });
                } catch (final TwitterException e) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (authCallback != null) authCallback.onLoginFailed(" " + e.getMessage());
                        }
                    });
                }
            }
        }.start();
    }
}
