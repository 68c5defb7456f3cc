package example;

import io.rollout.client.ConfigurationFetchedHandler;
import io.rollout.client.Core;
import io.rollout.client.DynamicAPI;
import io.rollout.client.EntitiesProvider;
import io.rollout.client.FetcherResults;
import io.rollout.client.ImpressionNotifier;
import io.rollout.client.OptionsBase;
import io.rollout.client.Settings;
import io.rollout.configuration.RoxContainer;
import io.rollout.context.Context;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.flags.BaseFlag;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FlagOverrides;
import io.rollout.flags.Impression;
import io.rollout.io.ObjectsArchive;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.reporting.DeviceProperties;
import standin.StandInEnvironment;

/**
 * Does the caller's part against a running StandInServer. Arguments: base URL, app key, cache folder.
 */
public class Example {

    /**
     * Its fields are registered under the namespace "demo", e.g. "demo.newCheckout".
     */
    public static class DemoContainer implements RoxContainer {
        /**
         * Registered as demo.newCheckout, with false as its default.
         */
        public final BaseFlag newCheckout = new BaseFlag(false) {};
        /**
         * Default red, chosen from the options red, green and blue.
         */
        public final BaseVariant buttonColor = new BaseVariant("red", new String[]{"red", "green", "blue"}) {};
        /**
         * An INT remote configuration whose default is 10.
         */
        public final RemoteConfigurationBase<Integer> discount =
                new RemoteConfigurationBase<Integer>(10, RemoteConfigurationBase.Type.INT) {};
    }

    /**
     * Makes the flags and remote configurations that the dynamic API declares.
     */
    public static class Entities implements EntitiesProvider {
        @Override
        public BaseFlag createFlag(boolean defaultValue) {
            // The trailing braces make an anonymous subclass, as in DemoContainer.
            return new BaseFlag(defaultValue) {};
        }

        @Override
        public BaseVariant createVariant(String defaultValue, String[] options) {
            return new BaseVariant(defaultValue, options) {};
        }

        /**
         * Each remote configuration factory pairs its Java type with the matching Type constant:
         * BOOL, INT, DOUBLE or STRING.
         */
        @Override
        public RemoteConfigurationBase<Boolean> createRemoteConfigurationBool(boolean defaultValue) {
            return new RemoteConfigurationBase<Boolean>(defaultValue, RemoteConfigurationBase.Type.BOOL) {};
        }

        @Override
        public RemoteConfigurationBase<Integer> createRemoteConfigurationInt(Integer defaultValue) {
            return new RemoteConfigurationBase<Integer>(defaultValue, RemoteConfigurationBase.Type.INT) {};
        }

        @Override
        public RemoteConfigurationBase<Double> createRemoteConfigurationDouble(Double defaultValue) {
            return new RemoteConfigurationBase<Double>(defaultValue, RemoteConfigurationBase.Type.DOUBLE) {};
        }

        @Override
        public RemoteConfigurationBase<String> createRemoteConfigurationString(String defaultValue) {
            return new RemoteConfigurationBase<String>(defaultValue, RemoteConfigurationBase.Type.STRING) {};
        }
    }

    public static void main(String[] args) throws Exception {
        // Fewer than three arguments throw ArrayIndexOutOfBoundsException here, before anything is
        // set up.
        String baseUrl = args[0];
        String appKey = args[1];
        String cacheFolder = args[2];

        // The last two arguments are cachingDisabled and performPeriodicFetch, so caching stays on
        // and periodic fetching is off.
        Settings settings = new Settings(appKey, new StandInEnvironment(baseUrl), cacheFolder, false, false);
        DeviceProperties deviceProperties = new DeviceProperties(settings);
        // The archive lives in the same cache folder, at the archiver's own filePath.
        TargetGroupLinkArchiver archiver =
                new TargetGroupLinkArchiver(new ObjectsArchive(TargetGroupLinkArchiver.filePath, cacheFolder));
        // Prints the status, the creation date and the error details of every fetch result.
        ConfigurationFetchedHandler handler = (FetcherResults result) -> System.out.println("fetched: "
                + result.getFetcherStatus() + " signed " + result.getCreationDate() + " error " + result.getErrorDetails());
        // The experiment suffix is added only when the impression has an experiment; otherwise an
        // empty string is appended.
        ImpressionNotifier notifier = (Impression impression) -> System.out.println("impression: "
                + impression.getValue().getName() + " = " + impression.getValue().getValue()
                + (impression.getExperiment() != null ? " (experiment " + impression.getExperiment().getName() + ")" : ""));
        // Fetch interval of 60 seconds; the null roxy URL keeps roxy mode off.
        OptionsBase options = new OptionsBase(60, null, handler, notifier);

        DemoContainer container = new DemoContainer();
        // The namespace prefixes every field name, so newCheckout is read as demo.newCheckout.
        Core.register("demo", container);
        // A semver property, so it can be compared as a version such as 2.3.
        Core.setCustomSemverProperty("appVersion", "2.3");
        // The experiments' stickiness property: impressions carry it as their distinct id.
        Core.setCustomStringProperty("userId", "user-42");
        // Read from the evaluation context, "silver" when it has no plan.
        Core.setCustomComputedStringProperty("plan", (Context context) ->
                context != null && context.get("plan") != null ? context.get("plan").toString() : "silver");

        // The future completes after the first fetch was applied (or failed), so values below
        // already come from the configuration.
        Core.setup(settings, options, deviceProperties, archiver, null).get();

        System.out.println("demo.newCheckout enabled: " + container.newCheckout.isEnabled());
        System.out.println("demo.buttonColor: " + container.buttonColor.value());
        System.out.println("demo.discount: " + container.discount.getValue());

        DynamicAPI dynamic = Core.dynamicAPI(new Entities());
        // This context answers "gold" for the key plan and null for any other key.
        Context gold = key -> "plan".equals(key) ? "gold" : null;
        System.out.println("dynamic.darkMode for gold: " + dynamic.isEnabled("dynamic.darkMode", false, gold));
        // With a null context, the computed plan property falls back to "silver".
        System.out.println("dynamic.darkMode for silver: " + dynamic.isEnabled("dynamic.darkMode", false, null));
        System.out.println("dynamic.theme for gold: " + dynamic.value("dynamic.theme", "light", gold));
        // Queried with no context; 5 is the default.
        System.out.println("dynamic.maxItems: " + dynamic.getInt("dynamic.maxItems", 5));

        // Overrides are kept in the cache folder until cleared.
        FlagOverrides overrides = Core.getInstance().getClient().getOverrides();
        // The override value is given as the string "false", not a boolean.
        overrides.setOverride("demo.newCheckout", "false");
        System.out.println("demo.newCheckout overridden: " + container.newCheckout.isEnabled());
        overrides.clearOverride("demo.newCheckout");
        // Printed after the override is cleared, for comparison with the overridden value above.
        System.out.println("demo.newCheckout cleared: " + container.newCheckout.isEnabled());

        // The SDK's executors are not daemon threads.
        System.exit(0);
    }
}
