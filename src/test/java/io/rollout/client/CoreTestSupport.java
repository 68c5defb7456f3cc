/*
 * Base for the Core tests. Before each test it resets Core and starts a server on a free port, and
 * after each test it stops that server. settings and options point the SDK at the server's current
 * URL and route fetch results into fetches and impressions into impressions. setup blocks on
 * Core.setup and returns the Client. assertFetched consumes one result per fetch in arrival order,
 * and await polls a condition. Data builds configuration JSON, and Flags holds one item of each
 * kind.
 */
package io.rollout.client;

import io.rollout.configuration.EmbeddedCacheConfiguration;
import io.rollout.configuration.RoxContainer;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.flags.BaseFlag;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.Impression;
import io.rollout.io.ObjectsArchive;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.reporting.DeviceProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import standin.StandInEnvironment;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the SDK through Core as a caller does, against a stand-in server on a free port.
 */
public abstract class CoreTestSupport {
    /**
     * The application key used for publishing, for settings and in /admin paths.
     */
    static final String KEY = "5b3356d00d81206da3055bc0";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    StandInServer server;
    /**
     * Unbounded queue, so results from SDK threads wait until a test polls them; tests that want
     * only later results clear it first.
     */
    final LinkedBlockingQueue<FetcherResults> fetches = new LinkedBlockingQueue<>();
    final List<Impression> impressions = new CopyOnWriteArrayList<>();

    /**
     * Resetting Core before each test keeps one test's instance and global settings from leaking
     * into the next; port 0 makes the server pick a free port.
     */
    @Before
    public void startServer() throws IOException {
        Core.resetInstance();
        Core.reset();
        Core.setContext(null);
        server = new StandInServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The base URL is read on each call, so a test that replaces server gets the new address.
     */
    Settings settings(String key, String cachePath, boolean periodicFetch) {
        return new Settings(key, new StandInEnvironment(server.getBaseUrl()), cachePath, false, periodicFetch);
    }

    OptionsBase options(long fetchIntervalInSeconds, URL roxyURL) {
        // Method references send every fetch result and impression into the shared collections
        // that the tests read.
        return new OptionsBase(fetchIntervalInSeconds, roxyURL, fetches::add, impressions::add);
    }

    Client setup(Settings settings, OptionsBase options, EmbeddedCacheConfiguration embedded) throws Exception {
        // The archive file sits under the writable cache path, so each cache folder keeps its own
        // archive.
        TargetGroupLinkArchiver archiver = new TargetGroupLinkArchiver(
                new ObjectsArchive(TargetGroupLinkArchiver.filePath, settings.getWritableCachePath()));
        // Waits up to 20 s for setup to finish; a slower setup fails with TimeoutException.
        Core.setup(settings, options, new DeviceProperties(settings), archiver, embedded).get(20, TimeUnit.SECONDS);
        return Core.getInstance().getClient();
    }

    Client setup(String cachePath) throws Exception {
        // Default start: KEY, no periodic fetch, a 60 s interval, no roxy URL and no embedded
        // configuration.
        return setup(settings(KEY, cachePath, false), options(60, null), null);
    }

    FetcherResults nextFetch() throws InterruptedException {
        // Returns null after 20 s, which the assertion turns into a "no fetch result" failure.
        FetcherResults result = fetches.poll(20, TimeUnit.SECONDS);
        assertNotNull("no fetch result", result);
        return result;
    }

    /**
     * Consumes exactly one result, so calls must follow the order of fetches; error is null for a
     * successful fetch.
     */
    void assertFetched(FetcherStatus status, FetcherError error) throws InterruptedException {
        FetcherResults result = nextFetch();
        assertEquals(status, result.getFetcherStatus());
        assertEquals(error, result.getErrorDetails());
    }

    /**
     * Checks the condition before each 50 ms sleep and fails once 20 s have passed; exceptions
     * from the condition propagate.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    String get(String path) throws IOException {
        try (InputStream in = new URL(server.getBaseUrl() + path).openStream()) {
            // The "\A" delimiter makes the whole response body a single token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    JSONArray admin(String what) throws IOException {
        return new JSONArray(get("/admin/" + what + "/" + KEY));
    }

    /**
     * A caller's container: registered under a namespace ns, its names are ns.flag, ns.variant, ...
     */
    public static class Flags implements RoxContainer {
        /**
         * The empty bodies create anonymous subclasses; registering under "push" gives the name
         * push.flag, as in CoreNetworkTest.
         */
        final BaseFlag flag = new BaseFlag() {};
        final BaseVariant variant = new BaseVariant("red", new String[] {"red", "green"}) {};
        final RemoteConfigurationBase<Integer> count = new RemoteConfigurationBase<Integer>(1, RemoteConfigurationBase.Type.INT) {};
        final RemoteConfigurationBase<String> label = new RemoteConfigurationBase<String>("none", RemoteConfigurationBase.Type.STRING) {};
        final RemoteConfigurationBase<Boolean> on = new RemoteConfigurationBase<Boolean>(false, RemoteConfigurationBase.Type.BOOL) {};
        final RemoteConfigurationBase<Double> ratio = new RemoteConfigurationBase<Double>(0.5, RemoteConfigurationBase.Type.DOUBLE) {};
    }

    /**
     * Configuration data; conditions are written with ' for ".
     */
    static class Data {
        /**
         * All three arrays exist from the start, so a Data with nothing added is still a complete
         * configuration.
         */
        final JSONObject json = new JSONObject().put("experiments", new JSONArray())
                .put("targetGroups", new JSONArray()).put("remoteVariables", new JSONArray());

        /**
         * Needs at least one flag name, since flags[0] builds the id: experiment("'true'", "a.x")
         * gives _id "exp-a.x" and the condition "true" with double quotes.
         */
        Data experiment(String condition, String... flags) {
            JSONArray featureFlags = new JSONArray();
            for (String flag : flags) {
                featureFlags.put(new JSONObject().put("name", flag));
            }
            json.getJSONArray("experiments").put(new JSONObject().put("_id", "exp-" + flags[0])
                    .put("name", "experiment " + flags[0]).put("archived", false).put("stickinessProperty", "userId")
                    .put("featureFlags", featureFlags)
                    .put("deploymentConfiguration", new JSONObject().put("condition", condition.replace('\'', '"'))));
            return this;
        }

        Data targetGroup(String id, String condition) {
            json.getJSONArray("targetGroups").put(new JSONObject().put("_id", id).put("condition", condition.replace('\'', '"')));
            return this;
        }

        Data remoteVariable(String name, String condition) {
            json.getJSONArray("remoteVariables").put(new JSONObject().put("name", name).put("condition", condition.replace('\'', '"')));
            return this;
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }
}
