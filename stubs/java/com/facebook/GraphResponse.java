// Stand-in for the Facebook SDK's com.facebook.GraphResponse: the answer to a GraphRequest.
package com.facebook;

import java.net.HttpURLConnection;

public class GraphResponse {
    private final GraphRequest request;
    private final HttpURLConnection connection;
    private final String rawResponse;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, HttpURLConnection connection, String rawResponse,
                  FacebookRequestError error) {
        this.request = request;
        this.connection = connection;
        this.rawResponse = rawResponse;
        this.error = error;
    }

    public GraphRequest getRequest() {
        return request;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        // The code shown is 400 whenever an error is set and 200 otherwise, not the connection's
        // status code as in the SDK.
        return "{Response:  responseCode: " + (error == null ? 200 : 400) + ", graphObject: "
                + (error == null ? rawResponse : null) + ", error: " + error + "}";
    }
}
