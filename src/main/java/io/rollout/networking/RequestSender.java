/*
 * Turns a URLInfo into an OkHttp request and runs it synchronously on the given client, returning
 * the raw response. The target is URLInfo's url with its path appended. POST sends the parameters
 * as a JSON body, GET sends them as query parameters, and any other method throws
 * MalformedURLException before any network use.
 */
package io.rollout.networking;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class RequestSender {
    // ----------------------------
    //    p-r-i-v-a-t-e
    // ----------------------------
    private OkHttpClient httpClient;
    // ----------------------
    // S-T-A-T-I-C
    // ----------------------
    static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8");

    // ----------------------------
    //    c-t-o-r
    // ----------------------------
    public RequestSender(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    // ----------------------------
    //    p-u-b-l-i-c
    // ----------------------------
    public okhttp3.Response sendRequest(URLInfo url) throws IOException {
        final Request httpRequest;
        // The method string must match exactly, so "post" in lower case reaches the exception.
        if (url.getMethod().equals("POST")) {
            // Rebuilding with no changes only turns the java.net.URL into an HttpUrl. The
            // parameters go in the body, not the query.
            final HttpUrl httpUrl = HttpUrl.get(RequestSender.toUrl(url)).newBuilder()
                    .build();

            final Map<String, Object> parameters = url.getParameters();

            final JSONObject object = new JSONObject(parameters);
            // The body is the JSON text of the parameter map, encoded as UTF-8 as the media type
            // states.
            final RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, object.toString());
            httpRequest = new Request.Builder()
                    .post(body)
                    .url(httpUrl)
                    .build();
        } else if (url.getMethod().equals("GET")) {
            final HttpUrl httpUrl = toHttpUrl(url);
            httpRequest = new Request.Builder()
                    .get()
                    .url(httpUrl)
                    .build();
        } else {
            throw new MalformedURLException("No method for request");
        }

        // execute blocks the calling thread, and network failures come out as IOException. OkHttp
        // requires the caller to close the returned response.
        return this.httpClient.newCall(httpRequest).execute();
    }

    // -------------------
    //     P-R-I-V-A-T-E
    // -------------------
    private static URL toUrl(URLInfo url) throws MalformedURLException {
        // This joins plain strings with no separator added. A base without a trailing "/" and a
        // path that starts with "/" form one path, and a missing or doubled slash is kept as it
        // is.
        return new URL(url.getUrl().toString() + url.getPath());
    }

    private static HttpUrl toHttpUrl(URLInfo url) throws MalformedURLException {
        final HttpUrl.Builder httpUrl = HttpUrl.get(toUrl(url)).newBuilder();
        final Map<String, Object> parameters = url.getParameters();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                // Each value is turned into text with toString, and OkHttp encodes it. For
                // example, {"platform": "Java", "v": 5} gives platform=Java&v=5, in the map's
                // iteration order.
                httpUrl.addQueryParameter(key, parameters.get(key).toString());
            }
        }
        return httpUrl.build();
    }
}
