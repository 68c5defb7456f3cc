/*
 * Wires the SDK's flag, remote-configuration, target-group, analytics and push components
 * together, then fetches and applies configuration. A single-thread executor runs the first fetch,
 * and push events trigger later fetches. A fetch picks a proxy URL or a cached URL, falls back
 * from the cache to the API on some failures, and reports every outcome to the optional
 * ConfigurationFetchedHandler. A successful fetch stores the configuration, refreshes the target
 * groups, applies the experiments and remote variables, and starts or stops the push listener
 * according to an internal flag.
 */
package io.rollout.client;

import io.rollout.analytics.Analytics;
import com.google.common.base.Optional;
import io.rollout.configuration.BUID;
import io.rollout.configuration.Configuration;
import io.rollout.configuration.ConfigurationFetcher;
import io.rollout.configuration.StateSender;
import io.rollout.events.Pubsub;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.experiments.roxx.ExperimentsExtensions;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;
import io.rollout.flags.FlagOverrides;
import io.rollout.flags.InternalFlags;
import io.rollout.io.GhostObjectsArchive;
import io.rollout.io.ObjectsArchive;
import io.rollout.logging.Logging;
import io.rollout.networking.HttpClientFactory;
import io.rollout.networking.NotificationListener;
import io.rollout.networking.URLBuilder;
import io.rollout.networking.URLInfo;
import okhttp3.Response;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.roxx.PropertiesExtensions;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.remoteconfiguration.RemoteConfigurationSetter;
import io.rollout.reporting.DeviceProperties;
import io.rollout.roxx.Parser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * ROX SDK Client implementation.
 *
 */
public class Client {

    DeviceProperties deviceProperties;
    Settings settings;
    StateSender stateSender;
    ConfigurationFetchedHandler configurationFetchedHandler;
    /**
     * Guards creation and closing of notificationListener, since several fetch callbacks may reach
     * setupPushUpdatesIfOn.
     */
    Object lock = new Object();
    NotificationListener notificationListener;
    InternalFlags internalFlags;
    private BUID buid;
    /**
     * Stays absent until the first successful fetch. After that it is replaced on each fetch and
     * never cleared on errors.
     */
    private Optional<Configuration> currentConfiguration = Optional.absent();
    private ConfigurationFetcher configurationFetcher;
    protected FeatureFlagsRepository featureFlagsRepository;
    protected FeatureFlagsSetter featureFlagsSetter;
    private CustomPropertiesRepository customPropertiesRepository;
    private RemoteConfigurationRepository remoteVariablesRepository;
    private RemoteConfigurationSetter remoteConfigurationSetter;
    private URL roxyURL;
    private TargetGroupsRepository targetGroupsRepository;
    private final TargetGroupLinkArchiver targetGroupLinkArchiver;
    private Parser parser;
    private PropertiesExtensions propertiesExtensions;
    private ExperimentsExtensions experimentsExtensions;
    private URLBuilder urlBuilder;
    private Analytics analytics;
    /**
     * With one worker thread, setup calls run one after another in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Start time of the last fetch allowed through the throttle. It is updated only while
     * throttling is active, and 0 lets the first throttled fetch through.
     */
    private long lastFetchMillis;

    public TargetGroupLinkArchiver getTargetGroupLinkArchiver() {
        return targetGroupLinkArchiver;
    }

