/*
 * A Serializable snapshot of an HTTP response: status code, header multimap, body bytes and a roxy
 * flag. createFromNetworkResponse reads the whole OkHttp body into memory. The getters then decode
 * those bytes as UTF-8 text or parse them as JSON again on each call. Equality and hashing look
 * only at the body.
 */
package io.rollout.networking;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response implements Serializable {
    // ----------------------------
    //     p-r-i-v-a-t-e
    // ----------------------------
    private static final long serialVersionUID = -4621413553969908145L;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private byte[] data;
    private Map<String, List<String>> headers;
    private int statusCode;
    private boolean isRoxyMode;

    // ----------------------------
    //     pu-bl-ic
    // ----------------------------
    public Response(int statusCode, Map<String, List<String>> headers, byte[] data) {
        // The three-argument form marks the response as not roxy.
        this(statusCode, headers, data, false);
    }

    public Response(int statusCode, Map<String, List<String>> headers, byte[] data, boolean isRoxyMode) {
        this.data = data;
        this.headers = headers;
        this.statusCode = statusCode;
        this.isRoxyMode = isRoxyMode;
    }

    public static Response createFromNetworkResponse(okhttp3.Response response, Boolean isRoxy) throws IOException {
        // The body is read entirely into memory here, and the Boolean isRoxy is unboxed into the
        // primitive field.
        return new Response(
                response.code(),
                response.headers().toMultimap(),
                response.body().bytes(),
                isRoxy
        );
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return this.headers;
    }

    public byte[] getData() {
        return this.data;
    }

    public String getString() {
        // For example, a body holding the UTF-8 bytes of {"a":1} gives back that same text.
        return new String(this.getData(), UTF8);
    }

    public JSONObject getJSONObject() throws JSONException {
        // A body that is not a JSON object, such as an array, throws JSONException.
        return new JSONObject(this.getString());
    }

    public JSONArray getJSONArray() throws JSONException {
        return new JSONArray(this.getString());
    }

    public boolean isRoxyMode() {
        return this.isRoxyMode;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality looks only at the body bytes; status, headers and the roxy flag are ignored,
        // and hashCode follows it.
        if ((obj == null) || !(obj instanceof Response)) {
            return false;
        }

        // Arrays.equals treats two null bodies as equal.
        return Arrays.equals(this.getData(), ((Response) obj).getData());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.getData());
    }
}
