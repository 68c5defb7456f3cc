/*
 * Tests the client end to end through the helpers it inherits. Each test registers containers with
 * Core, publishes a configuration for KEY on the server, sets up a client on a folder, and then
 * reads flag and remote configuration values. Values are read again after properties, context,
 * target group links or overrides change, showing that conditions are evaluated when read. Some
 * tests reset the instance and set up again to check what the folder keeps.
 */
package io.rollout.client;

import io.rollout.flags.BaseVariant;
import io.rollout.flags.FlagOverrides;
import io.rollout.flags.Impression;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import example.Example;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Setup, containers, flag evaluation, custom properties, remote configurations, the dynamic API,
 * overrides and impressions.
 */
public class CoreFlagsTest extends CoreTestSupport {

    @Test
    public void setupAppliesTheFetchedConfigurationAndRejectsMalformedKeys() throws Exception {
        // Each listed key must make setup throw IllegalArgumentException and leave no Core
        // instance behind.
        for (String key : new String[] {"", "5B3356D00D81206DA3055BC0", "5b3356d00d81206da3055bc"}) {
            try {
                setup(settings(key, folder.getRoot().getPath(), false), options(60, null), null);
                fail("accepted key " + key);
            } catch (IllegalArgumentException expected) {
                assertNull(Core.getInstance());
            }
        }
        Flags flags = new Flags();
        Core.register("setup", flags);
        // Published before setup, so the first fetch applies it from the network and turns the
        // flag on.
        server.publish(KEY, new Data().experiment("'true'", "setup.flag").toString());
        // The snapshot is taken just before the setup that succeeds, so only threads started from
        // here on are counted.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());

        setup(folder.getRoot().getPath());

        FetcherResults result = nextFetch();
        assertEquals(FetcherStatus.AppliedFromNetwork, result.getFetcherStatus());
        assertNotNull(result.getCreationDate());
        assertTrue(result.hasChanges());
        assertTrue(flags.flag.isEnabled());

        // A repeated setup is a no-op; of all the setup threads only the client's own stays.
        setup(folder.getRoot().getPath());
        await(() -> admin("states").length() == 1);
        // Gives short-lived setup workers time to finish before the idle ones are counted.
        Thread.sleep(500);
        // Exactly one idle non-daemon executor worker is left after both setups.
        assertEquals(1, idleWorkersStartedAfter(before));
    }

