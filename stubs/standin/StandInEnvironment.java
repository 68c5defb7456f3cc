package standin;

import io.rollout.client.IEnvironment;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Points every SDK server at one StandInServer base URL.
 */
public class StandInEnvironment implements IEnvironment {
    private final String base;

    public StandInEnvironment(String base) {
        this.base = base;
    }

    @Override
    public URL getServerURL() {
        return url("");
    }

    @Override
    public URL getAnalyticsURL() {
        return url("/analytics");
    }

    @Override
    public URL getCacheMissURL() {
        return url("/conf");
    }

    @Override
    public URL getStateURL() {
        return url("/state");
    }

    @Override
    public URL getPushURL() {
        return url("/sse");
    }

    private URL url(String path) {
        try {
            return new URL(base + path);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