    public Client(
            DeviceProperties deviceProperties,
            BUID buid,
            Settings roxSettings,
            ConfigurationFetcher configurationFetcher,
            FeatureFlagsRepository featureFlagsRepository,
            CustomPropertiesRepository customPropertiesRepository,
            RemoteConfigurationRepository remoteVariablesRepository,
            ConfigurationFetchedHandler configurationFetchedHandler,
            TargetGroupLinkArchiver targetGroupLinkArchiver,
            Pubsub<BaseVariant> variantPubsub,
            Pubsub<RemoteConfigurationBase> remoteVariablePubsub,
            ImpressionNotifier impressionNotifier,
            URL roxyURL,
            Analytics analytics,
            StateSender stateSender,
            URLBuilder urlBuilder) {
        this.buid = buid;
        this.deviceProperties = deviceProperties;
        this.settings = roxSettings;
        this.configurationFetcher = configurationFetcher;
        this.stateSender = stateSender;
        this.customPropertiesRepository = customPropertiesRepository;
        this.configurationFetchedHandler = configurationFetchedHandler;
        this.roxyURL = roxyURL;
        this.urlBuilder = urlBuilder;
        this.targetGroupsRepository = new TargetGroupsRepository();
        this.featureFlagsRepository = featureFlagsRepository;
        this.remoteVariablesRepository = remoteVariablesRepository;
        this.parser = new Parser();
        this.targetGroupLinkArchiver = targetGroupLinkArchiver;
        this.analytics = analytics;

        // A null cache path makes flag overrides use GhostObjectsArchive instead of a disk-backed
        // ObjectsArchive.
        String cachePath = settings.getWritableCachePath();
        internalFlags = new InternalFlags();

        featureFlagsSetter = new FeatureFlagsSetter(
                this.featureFlagsRepository,
                new FlagOverrides(cachePath != null ?
                        new ObjectsArchive("io.rollout.overrides", cachePath)
                        : new GhostObjectsArchive(),
                        this.featureFlagsRepository),
                this.parser,
                variantPubsub,
                new MergedImpressionNotifier(impressionNotifier, deviceProperties, analytics, internalFlags, this.roxyURL != null, this.customPropertiesRepository));

        // InternalFlags needs the setter it was created before, so it is linked here after the
        // setter exists.
        internalFlags.setFeatureFlagsSetter(featureFlagsSetter);

        propertiesExtensions = new PropertiesExtensions(parser, this.customPropertiesRepository);
        // Both extensions register on the shared parser, and this must happen before any
        // experiment or remote variable is evaluated.
        propertiesExtensions.extend();
        experimentsExtensions = new ExperimentsExtensions(parser, targetGroupsRepository, this.targetGroupLinkArchiver, featureFlagsRepository, featureFlagsSetter);
        experimentsExtensions.extend();
        // Applies an empty experiment list so flags start in a defined state before any
        // configuration arrives.
        featureFlagsSetter.setForExperiments(new ArrayList<>());
        lastFetchMillis = 0;

        remoteConfigurationSetter = new RemoteConfigurationSetter(this.remoteVariablesRepository, this.parser, remoteVariablePubsub);

    }

    /**
     * Sets up the client and fetches the configuration in the background
     * @param unfreeze whether to unfreeze all flags and remote configurations first
     * @return a Future object which can be used for tracking the completion of the setup
     */
    public Future<Void> setup(boolean unfreeze){
        // Unfreezing runs on the calling thread, before the fetch is queued.
        if (unfreeze) {
            this.unfreeze();
        }

        return this.executor.submit(new Callable<Void>() {
            @Override
            public Void call()
            {
                try {
                    // The exception is logged and swallowed, so the returned Future completes with
                    // null even when the fetch fails. fromPush is false, so the throttle applies
                    // whenever it is enabled.
                    fetchConfiguration(false);
                } catch (Exception e) {
                    Logging.getLogger().error("Error on sdk setup. ", e);
                }
                return null;
            }
        });
    }

