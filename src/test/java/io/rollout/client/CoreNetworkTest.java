/*
 * Drives the SDK end to end through Core against the local HTTP server that CoreTestSupport
 * starts. Most tests follow the same pattern: register a Flags container under their own
 * namespace, publish configuration JSON for KEY, and call setup. They then check the outcome
 * through the fetches queue, the server's /admin lists, flag values or captured log records. Tests
 * that restart call Core.resetInstance before a second setup on the same cache folder. Tests that
 * stop the server check what the SDK does without a network.
 */
package io.rollout.client;

import com.sun.net.httpserver.HttpServer;
import io.rollout.configuration.EmbeddedCacheConfiguration;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.Test;
import standin.StandInEnvironment;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Analytics, state, push, stored configurations, signatures, roxy mode, fetch failures and the
 * error log.
 */
public class CoreNetworkTest extends CoreTestSupport {

    @Test
    public void experimentImpressionsReachTheAnalyticsServer() throws Exception {
        Flags flags = new Flags();
        Core.register("analytics", flags);
        Core.setCustomStringProperty("userId", "user-7");
        server.publish(KEY, new Data().experiment("'true'", "rox.internal.analytics")
                .experiment("'true'", "analytics.flag").toString());
        setup(folder.getRoot().getPath());

        flags.flag.isEnabled();

        await(() -> admin("impressions").length() > 0);
        JSONObject event = admin("impressions").getJSONObject(0).getJSONArray("events").getJSONObject(0);
        assertEquals("analytics.flag", event.getString("flag"));
        assertEquals("true", event.getString("value"));
        assertEquals("exp-analytics.flag", event.getString("experimentId"));
        assertEquals("user-7", event.getString("distinctId"));
    }

    @Test
    public void stateGoesToTheApiOnlyWhileTheStateCacheLacksIt() throws Exception {
        Core.register("state", new Flags());
        Client client = setup(folder.getRoot().getPath());

        // Setup sends state once, so exactly one record is expected before any explicit send.
        await(() -> admin("states").length() == 1);
        JSONObject flag = admin("states").getJSONObject(0).getJSONArray("feature_flags").getJSONObject(0);
        assertEquals("state.flag", flag.getString("name"));
        // The state has not changed since setup, so this send adds no record and the count stays
        // 1.
        client.stateSender.send();
        assertEquals(1, admin("states").length());

        // A new custom property changes the state, so the next send reaches the API and the count
        // becomes 2.
        Core.setCustomStringProperty("plan", "gold");
        client.stateSender.send();
        assertEquals(2, admin("states").length());
    }

    @Test
    public void publishingPushesChangedAndTheSdkFetchesAgain() throws Exception {
        Flags flags = new Flags();
        Core.register("push", flags);
        server.publish(KEY, new Data().experiment("'true'", "rox.internal.pushUpdates").toString());
        setup(folder.getRoot().getPath());
        // push.flag is not in the published configuration yet, so it is off.
        assertFalse(flags.flag.isEnabled());

        fetches.clear();
        String changed = new Data().experiment("'true'", "rox.internal.pushUpdates").experiment("'true'", "push.flag").toString();
        // The push connection opens after the first fetch; until then a publish reaches nobody.
        await(() -> {
            // Republishes on every attempt because a publish made before the push connection opens
            // is lost; each attempt waits up to 500 ms for a new fetch result, and await retries
            // for up to 20 s.
            server.publish(KEY, changed);
            return fetches.poll(500, TimeUnit.MILLISECONDS) != null;
        });
        assertTrue(flags.flag.isEnabled());
    }