    /**
     * Live non-daemon threads, not among those given, that wait for their executor's next task.
     */
    private static long idleWorkersStartedAfter(Set<Thread> before) {
        // A thread counts as an idle executor worker when one of its stack frames is
        // LinkedBlockingQueue.take, which is where such a worker waits for its next task.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> !before.contains(thread.getKey()) && !thread.getKey().isDaemon()
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals(LinkedBlockingQueue.class.getName())
                && frame.getMethodName().equals("take"))).count();
    }

    @Test
    public void containersAreListedByNamespaceAndClearedByReset() throws Exception {
        Core.register("ns", new Flags());
        Core.register("", new Flags());
        Client client = setup(folder.getRoot().getPath());

        // The "ns" namespace lists only the dotted names under it, and the root namespace "" lists
        // only the undotted names.
        assertEquals(names("ns.flag", "ns.variant"), flagNames(client.getFlags("ns")));
        assertEquals(names("flag", "variant"), flagNames(client.getFlags("")));
        assertEquals(names("ns.count", "ns.label", "ns.on", "ns.ratio"), remoteNames(client.getRemoteConfigurations("ns")));

        Core.reset();
        // After Core.reset, a null namespace gives empty collections of flags and remote
        // configurations.
        assertTrue(client.getFlags(null).isEmpty());
        assertTrue(client.getRemoteConfigurations(null).isEmpty());
    }

    @Test
    public void experimentConditionsDecideFlagValues() throws Exception {
        Flags group = new Flags();
        Flags all = new Flags();
        Flags none = new Flags();
        Flags follower = new Flags();
        Flags paired = new Flags();
        Core.register("group", group);
        Core.register("all", all);
        Core.register("none", none);
        Core.register("follower", follower);
        Core.register("paired", paired);
        // With plan set to gold, the "gold" target group condition holds.
        Core.setCustomStringProperty("plan", "gold");
        // isInPercentageRange(0, 1, ...) covers every seed and (0, 0, ...) covers none, so both
        // variants end up "green" by different branches. follower.flag copies group.flag through
        // flagValue.
        server.publish(KEY, new Data()
                .targetGroup("gold", "eq(property('plan'), 'gold')")
                .experiment("ifThen(isInTargetGroup('gold'), 'true', 'false')", "group.flag")
                .experiment("ifThen(isInPercentageRange(0, 1, mergeSeed('seed', property('plan'))), 'green', 'red')", "all.variant")
                .experiment("ifThen(isInPercentageRange(0, 0, mergeSeed('seed', property('plan'))), 'red', 'green')", "none.variant")
                .experiment("flagValue('group.flag')", "follower.flag")
                .experiment("ifThen(isTargetGroupPaired('gold'), 'true', 'false')", "paired.flag").toString());
        Client client = setup(folder.getRoot().getPath());

        assertTrue(group.flag.isEnabled());
        assertEquals("green", all.variant.value());
        assertEquals("green", none.variant.value());
        assertTrue(follower.flag.isEnabled());
        assertFalse(paired.flag.isEnabled());

        // Linking "gold" turns paired.flag on. Changing plan to silver turns group.flag off, and
        // follower.flag follows it on the next read.
        client.getTargetGroupLinkArchiver().addTargetGroupLink("gold");
        Core.setCustomStringProperty("plan", "silver");
        assertTrue(paired.flag.isEnabled());
        assertFalse(group.flag.isEnabled());
        assertFalse(follower.flag.isEnabled());
    }

    @Test
    public void customPropertiesAndTheContextReachConditions() throws Exception {
        Flags flags = new Flags();
        Core.register("props", flags);
        // Semver parts compare as integers, so "2.10" is greater than "2.9" because 10 > 9; a
        // plain string comparison would put it lower.
        Core.setCustomSemverProperty("appVersion", "2.10");
        Core.setCustomIntegerProperty("age", 30);
        Core.setCustomBooleanProperty("beta", true);
        Core.setCustomDoubleProperty("score", 4.5);
        Core.setCustomComputedStringProperty("tier", context -> (String) context.get("tier"));
        server.publish(KEY, new Data().experiment("and(and(semverGt(property('appVersion'), '2.9'), eq(property('tier'), 'gold')),"
                + " and(gt(property('age'), 18), and(property('beta'), gte(property('score'), 4.5))))", "props.flag").toString());
        setup(folder.getRoot().getPath());

        // Off at first because tier is computed from the context and no context is set yet.
        assertFalse(flags.flag.isEnabled());
        // The context now gives "gold" for tier, so every part of the condition holds.
        Core.setContext(key -> key.equals("tier") ? "gold" : null);
        assertTrue(flags.flag.isEnabled());
        // An age of 12 fails gt(age, 18), which turns the flag off again.
        Core.setCustomIntegerProperty("age", 12);
        assertFalse(flags.flag.isEnabled());
    }

    @Test
    public void remoteConfigurationsTakeTheirConditionsValueOrTheirDefault() throws Exception {
        Flags flags = new Flags();
        Flags late = new Flags();
        Core.register("remote", flags);
        Core.setCustomStringProperty("plan", "gold");
        server.publish(KEY, new Data()
                .remoteVariable("remote.count", "ifThen(eq(property('plan'), 'gold'), 30, 10)")
                .remoteVariable("remote.label", "'blue'")
                .remoteVariable("remote.on", "'true'")
                .remoteVariable("late.ratio", "2.25").toString());
        setup(folder.getRoot().getPath());

        assertEquals(Integer.valueOf(30), flags.count.getValue());
        assertEquals("blue", flags.label.getValue());
        assertTrue(flags.on.getValue());
        // No remote variable is published for remote.ratio, so it keeps its default of 0.5.
        assertEquals(0.5, flags.ratio.getValue(), 0);
        Core.setCustomStringProperty("plan", "silver");
        // The count is evaluated again on read: silver fails the eq, so the else value 10 is
        // returned.
        assertEquals(Integer.valueOf(10), flags.count.getValue());

        Core.register("late", late);
        // A container registered after setup still gets the condition published for its name.
        assertEquals(2.25, late.ratio.getValue(), 0);
    }

    @Test
    public void dynamicApiDeclaresFlagsAndRemoteConfigurationsOnDemand() throws Exception {
        server.publish(KEY, new Data().experiment("'true'", "dynamic.on").experiment("'green'", "dynamic.color")
                .remoteVariable("dynamic.int", "7").remoteVariable("dynamic.string", "'x'")
                .remoteVariable("dynamic.bool", "'true'").remoteVariable("dynamic.double", "2.5").toString());
        setup(folder.getRoot().getPath());
        DynamicAPI api = Core.dynamicAPI(new Example.Entities());

        assertTrue(api.isEnabled("dynamic.on", false, null));
        // Names with nothing published return the caller's default, whether or not that default is
        // the "off" value.
        assertTrue(api.isEnabled("dynamic.off", true, null));
        assertEquals("green", api.value("dynamic.color", "red", null));
        assertEquals("red", api.value("dynamic.shade", "red", null));
        assertEquals(7, api.getInt("dynamic.int", 1));
        assertEquals(1, api.getInt("dynamic.none", 1));
        assertEquals("x", api.getString("dynamic.string", "y"));
        assertTrue(api.getBool("dynamic.bool", false));
        assertEquals(2.5, api.getDouble("dynamic.double", 1.5), 0);
        // A string is asked for where the number 7 is published; the default "y" comes back, so
        // the numeric value is not read as a string.
        assertEquals("y", api.getString("dynamic.int", "y"));
    }

    @Test
    public void overridesWinAndAreKeptAcrossRestarts() throws Exception {
        Flags flags = new Flags();
        Core.register("override", flags);
        server.publish(KEY, new Data().experiment("'true'", "override.flag").toString());
        FlagOverrides overrides = setup(folder.getRoot().getPath()).getOverrides();
        // The overrides beat the published 'true' and the variant's default.
        overrides.setOverride("override.flag", "false");
        overrides.setOverride("override.variant", "green");
        assertFalse(flags.flag.isEnabled());

        // After the instance is reset and set up again, the overrides are still in force, kept in
        // the folder.
        Core.resetInstance();
        overrides = setup(folder.getRoot().getPath()).getOverrides();
        assertFalse(flags.flag.isEnabled());
        assertEquals("green", flags.variant.value());
        // Clearing one override brings back the published value, and clearing all brings the
        // variant back to its default, "red".
        overrides.clearOverride("override.flag");
        assertTrue(flags.flag.isEnabled());
        overrides.clearOverrides();
        assertEquals("red", flags.variant.value());

        // The cleared state is kept across a restart as well.
        Core.resetInstance();
        setup(folder.getRoot().getPath());
        assertEquals("red", flags.variant.value());
    }

    @Test
    public void impressionsReachTheCallersNotifierWithTheirExperiment() throws Exception {
        Flags flags = new Flags();
        Core.register("impression", flags);
        server.publish(KEY, new Data().experiment("'true'", "impression.flag").toString());
        setup(folder.getRoot().getPath());

        // peek reads the value without reporting an impression.
        flags.flag.peek();
        assertTrue(impressions.isEmpty());
        flags.flag.isEnabled();
        flags.variant.value();

        // isEnabled and value each report one impression, in call order.
        assertEquals(2, impressions.size());
        Impression experimenting = impressions.get(0);
        assertEquals("impression.flag", experimenting.getValue().getName());
        assertEquals("true", experimenting.getValue().getValue());
        assertEquals("experiment impression.flag", experimenting.getExperiment().getName());
        assertEquals("exp-impression.flag", experimenting.getExperimentModel().getId());
        assertEquals("red", impressions.get(1).getValue().getValue());
        // The variant has no published experiment, so its impression carries no experiment.
        assertNull(impressions.get(1).getExperiment());
    }

    private static Set<String> names(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    private static Set<String> flagNames(Collection<BaseVariant> flags) {
        Set<String> names = new HashSet<>();
        for (BaseVariant flag : flags) {
            names.add(flag.getName());
        }
        return names;
    }

    private static Set<String> remoteNames(Collection<RemoteConfigurationBase> variables) {
        Set<String> names = new HashSet<>();
        for (RemoteConfigurationBase variable : variables) {
            names.add(variable.getName());
        }
        return names;
    }
}
