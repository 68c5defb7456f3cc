/*
 * Turns device properties, the BUID and the contents of the flag, remote variable and custom
 * property repositories into request parameters. It then wraps them in URLInfo objects for a
 * configuration fetch (cache, server API or Roxy) or a state send (cache lookup or API post).
 * Callers prepare a parameter map first and pass it to a build method. The state builders read
 * "md5" from that map, so they need one made by prepareSendStateParameters. The repositories are
 * read at each call.
 */
package io.rollout.networking;

import io.rollout.client.IEnvironment;
import io.rollout.configuration.BUID;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.hashing.MD5;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.reporting.DeviceProperties;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the parameters and the URLs of the configuration fetch and of the state send.
 */
public class URLBuilder {

    private final BUID buid;
    private final DeviceProperties deviceProperties;
    private final IEnvironment environment;
    private final FeatureFlagsRepository featureFlagsRepository;
    private final CustomPropertiesRepository customPropertiesRepository;
    private final RemoteConfigurationRepository remoteConfigurationRepository;

    public URLBuilder(BUID buid,
                      DeviceProperties deviceProperties,
                      IEnvironment environment,
                      FeatureFlagsRepository featureFlagsRepository,
                      CustomPropertiesRepository customPropertiesRepository,
                      RemoteConfigurationRepository remoteConfigurationRepository) {
        this.buid = buid;
        this.deviceProperties = deviceProperties;
        this.environment = environment;
        this.featureFlagsRepository = featureFlagsRepository;
        this.customPropertiesRepository = customPropertiesRepository;
        this.remoteConfigurationRepository = remoteConfigurationRepository;
    }

    public Map<String, Object> prepareConfigurationParameters() {
        // The device properties are copied into a new map, so the put below does not touch the map
        // getAllProperties returned.
        Map<String, Object> parameters = new HashMap<String, Object>(deviceProperties.getAllProperties());
        parameters.put("buid", buid.getValue());
        return parameters;
    }

    /**
     * The path is the app key followed by the BUID, giving "/" + appKey + "/" + buid. It is a GET
     * with no parameters, marked as coming from the cache.
     */
    public URLInfo buildForCaching(Map<String, Object> parameters) {
        return new URLInfo(environment.getCacheMissURL(), "/" + appKey() + "/" + buid.getValue(),
                "GET", null, false, true);
    }

    /**
     * POSTs the full parameter map to the server. It is neither Roxy mode nor a cache request.
     */
    public URLInfo buildForAPI(Map<String, Object> parameters) {
        return new URLInfo(environment.getServerURL(), "/device/get_configuration",
                "POST", parameters, false, false);
    }

    /**
     * In Roxy mode the request goes to the caller's URL instead of the environment's, as a GET
     * with the parameters as its query.
     */
    public URLInfo buildForRoxy(URL roxyURL, Map<String, Object> parameters) {
        return new URLInfo(roxyURL, "/device/request_configuration",
                "GET", parameters, true, false);
    }

    /**
     * The three lists are sorted by name, so the same state always gives the same md5, which
     * names the state in the state URLs.
     */
    public Map<String, Object> prepareSendStateParameters() {
        // Copied for the same reason as in prepareConfigurationParameters.
        Map<String, Object> parameters = new HashMap<String, Object>(deviceProperties.getAllProperties());

        JSONArray featureFlags = featureFlagsJson();
        JSONArray remoteVariables = remoteVariablesJson();
        JSONArray customProperties = customPropertiesJson();

        parameters.put("feature_flags", featureFlags);
        parameters.put("remote_variables", remoteVariables);
        parameters.put("custom_properties", customProperties);
        // The hash covers the three JSON strings joined in this order. Any change to a name,
        // option, type or default changes the md5, and with it the state URLs.
        parameters.put("md5", MD5.hash(featureFlags.toString() + remoteVariables.toString()
                + customProperties.toString()));
        return parameters;
    }

    public URLInfo buildStateForCaching(Map<String, Object> parameters) {
        // The path is the app key followed by the md5 stored in the parameters. A map without
        // "md5" puts the text "null" in the path.
        return new URLInfo(environment.getStateURL(), "/" + appKey() + "/" + parameters.get("md5"),
                "GET", null, false, true);
    }

    public URLInfo buildStateForApi(Map<String, Object> parameters) {
        return new URLInfo(environment.getServerURL(),
                "/device/update_state_store/" + appKey() + "/" + parameters.get("md5"),
                "POST", parameters, false, false);
    }

    private String appKey() {
        // The app key is looked up by the enum's toString. If it is absent the result is null,
        // which concatenates into paths as "null".
        return deviceProperties.getAllProperties().get(DeviceProperties.PropertyType.APP_KEY.toString());
    }

    private JSONArray featureFlagsJson() {
        // The values are copied into a list so that sorting does not touch the repository. Every
        // flag needs a non-null name, or compareTo throws NullPointerException.
        List<BaseVariant> flags = new ArrayList<BaseVariant>(featureFlagsRepository.getAllFlags().values());
        Collections.sort(flags, (a, b) -> a.getName().compareTo(b.getName()));
        JSONArray array = new JSONArray();
        for (BaseVariant flag : flags) {
            JSONObject object = new JSONObject();
            object.put("name", flag.getName());
            // The options keep their array order.
            object.put("options", new JSONArray(Arrays.asList(flag.getOptions())));
            array.put(object);
        }
        return array;
    }

    private JSONArray remoteVariablesJson() {
        // A null namespace gives every variable, in a new list.
        List<RemoteConfigurationBase> variables =
                new ArrayList<RemoteConfigurationBase>(remoteConfigurationRepository.getRemoteVariablesForNamespace(null));
        Collections.sort(variables, (a, b) -> a.getName().compareTo(b.getName()));
        JSONArray array = new JSONArray();
        for (RemoteConfigurationBase variable : variables) {
            JSONObject object = new JSONObject();
            object.put("name", variable.getName());
            // The type is sent as its enum name, for example "INT".
            object.put("type", variable.getType().name());
            // org.json's put removes a key when given null, so a variable with a null default has
            // no "defaultValue" entry.
            object.put("defaultValue", variable.getDefaultValue());
            array.put(object);
        }
        return array;
    }

    private JSONArray customPropertiesJson() {
        List<CustomProperty> properties =
                new ArrayList<CustomProperty>(customPropertiesRepository.getAllCustomProperties().values());
        // String.compareTo is case-sensitive and puts uppercase first, so "Beta" sorts before
        // "alpha".
        Collections.sort(properties, (a, b) -> a.getName().compareTo(b.getName()));
        JSONArray array = new JSONArray();
        for (CustomProperty property : properties) {
            JSONObject object = new JSONObject();
            object.put("name", property.getName());
            object.put("type", property.getType().name());
            array.put(object);
        }
        return array;
    }
}