    @Test
    public void storedAndNewerEmbeddedConfigurationsApplyWhenTheServerIsDown() throws Exception {
        Flags flags = new Flags();
        Core.register("stored", flags);
        server.publish(KEY, new Data().experiment("'true'", "stored.flag").toString());
        setup(folder.getRoot().getPath());
        assertFetched(FetcherStatus.AppliedFromNetwork, null);
        server.publish(KEY, new Data().experiment("'false'", "stored.flag").toString());
        // Reads the signed document for the "false" configuration directly from the server,
        // bypassing the SDK, so the SDK's stored copy still holds the earlier "true"
        // configuration.
        String newer = get("/roxy/device/request_configuration?app_key=" + KEY);
        server.stop();

        Core.resetInstance();
        // Same folder, no server: the stored configuration applies first, then the network fetch
        // fails, and the stored "true" value stands.
        setup(folder.getRoot().getPath());
        assertFetched(FetcherStatus.AppliedFromLocalStorage, null);
        assertFetched(FetcherStatus.ErrorFetchedFailed, FetcherError.NetworkError);
        assertTrue(flags.flag.isEnabled());

        Core.resetInstance();
        // The embedded document was signed after the stored one, so it is applied instead and the
        // flag turns off.
        setup(settings(KEY, folder.getRoot().getPath(), false), options(60, null), new EmbeddedCacheConfiguration(newer));
        assertFetched(FetcherStatus.AppliedFromEmbedded, null);
        assertFetched(FetcherStatus.ErrorFetchedFailed, FetcherError.NetworkError);
        assertFalse(flags.flag.isEnabled());

        // A first start from the newer embedded configuration keeps what it fetches on disk.
        server = new StandInServer(0);
        server.publish(KEY, new Data().experiment("'true'", "stored.flag").toString());
        // A fresh folder has nothing stored, so the embedded configuration applies first and the
        // network result follows it.
        String firstStart = folder.newFolder().getPath();
        Core.resetInstance();
        setup(settings(KEY, firstStart, false), options(60, null), new EmbeddedCacheConfiguration(newer));
        assertFetched(FetcherStatus.AppliedFromEmbedded, null);
        assertFetched(FetcherStatus.AppliedFromNetwork, null);
        server.stop();

        Core.resetInstance();
        // With the server stopped, the "true" flag can only come from what the previous start
        // saved in firstStart.
        setup(firstStart);
        assertFetched(FetcherStatus.AppliedFromLocalStorage, null);
        assertTrue(flags.flag.isEnabled());
    }

    @Test
    public void aTamperedConfigurationIsRefused() throws Exception {
        Flags flags = new Flags();
        Core.register("tampered", flags);
        server.publish(KEY, new Data().experiment("'false'", "tampered.flag").toString());
        JSONObject document = new JSONObject(get("/roxy/device/request_configuration?app_key=" + KEY));
        // Flips "false" to "true" inside the signed data string but leaves the signature as it
        // was.
        byte[] tampered = document.put("data", document.getString("data").replace("false", "true")).toString()
                .getBytes(StandardCharsets.UTF_8);
        // A second server on a free loopback port answers every path with the altered bytes.
        HttpServer tamperer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tamperer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, tampered.length);
            exchange.getResponseBody().write(tampered);
            exchange.close();
        });
        tamperer.start();
        try {
            // The last argument matches settings()'s periodicFetch and is false here.
            setup(new Settings(KEY, new StandInEnvironment("http://127.0.0.1:" + tamperer.getAddress().getPort()),
                    folder.getRoot().getPath(), false, false), options(60, null), null);
            assertFetched(FetcherStatus.ErrorFetchedFailed, FetcherError.SignatureVerificationError);
            // The refused configuration is not applied, so the flag keeps its off value.
            assertFalse(flags.flag.isEnabled());
        } finally {
            // Runs even when an assertion fails, so the port is released.
            tamperer.stop(0);
        }
    }

    @Test
    public void roxyModeFetchesFromTheRoxyUrlAndSendsNoState() throws Exception {
        Flags flags = new Flags();
        Core.register("roxy", flags);
        server.publish(KEY, new Data().experiment("'true'", "roxy.flag").toString());
        // No app key; the fetch goes to the server's /roxy URL passed through the options.
        Client client = setup(settings(null, folder.getRoot().getPath(), false),
                options(60, new URL(server.getBaseUrl() + "/roxy")), null);

        assertFetched(FetcherStatus.AppliedFromNetwork, null);
        assertTrue(flags.flag.isEnabled());
        assertNull(client.stateSender);
    }

    @Test
    public void fetchFailuresReachTheHandler() throws Exception {
        // Nothing is published for KEY, and the first fetch already reports NetworkError.
        setup(folder.getRoot().getPath());
        assertFetched(FetcherStatus.ErrorFetchedFailed, FetcherError.NetworkError);

        server.stop();
        // An on-demand fetch against the stopped server reports the same error through the same
        // handler.
        Core.fetch();
        assertFetched(FetcherStatus.ErrorFetchedFailed, FetcherError.NetworkError);
    }

    @Test
    public void reportedErrorsReachTheLogWithTheBuid() throws Exception {
        // The SDK may log from its own threads, so the list must accept concurrent adds.
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // java.util.logging passes records from child loggers to this parent's handlers unless a
        // child turns that off.
        Logger.getLogger("io.rollout").addHandler(handler);
        try {
            Client client = setup(folder.getRoot().getPath());
            server.stop();
            // Drops records from setup, so the last record can only come from the send below.
            records.clear();
            client.stateSender.send();

            LogRecord record = records.get(records.size() - 1);
            assertEquals(Level.SEVERE, record.getLevel());
            assertTrue(record.getMessage().contains("Failed to send state"));
            // The message must carry the instance's buid value.
            assertTrue(record.getMessage().contains(Core.getInstance().getBuid().getValue()));
        } finally {
            // Detached in finally so later tests do not keep collecting into this list.
            Logger.getLogger("io.rollout").removeHandler(handler);
        }
    }
}
