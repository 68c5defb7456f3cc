/*
 * Holds the single SDK instance together with static repositories, pubsubs and a register that
 * every instance shares. setup builds a Core whose constructor checks the key and wires caches,
 * HTTP clients, the configuration fetcher, state sender and analytics into one static Client. A
 * background thread then runs the first client setup, sends state once and, when settings allow,
 * schedules repeated fetches. The custom property, container and context calls work on static
 * fields only, so they need no instance and may run before or after setup.
 */
package io.rollout.client;

import io.rollout.analytics.Analytics;
import io.rollout.analytics.AnalyticsFactory;
import io.rollout.configuration.BUID;
import io.rollout.configuration.CacheConfiguration;
import io.rollout.configuration.CachedConfigurationLoader;
import io.rollout.configuration.ConfigurationComparator;
import io.rollout.configuration.ConfigurationFactory;
import io.rollout.configuration.ConfigurationFetcher;
import io.rollout.configuration.DisabledCacheConfiguration;
import io.rollout.configuration.EmbeddedCacheConfiguration;
import io.rollout.configuration.Register;
import io.rollout.configuration.RoxContainer;
import io.rollout.configuration.StateSender;
import io.rollout.context.Context;
import io.rollout.events.Pubsub;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.io.ObjectsArchive;
import io.rollout.logging.Logging;
import io.rollout.networking.HttpClientFactory;
import io.rollout.networking.URLBuilder;
import okhttp3.OkHttpClient;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.properties.CustomPropertyGeneratorWithContext;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.ErrorReporter;
import io.rollout.security.SignatureVerifier;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Core {
    /**
     * Assigned only by setup, and only after the constructor returns. It stays null if the
     * constructor throws, and resetInstance sets it back to null.
     */
    private static Core instance;

    /**
     * Returns null before the first successful setup and after resetInstance, so callers such as
     * addCoreCustomProperties check for null first.
     */
    public static Core getInstance() {
        return instance;
    }

    /**
     * Stops the periodic fetch of the dropped instance, so a later setup does not fetch twice.
     */
    public static void resetInstance() {
        // Only this instance's scheduler is stopped, which cancels its periodic fetch. The static
        // client, repositories, pubsubs and context keep their contents, so registered flags and
        // custom properties outlive the reset.
        if (instance != null) {
            instance.scheduler.shutdown();
        }
        instance = null;
    }

    private BUID buid;
    private OptionsBase options;
    private DeviceProperties deviceProperties;
    private Settings settings;
    /**
     * One pubsub is shared by the flag repository, StateSender and Client, so all of them see the
     * same variant events; remoteConfigurationPubsub is shared the same way.
     */
    private static Pubsub<BaseVariant> variantsPubsub = new Pubsub<BaseVariant>();
    private static Pubsub<RemoteConfigurationBase> remoteConfigurationPubsub =
            new Pubsub<RemoteConfigurationBase>();
    /**
     * Static and shared by every instance; it is read and written only through setContext and
     * getContext, and neither reset clears it.
     */
    private static Context context;
    private static FeatureFlagsRepository featureFlagsRepository = new FeatureFlagsRepository(variantsPubsub);
    private static RemoteConfigurationRepository remoteConfigurationRepository = new RemoteConfigurationRepository(remoteConfigurationPubsub);
    private static CustomPropertiesRepository customPropertiesRepository = new CustomPropertiesRepository();
    /**
     * Built once when the class loads; register passes containers into the two repositories it
     * wraps, the same ones Client and DynamicAPI use.
     */
    private static Register register = new Register(featureFlagsRepository, remoteConfigurationRepository);
    /**
     * Static, and replaced by each constructor; the setup task, fetch and unfreeze all reach it
     * through this field.
     */
    protected static Client client;
    /**
     * A one-thread scheduler per instance, used only for the periodic fetch, so resetInstance can
     * stop exactly this instance's schedule.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);


    /**
     * The returned future completes when the background setup finishes. A call made while an
     * instance exists does no setup and returns a future that yields null. If the constructor
     * rejects the key, its IllegalArgumentException is thrown straight to the caller and instance
     * stays null.
     */
    public static Future<Void> setup(Settings sdkSettings,
                                     OptionsBase sdkOptions,
                                     DeviceProperties deviceProperties,
                                     TargetGroupLinkArchiver targetGroupLinkArchiver,
                                     EmbeddedCacheConfiguration embeddedCacheConfiguration) {
        // A new single-thread executor is created for each call; calling shutdown after submit
        // still lets the one submitted task run, and then the thread ends.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        if (instance != null) {
            // Callers still get a future to wait on; this task returns null at once without
            // touching the existing instance.
            Future<Void> noOp = executorService.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    return null;
                }
            });
            executorService.shutdown();
            return noOp;
        }
        // instance must be assigned before the task is submitted, because doSetup reads its
        // deviceProperties, settings, options and scheduler.
        instance = new Core(sdkSettings,
                sdkOptions,
                deviceProperties,
                targetGroupLinkArchiver,
                embeddedCacheConfiguration);
        Future<Void> setup = executorService.submit(new Callable<Void>() {
            private Void doSetup() {
                try {
                    // The first setup passes true, while fetch passes false. get blocks this
                    // background thread until that setup completes, so the state send and the
                    // schedule start only afterwards. An ExecutionException thrown by get falls
                    // into the catch below.
                    client.setup(true).get();
                    Logging.getLogger().debug("Rox setup using "
                            + "lib:" + instance.deviceProperties.getLibVersion()
                            + " "
                            + "api:" + instance.deviceProperties.getApiVersion());
                    // State is sent on its own executor so that the setup future does not wait for
                    // it. stateSender is null when a Roxy URL was configured, because the
                    // constructor then creates no StateSender.
                    ExecutorService stateExecutor = Executors.newSingleThreadExecutor();
                    stateExecutor.submit(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            if (client.stateSender != null) {
                                client.stateSender.send();
                            }
                            return null;
                        }
                    });
                    stateExecutor.shutdown();
                    // With no options the interval is 60 seconds. The initial delay equals the
                    // period, so fetches run at 60, 120, 180 seconds and so on after the first
                    // setup. An interval of zero or less makes scheduleAtFixedRate throw
                    // IllegalArgumentException, which the catch logs, and then no periodic fetch
                    // runs.
                    if (instance.settings.shouldPerformPeriodicFetch()) {
                        long fetchInterval = 60;
                        if (instance.options != null) {
                            fetchInterval = instance.options.getFetchIntervalInSeconds();
                        }
                        instance.scheduler.scheduleAtFixedRate(new Runnable() {
                            @Override
                            public void run() {
                                fetch();
                            }
                        }, fetchInterval, fetchInterval, TimeUnit.SECONDS);
                    }
                } catch (final Throwable e) {
                    // Every failure is logged and the method still returns null, so the returned
                    // future completes normally even when setup failed; the failure shows up only
                    // in the log.
                    Logging.getLogger().error("Failed to initialize Rollout SDK", e);
                }
                return null;
            }

            @Override
            public Void call() throws Exception {
                return doSetup();
            }
        });
        executorService.shutdown();
        return setup;
    }

    /**
     * Get buid
     */
    public BUID getBuid() {
        return buid;
    }

    /**
     * Get client
     */
    public Client getClient() {
        return client;
    }

    /**
     * Hide constructor
     */
    private Core(Settings sdkSettings,
                 OptionsBase sdkOptions,
                 DeviceProperties deviceProperties,
                 TargetGroupLinkArchiver targetGroupLinkArchiver,
                 EmbeddedCacheConfiguration embeddedCacheConfiguration) {
        // The key is checked only when no Roxy URL is set; when one is set, any key passes, null
        // included. The pattern needs exactly 24 characters, each 0 to 9 or lowercase a to f. A
        // 23-character key, or one with an uppercase A, throws the second exception.
        if (sdkOptions == null || sdkOptions.getRoxyURL() == null) {
            if (sdkSettings.getRoxKey() == null || sdkSettings.getRoxKey().isEmpty()) {
                throw new IllegalArgumentException("Invalid rollout apikey - must be specified");
            }
            if (!sdkSettings.getRoxKey().matches("^[a-f\\d]{24}$")) {
                throw new IllegalArgumentException("Illegal rollout apikey");
            }
        }
        // These fields are assigned before BUID and addCustomProperties run, because both of them
        // read settings and deviceProperties.
        this.options = sdkOptions;
        this.settings = sdkSettings;
        this.deviceProperties = deviceProperties;
        this.buid = new BUID(this.deviceProperties, sdkSettings);
        SignatureVerifier signatureVerifier = new SignatureVerifier();

        CachedConfigurationLoader cachedConfigurationLoader;
        // When caching is disabled, a DisabledCacheConfiguration is used. Otherwise the loader
        // comes from ConfigurationComparator.getNewer, given the archive stored under the writable
        // cache path and the embedded configuration.
        if (settings.isCachingDisabled()) {
            cachedConfigurationLoader = new DisabledCacheConfiguration();
        } else {
            cachedConfigurationLoader = new ConfigurationComparator(
                    new CacheConfiguration(new ObjectsArchive("io.rollout.configuration",
                            settings.getWritableCachePath())),
                    embeddedCacheConfiguration).getNewer();
        }

        // The factory receives the signature verifier and the key. Of the three OkHttp clients,
        // only the state sender's is built from settings; the third one goes to ErrorReporter.
        ConfigurationFactory configurationFactory = new ConfigurationFactory(signatureVerifier, sdkSettings.getRoxKey());
        HttpClientFactory httpClientFactory = new HttpClientFactory();
        OkHttpClient stateSenderHttpClient = httpClientFactory.stateSenderClient(sdkSettings);
        OkHttpClient configurationFetcherHttpClient = httpClientFactory.configurationFetcherClient();
        OkHttpClient bugsnagOkHttpClient = httpClientFactory.bugsnagClient();
        ErrorReporter errorReporter = new ErrorReporter(bugsnagOkHttpClient, this.deviceProperties, buid);

        // One URLBuilder instance is shared by StateSender and Client.
        URLBuilder urls = new URLBuilder(
                buid, this.deviceProperties, sdkSettings.getRolloutEnvironment(), featureFlagsRepository, customPropertiesRepository, remoteConfigurationRepository);

        ConfigurationFetcher fetcher = new ConfigurationFetcher(this.deviceProperties,
                buid, configurationFactory, cachedConfigurationLoader, configurationFetcherHttpClient, errorReporter);

        // Called directly because instance is still null while the constructor runs, so
        // addCoreCustomProperties would skip it.
        addCustomProperties();

        StateSender stateSender = null;
        Analytics analytics = null;
        // This uses the same Roxy URL test as the key check. Without a Roxy URL, a state sender
        // and analytics are built; with one, both stay null and are passed to Client as null.
        if (sdkOptions == null || sdkOptions.getRoxyURL() == null) {
            stateSender = new StateSender(stateSenderHttpClient, urls, deviceProperties, variantsPubsub,
                    remoteConfigurationPubsub, customPropertiesRepository, errorReporter);
            analytics = new AnalyticsFactory(Logging.getLogger(), settings,
                    deviceProperties).createAnalytics();
        }

        // When sdkOptions is null, Client receives null for the fetched handler, the impression
        // notifier and the Roxy URL. This assignment replaces any earlier static client.
        client = new Client(
                this.deviceProperties,
                buid,
                settings,
                fetcher,
                featureFlagsRepository,
                customPropertiesRepository,
                remoteConfigurationRepository,
                sdkOptions != null ? sdkOptions.getConfigurationFetchedHandler() : null,
                targetGroupLinkArchiver,
                variantsPubsub,
                remoteConfigurationPubsub,
                sdkOptions != null ? sdkOptions.getImpressionNotifier() : null,
                sdkOptions != null ? sdkOptions.getRoxyURL() : null,
                analytics,
                stateSender,
                urls);
    }

    /**
     * Adds three internal string properties: the original platform, the value stored in the device
     * property map under the PLATFORM key, and the key from settings. The values are read at the
     * moment of the call, not computed later.
     */
    public void addCustomProperties() {
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>("rox.internal.realPlatform", CustomProperty.Type.STRING, deviceProperties.getOriginalPlatform()));
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>("rox.internal.customPlatform", CustomProperty.Type.STRING, deviceProperties.getAllProperties().get(DeviceProperties.PropertyType.PLATFORM.toString())));
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>("rox.internal.appKey", CustomProperty.Type.STRING, settings.getRoxKey()));
    }

    /**
     * Does nothing when there is no instance. Otherwise it adds the internal properties again, for
     * example after reset has cleared every custom property.
     */
    public static void addCoreCustomProperties() {
        Core core = getInstance();
        if (core != null) {
            core.addCustomProperties();
        }
    }

    /**
     * Runs on the scheduler thread and can also be called directly; it blocks until client
     * setup(false) finishes. Any exception, including one caused by a missing instance or client,
     * is logged and not thrown.
     */
    public static void fetch() {
        try {
            getInstance().getClient().setup(false).get();
        } catch (Exception e) {
            Logging.getLogger().error("Error on fetch. ", e);
        }
    }

    public static void register(String namespace, RoxContainer container) {
        // Uses only the static register, so containers can be registered before setup.
        register.handleContainer(namespace, container);
    }

    /**
     * Clears every container and every custom property, including the internal ones from
     * addCustomProperties; addCoreCustomProperties adds those back.
     */
    public static void reset() {
        register.clearAllContainers();
        getCustomPropertiesRepository().clearAll();
    }

    public static void setCustomStringProperty(final String propertyName, final String value) {
        // The fixed value is wrapped in a generator that returns the captured value on every call,
        // so all properties are stored through the computed path.
        setCustomComputedStringProperty(propertyName, new CustomPropertyGenerator<String>() {
            @Override
            public String generateProperty() {
                return value;
            }
        });
    }

    public static void setCustomComputedStringProperty(final String propertyName,
                                                       final CustomPropertyGenerator<String> customPropertyGenerator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>(
                propertyName, CustomProperty.Type.STRING, customPropertyGenerator));
    }

    /**
     * This overload accepts a generator that takes context; the property type is STRING, the same
     * as in the plain-generator overload.
     */
    public static void setCustomComputedStringProperty(final String propertyName,
                                                       final CustomPropertyGeneratorWithContext<String> customPropertyGenerator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>(
                propertyName, CustomProperty.Type.STRING, customPropertyGenerator));
    }

    public static void setCustomSemverProperty(final String propertyName, final String value) {
        // Works like the string version, but the property is stored as SEMVER, so the repository
        // treats the value as a version and not as plain text.
        setCustomComputedSemverProperty(propertyName, new CustomPropertyGenerator<String>() {
            @Override
            public String generateProperty() {
                return value;
            }
        });
    }

    public static void setCustomComputedSemverProperty(final String propertyName,
                                                       final CustomPropertyGenerator<String> customPropertyGenerator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>(
                propertyName, CustomProperty.Type.SEMVER, customPropertyGenerator));
    }

    public static void setCustomComputedSemverProperty(final String propertyName,
                                                       final CustomPropertyGeneratorWithContext<String> customPropertyGenerator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>(
                propertyName, CustomProperty.Type.SEMVER, customPropertyGenerator));
    }

    public static void setCustomBooleanProperty(final String propertyName, final boolean value) {
        // The captured primitive is boxed to a Boolean each time the generator runs; the int and
        // double versions below do the same.
        setCustomComputedBooleanProperty(propertyName, new CustomPropertyGenerator<Boolean>() {
            @Override
            public Boolean generateProperty() {
                return value;
            }
        });
    }

    public static void setCustomComputedBooleanProperty(final String propertyName,
                                                        final CustomPropertyGenerator<Boolean> customPropertyGenerator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Boolean>(
                propertyName, CustomProperty.Type.BOOL, customPropertyGenerator));
    }

    public static void setCustomComputedBooleanProperty(final String propertyName,
                                                        final CustomPropertyGeneratorWithContext<Boolean> customPropertyGenerator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Boolean>(
                propertyName, CustomProperty.Type.BOOL, customPropertyGenerator));
    }

    public static void setCustomIntegerProperty(final String propertyName, final int value) {
        setCustomComputedIntegerProperty(propertyName, new CustomPropertyGenerator<Integer>() {
            @Override
            public Integer generateProperty() {
                return value;
            }
        });
    }

    public static void setCustomComputedIntegerProperty(final String propertyName,
                                                        final CustomPropertyGenerator<Integer> customPropertyGenerator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Integer>(
                propertyName, CustomProperty.Type.INT, customPropertyGenerator));
    }

    public static void setCustomComputedIntegerProperty(final String propertyName,
                                                        final CustomPropertyGeneratorWithContext<Integer> customPropertyGenerator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Integer>(
                propertyName, CustomProperty.Type.INT, customPropertyGenerator));
    }

    public static void setCustomDoubleProperty(final String propertyName, final double value) {
        setCustomComputedDoubleProperty(propertyName, new CustomPropertyGenerator<Double>() {
            @Override
            public Double generateProperty() {
                return value;
            }
        });
    }

    public static void setCustomComputedDoubleProperty(final String propertyName,
                                                       final CustomPropertyGenerator<Double> customPropertyGenerator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Double>(
                propertyName, CustomProperty.Type.DOUBLE, customPropertyGenerator));
    }

    public static void setCustomComputedDoubleProperty(final String propertyName,
                                                       final CustomPropertyGeneratorWithContext<Double> customPropertyGenerator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Double>(
                propertyName, CustomProperty.Type.DOUBLE, customPropertyGenerator));
    }

    public static void unfreeze() {
        // Needs a Client built by an earlier setup; before any constructor has run, the static
        // client is null.
        client.unfreeze();
    }

    /**
     * @return An API to provide dynamic flags without uploading a container.
     */
    public static DynamicAPI dynamicAPI(EntitiesProvider entities) {
        // Each call builds a new DynamicAPI over the static repositories, so a name declared
        // through one instance is found by every other instance.
        return new DynamicAPI(featureFlagsRepository, remoteConfigurationRepository, entities);
    }

    public static void setContext(Context context) {
        // Static: one context is shared by every instance and is not cleared by resetInstance or
        // reset.
        Core.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static Pubsub<BaseVariant> getVariantsPubsub() {
        return variantsPubsub;
    }

    public static Pubsub<RemoteConfigurationBase> getRemoteConfigurationPubsub() {
        return remoteConfigurationPubsub;
    }

    public static CustomPropertiesRepository getCustomPropertiesRepository() {
        return customPropertiesRepository;
    }
}
