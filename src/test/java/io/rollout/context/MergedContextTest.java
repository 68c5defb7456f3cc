/*
 * Checks MergedContext.get: a non-null local value wins, a null local value falls back to the
 * global context, and a missing context on either side is skipped, giving null when both are
 * missing.
 */
package io.rollout.context;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MergedContextTest {

    @Test
    public void localValuesWinUnlessNullAndEitherContextMayBeMissing() {
        Context global = key -> "global-" + key;
        Context local = key -> key.equals("plan") ? "local-plan" : null;

        assertEquals("local-plan", new MergedContext(global, local).get("plan"));
        assertEquals("global-tier", new MergedContext(global, local).get("tier"));
        assertEquals("global-plan", new MergedContext(global, null).get("plan"));
        assertEquals("local-plan", new MergedContext(null, local).get("plan"));
        assertNull(new MergedContext(null, null).get("plan"));
    }
}
