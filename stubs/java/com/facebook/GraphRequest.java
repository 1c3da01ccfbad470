// Stand-in for the Facebook SDK's com.facebook.GraphRequest. No sign-in service is reachable,
// so a request never carries a token; like the Graph API, a request for "me/..." without a
// token is answered with an OAuth error. The answer is delivered on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public String getGraphPath() {
        return graphPath;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public GraphResponse executeAndWait() {
        if (accessToken == null || accessToken.getToken() == null) {
            String message = "An active access token must be used to query information about the current user.";
            String raw = "{\"error\":{\"message\":\"" + message + "\",\"type\":\"OAuthException\",\"code\":2500}}";
            return new GraphResponse(this, null, raw,
                    new FacebookRequestError(2500, "OAuthException", message));
        }
        // Even with a token nothing is sent: the stub always answers with error code -1, where the
        // SDK would make the HTTP request.
        String message = "No Graph API server is reachable";
        return new GraphResponse(this, null, null, new FacebookRequestError(-1, "FacebookException", message));
    }

    public void executeAsync() {
        // Returns nothing and starts a plain thread, while the SDK's executeAsync returns the
        // GraphRequestAsyncTask it starts.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread("GraphRequest") {
            @Override
            public void run() {
                final GraphResponse response = executeAndWait();
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCompleted(response);
                        }
                    });
                }
            }
        }.start();
    }
}
