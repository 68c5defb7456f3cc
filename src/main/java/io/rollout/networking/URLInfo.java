package io.rollout.networking;

import java.net.URL;
import java.util.Map;

/**
 * One request to send: RequestSender joins url and path by plain concatenation, sends a GET's
 * parameters as the query and a POST's as a JSON body. The fields are set only by the constructor.
 */
public class URLInfo {

    private final URL url;
    private final String path;
    /**
     * "GET" or "POST".
     */
    private final String method;
    /**
     * May be null when the request has no parameters.
     */
    private final Map<String, Object> parameters;
    /**
     * True for requests to a roxy URL.
     */
    private final boolean isRoxyMode;
    /**
     * True for the app-key paths on the cache and state URLs, which carry no parameters.
     */
    private final boolean isFromCache;

    /**
     * Nothing is checked; a null url or method is stored as given.
     */
    public URLInfo(URL url, String path, String method, Map<String, Object> parameters,
                   boolean isRoxyMode, boolean isFromCache) {
        this.url = url;
        this.path = path;
        this.method = method;
        this.parameters = parameters;
        this.isRoxyMode = isRoxyMode;
        this.isFromCache = isFromCache;
    }

    public URL getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public boolean isRoxyMode() {
        return isRoxyMode;
    }

    public boolean isFromCache() {
        return isFromCache;
    }
}
