/*
 * Pushes a snapshot of the SDK state to the server whenever a flag, a remote variable or a custom
 * property is added. All three add events go through one shared Debouncer, which calls send().
 * send() builds the parameters once and posts them to the cache URL through sendStateToCache. Only
 * when that call asks for it are the same parameters posted to the API URL. Failures are logged or
 * handed to the ErrorReporter instead of being thrown back to the event source.
 */
package io.rollout.configuration;

import io.rollout.events.Pubsub;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.logging.Logging;
import io.rollout.networking.RequestSender;
import io.rollout.networking.Response;
import io.rollout.networking.URLBuilder;
import io.rollout.networking.URLInfo;
import okhttp3.OkHttpClient;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.ErrorReporter;
import io.rollout.utils.Debouncer;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StateSender {

    URLBuilder urlBuilder;
    OkHttpClient httpClient;
    DeviceProperties deviceProperties;
    RequestSender requestSender;
    ErrorReporter errorReporter;

    /**
     * All three listeners registered in the constructor share this one Debouncer, so add events
     * funnel into this single Runnable instead of each calling send() directly.
     */
    Debouncer debouncer = new Debouncer(3000, new Runnable() {
        @Override
        public void run() {
            send();
        }
    });


    public StateSender(OkHttpClient httpClient, URLBuilder urlBuilder, DeviceProperties deviceProperties,
                       Pubsub<BaseVariant> variantPubsub, Pubsub<RemoteConfigurationBase> remoteConfigurationPubsub,
                       CustomPropertiesRepository customPropertiesRepository, ErrorReporter errorReporter) {
        this.httpClient = httpClient;
        this.deviceProperties = deviceProperties;
        this.urlBuilder = urlBuilder;
        this.requestSender = new RequestSender(httpClient);
        this.errorReporter = errorReporter;

        // Listeners are attached here, so state is sent only for adds that happen after this
        // object exists; the event name and data are ignored.
        variantPubsub.addListener(FeatureFlagsRepository.flagAddedEvent, (eventName, eventData) -> debouncer.Invoke());
        remoteConfigurationPubsub.addListener(RemoteConfigurationRepository.remoteVariableAddedEvent, (eventName, eventData) -> debouncer.Invoke());
        customPropertiesRepository.subscribeToPropertyAdded(() -> debouncer.Invoke());
    }

    /**
     * Returns true when the API endpoint should be tried next. Returns false when the cache
     * accepted the state or when the failure should not fall through. Example: a 200 reply with
     * body {"result":404} gives true, a 403 or 404 status gives true, and a 500 status logs the
     * reply and gives false.
     */
    private Boolean sendStateToCache(Map<String, Object> sendStateParams) throws Exception {
        boolean shouldTryApiEndPoint = false;

        URLInfo cacheUrlInfo = urlBuilder.buildStateForCaching(sendStateParams);
        okhttp3.Response response = requestSender.sendRequest(cacheUrlInfo);

        try {
            // Wrapped before the status check so both the success branch and the failure log can
            // read the body; being inside the try, JSON and IO errors while reading are reported
            // instead of thrown.
            Response rolloutResponse = Response.createFromNetworkResponse(response, cacheUrlInfo.isRoxyMode());

            if (response.isSuccessful()) {
                JSONObject body = rolloutResponse.getJSONObject();
                if (body.has("result")) {
                    Object result = body.get("result");
                    // Only an Integer result of exactly 404 counts; a string "404" or any other
                    // number leaves the flag false.
                    shouldTryApiEndPoint = result instanceof Integer && (Integer) result == 404;
                }
            } else if (response.code() == 404 || response.code() == 403) {
                shouldTryApiEndPoint = true;
            } else {
                Logging.getLogger().debug("Send State failed. response: " + describeResponse(rolloutResponse));
                return false;
            }
        } catch (JSONException ex) {
            errorReporter.report("Failed to parse send state response to JSON", ex);
            return false;
        } catch (IOException ioex) {
            errorReporter.report("Failed to process send state response", ioex);
            return false;
        }

        if (!shouldTryApiEndPoint) {
            Logging.getLogger().debug("Send State call to Cache succeeded");
        }

        return shouldTryApiEndPoint;
    }

    public void send()
    {
        try
        {
            // Built once and passed to both the cache and the API URL builders, so both requests
            // carry the same state.
            Map<String, Object> sendStateParams = urlBuilder.prepareSendStateParameters();

            Boolean sendToApi = sendStateToCache(sendStateParams);

            // try to send state to api
            if (sendToApi) {
                Logging.getLogger().debug("Failed to send state to cache. Trying to send state to Api");

                URLInfo apiUrlInfo = urlBuilder.buildStateForApi(sendStateParams);
                okhttp3.Response response = requestSender.sendRequest(apiUrlInfo);

                // The body of a successful reply is not needed, so the response is closed at once.
                if (response.isSuccessful()) {
                    response.close();
                    Logging.getLogger().debug("Send State call to Api succeeded");
                } else {
                    try {
                        // Non-success replies are wrapped only to put code and body in the error
                        // log; if reading the body fails, the status code is still logged.
                        Response rolloutResponse = Response.createFromNetworkResponse(response, apiUrlInfo.isRoxyMode());
                        Logging.getLogger().error(String.format("Send State to api failed with error. response: %s", describeResponse(rolloutResponse)));
                    } catch (IOException ioex) {
                        Logging.getLogger().debug("Could not parse send state to api response body, status code:" + response.code(), ioex);
                    }
                }
            }
        } catch (Exception ex) {
            errorReporter.report("Failed to send state", ex);
        }
    }

    /**
     * Formats a response for the logs, for example "code:500 body:error".
     */
    private static String describeResponse(Response response) {
        return String.format("code:%s body:%s", response.getStatusCode(), response.getString());
    }
}