    final void fetchConfiguration(final boolean fromPush) {
        // Throttle example: with 10 seconds and a last fetch at 1000 ms, a call at 5000 ms is
        // skipped because 5000 < 1000 + 10000. A call at 12000 ms proceeds and records 12000. A
        // value of 0 or less disables the throttle.
        long fetchKillSwitchSeconds = internalFlags.getNumber("rox.internal.throttleFetchInSeconds");
        // Push-triggered fetches bypass the throttle unless "rox.internal.considerThrottleInPush"
        // is enabled.
        if (fetchKillSwitchSeconds > 0 && (!fromPush || internalFlags.isEnabled("rox.internal.considerThrottleInPush"))) {
            long now = System.currentTimeMillis();
            if (now < lastFetchMillis + (fetchKillSwitchSeconds * 1000)) {
                Logging.getLogger().debug("Skipping fetch - kill switch");
                return;
            }
            lastFetchMillis = now;
        }

        Map<String, Object> parameters = urlBuilder.prepareConfigurationParameters();

        URLInfo urlInfo;
        // A configured Roxy URL takes precedence. Otherwise the cache URL is tried first, and the
        // callbacks may fall back to the API.
        if (this.roxyURL != null) {
            urlInfo = urlBuilder.buildForRoxy(this.roxyURL, parameters);
        } else {
            urlInfo = urlBuilder.buildForCaching(parameters);
        }
        this.fetchConfiguration(urlInfo, parameters);
    }

    /**
     * The fallback calls this method again with an API URL, so at most one retry follows a cache
     * attempt. An API attempt takes neither fallback branch and ends in notifyFetchError.
     */
    final void fetchConfiguration(final URLInfo urlInfo, final Map<String, Object> parameters) {
        this.configurationFetcher.fetch(urlInfo, new ConfigurationFetcher.Handler() {
            @Override
            public void onSuccessWithFailureResult(Response response) {
                // In Roxy mode a missing configuration is only logged, and the handler is not
                // notified.
                if (urlInfo.isRoxyMode()) {
                    Logging.getLogger().debug("Configuration does not exist in Roxy URL. response: " + response.toString());
                } else if (urlInfo.isFromCache()) {
                    Logging.getLogger().debug("Configuration does not exist in S3. response: " + response.toString());
                    URLInfo urlInfo = Client.this.urlBuilder.buildForAPI(parameters);
                    Client.this.fetchConfiguration(urlInfo, parameters);
                } else {
                    Logging.getLogger().debug("Failed to get configuration from Server. response: " + response.toString());
                    // This path always reports NetworkError, whatever the response held.
                    notifyFetchError(FetcherError.NetworkError);
                }
            }

            @Override
            public void onFetched(Configuration configuration, boolean hasChanges, FetcherStatus fetcherStatus) {
                // The target groups are set before experiments are applied, so the repository
                // holds the new groups when the experiments are applied.
                currentConfiguration = Optional.of(configuration);
                if (currentConfiguration.isPresent()) {
                    targetGroupsRepository.setTargetGroups(currentConfiguration.get().getTargetGroups());
                }
                // Push setup runs after the flags are applied, so the internal push flag is read
                // with the values from this configuration.
                applyExperimentsAndRemoteVariables();
                setupPushUpdatesIfOn(fetcherStatus, configuration);
                if (configurationFetchedHandler != null) {
                    // Success results carry the configuration's signed date and no error.
                    FetcherResults fetcherResults =
                            new FetcherResults(fetcherStatus, configuration.getSignedDate(), hasChanges, null);
                    configurationFetchedHandler.onConfigurationFetched(fetcherResults);
                }
            }

            @Override
            public void onError(Throwable exception, FetcherError error) {
                Logging.getLogger().error("Failed to get configuration from: " + urlInfo.getUrl().toString(), exception);
                notifyFetchError(error);
            }

            @Override
            public void onFailure(Response response, FetcherError error) {
                if (urlInfo.isRoxyMode()) {
                    Logging.getLogger().debug("Configuration does not exist in Roxy URL. response: " + response.toString());

                } else if (urlInfo.isFromCache() && (response.code() == 403 || response.code() == 404)) {
                    Logging.getLogger().debug("Configuration does not exist in S3. response: " + response.toString());
                    URLInfo urlInfo = Client.this.urlBuilder.buildForAPI(parameters);
                    Client.this.fetchConfiguration(urlInfo, parameters);

                } else {
                    Logging.getLogger().debug("Failed to get configuration from Server. response: " + response.toString());
                    notifyFetchError(error);
                }
            }
        });
    }

