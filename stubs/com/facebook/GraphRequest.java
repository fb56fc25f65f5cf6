// Stand-in for the Facebook SDK's GraphRequest (the SDK is not served): a Graph API call over
// HTTPS with the token's access_token; the answer's "error" object becomes the response error.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GraphRequest {

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
    }

    public GraphResponse executeAndWait() {
        try {
            // No Graph API version is put in the path, unlike the Facebook SDK, which adds one.
            Uri.Builder builder = Uri.parse("https://graph.facebook.com/").buildUpon().appendEncodedPath(graphPath);
            for (String key : parameters.keySet()) {
                // Every parameter goes into the query string, also for POST, where the Facebook
                // SDK sends parameters in the request body.
                builder.appendQueryParameter(key, String.valueOf(parameters.get(key)));
            }
            if (accessToken != null) {
                builder.appendQueryParameter("access_token", accessToken.getToken());
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
            connection.setRequestMethod(httpMethod.name());
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (in != null && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            connection.disconnect();
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            JSONObject error = json.optJSONObject("error");
            return error != null ? new GraphResponse(null, new FacebookRequestError(error)) : new GraphResponse(json, null);
        } catch (Exception e) {
            return new GraphResponse(null, new FacebookRequestError(e));
        }
    }
}
