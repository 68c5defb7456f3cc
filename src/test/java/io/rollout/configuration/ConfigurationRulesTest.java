/*
 * Tests ConfigurationFactory and ConfigurationComparator directly, without Core. The first test
 * takes a signed document from the server. It builds that document with a matching factory and
 * with one for another key, then alters the data, each time with verification on and off. The
 * second test compares cached loaders by signed_date.
 */
package io.rollout.configuration;

import io.rollout.security.SignatureVerifier;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class ConfigurationRulesTest {
    private static final String KEY = "5b3356d00d81206da3055bc0";

    @Test
    public void factoryChecksSignatureAndApplicationOnlyWhenVerifying() throws Exception {
        // The server is needed only to produce a signed document and is stopped before anything is
        // built.
        StandInServer server = new StandInServer(0);
        JSONObject document;
        try {
            server.publish(KEY, "{\"experiments\": [], \"targetGroups\": [{\"_id\": \"tg\", \"condition\": \"true\"}],"
                    + " \"remoteVariables\": [{\"name\": \"count\", \"condition\": \"3\"}]}");
            try (InputStream in = new URL(server.getBaseUrl() + "/roxy/device/request_configuration").openStream()) {
                document = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        } finally {
            server.stop();
        }
        ConfigurationFactory factory = new ConfigurationFactory(new SignatureVerifier(), KEY);

        Configuration configuration = factory.build(document, true);
        assertEquals("tg", configuration.getTargetGroups().get(0).getId());
        assertEquals("3", configuration.getRemoteVariables().get(0).getCondition());
        // signed_date is in milliseconds, matching Date.getTime.
        assertEquals(document.getLong("signed_date"), configuration.getSignedDate().getTime());

        ConfigurationFactory otherApplication = new ConfigurationFactory(new SignatureVerifier(), "000000000000000000000000");
        try {
            // With verification on, a document signed for KEY is refused by a factory for another
            // key.
            otherApplication.build(document, true);
            fail("accepted another application's configuration");
        } catch (IllegalArgumentException expected) {
        }
        // With verification off, the same document builds without an exception.
        otherApplication.build(document, false);

        // Changes the remote variable's condition from "3" to "4" without re-signing.
        document.put("data", document.getString("data").replace("\"3\"", "\"4\""));
        try {
            factory.build(document, true);
            fail("accepted a tampered configuration");
        } catch (SecurityException expected) {
        }
        // Without verification, the altered value comes through unchanged.
        assertEquals("4", factory.build(document, false).getRemoteVariables().get(0).getCondition());
    }

    @Test
    public void comparatorPrefersTheLaterSignedDateAndTiesGoToTheCache() {
        // Loaders built from JSON that holds only signed_date, which is all the comparator needs.
        CachedConfigurationLoader older = new EmbeddedCacheConfiguration("{\"signed_date\": 1}");
        CachedConfigurationLoader newer = new EmbeddedCacheConfiguration("{\"signed_date\": 2}");
        CachedConfigurationLoader same = new EmbeddedCacheConfiguration("{\"signed_date\": 1}");

        // The argument order does not matter; the later date wins.
        assertEquals(2, new ConfigurationComparator(older, newer).getNewer().load().getLong("signed_date"));
        assertSame(newer, new ConfigurationComparator(newer, older).getNewer());
        // On equal dates, the first argument is returned.
        assertSame(older, new ConfigurationComparator(older, same).getNewer());
        assertSame(older, new ConfigurationComparator(older, null).getNewer());
        // A null loader or an empty document as the second argument leaves the first one chosen.
        assertSame(older, new ConfigurationComparator(older, new EmbeddedCacheConfiguration("")).getNewer());
        // A disabled cache as the first argument yields the second loader.
        assertEquals(2, new ConfigurationComparator(new DisabledCacheConfiguration(), newer).getNewer().load().getLong("signed_date"));
    }
}