    /**
     * Failure results carry ErrorFetchedFailed, no signed date, hasChanges false and the given
     * error. Nothing happens without a handler.
     */
    final void notifyFetchError(FetcherError error) {

        if (configurationFetchedHandler != null) {
            FetcherResults fetcherResults =
                    new FetcherResults(FetcherStatus.ErrorFetchedFailed, null, false, error);
            configurationFetchedHandler.onConfigurationFetched(fetcherResults);
        }
    }

    /**
     * Get all feature flags in a namespace
     * @param namespace  The namespace of the feature flag
     * @return All feature flags in the namespace
     */
    public java.util.Collection<BaseVariant> getFlags(String namespace) {
        return this.featureFlagsRepository.getFlagsForNamespace(namespace);
    }

    /**
     * Get all remote configurations in a namespace
     * @param namespace The namespace of the remote configuration
     * @return All remote configurations in the namespace
     */
    public java.util.Collection<RemoteConfigurationBase> getRemoteConfigurations(String namespace) {
        return this.remoteVariablesRepository.getRemoteVariablesForNamespace(namespace);
    }

    public void unfreeze() {
        // Passes a null namespace to the repositories and uses the UntilLaunch freeze mode.
        this.unfreeze(null);
    }

    public void unfreeze(final String namespace) {
        this.unfreeze(namespace, Freeze.UntilLaunch);
    }

    /**
     * Flags and remote configurations are unfrozen with the same namespace and freeze mode.
     */
    public void unfreeze(final String namespace, Freeze freeze) {
        Collection<BaseVariant> flags = getFlags(namespace);
        this.featureFlagsSetter.unfreezeFlags(flags, freeze);

        Collection<RemoteConfigurationBase> remoteVariables = getRemoteConfigurations(namespace);
        this.remoteConfigurationSetter.unfreeze(remoteVariables, freeze);
    }


    public Optional<Configuration> configuration() {
        return this.currentConfiguration;
    }

    public FlagOverrides getOverrides() {
        return featureFlagsSetter.getOverrides();
    }

    private void setupPushUpdatesIfOn(FetcherStatus fetcherStatus, Configuration configuration) {
        // init push updates
        try {
            synchronized (lock) {
                if (internalFlags.isEnabled("rox.internal.pushUpdates")) {
                    // A closed connection is replaced by a new listener, so push resumes after a
                    // later fetch. An open one is left as is.
                    if (notificationListener == null || notificationListener.isConnectionClosed()) {
                        notificationListener = null;
                        Logging.getLogger().debug("Push Updates are set on");

                        HttpClientFactory factory = new HttpClientFactory();

                        notificationListener = new NotificationListener(factory.pushClient(), this.settings.getRolloutEnvironment(), this.settings);
                        // Each "changed" event starts a new fetch through PushUpdateListener.
                        notificationListener.on("changed", new PushUpdateListener(this));
                    }
                } else if (notificationListener != null) {
                    Logging.getLogger().debug("Push Updates are set off");
                    notificationListener.close();
                    notificationListener = null;
                }
            }
        } catch (Exception ex) {
            Logging.getLogger().warn("Error initializing push notificationListener", ex);
        }
    }

    /**
     * Both steps read the stored configuration, so they apply whatever the latest fetch installed.
     */
    private void applyExperimentsAndRemoteVariables() {
        if(this.currentConfiguration.isPresent()) {
            this.featureFlagsSetter.setForExperiments(currentConfiguration.get().getExperiments());
        }

        if(this.currentConfiguration.isPresent()) {
            this.remoteConfigurationSetter.setForRemoteVariables(currentConfiguration.get().getRemoteVariables());
        }
    }
}
