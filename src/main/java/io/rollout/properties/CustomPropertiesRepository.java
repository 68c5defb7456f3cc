package io.rollout.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomPropertiesRepository {
    /**
     * Both collections allow adding and reading from several threads without outside locking.
     */
    private ConcurrentHashMap<String, CustomProperty> customProperties = new ConcurrentHashMap<>();
    private CopyOnWriteArrayList<Runnable> propertyAddedSubscribers = new CopyOnWriteArrayList<>();

    /**
     * Adding an existing name replaces the old property. Subscribers run after the put, on the
     * caller's thread.
     */
    public void addCustomProperty(CustomProperty customProperty) {
        customProperties.put(customProperty.getName(), customProperty);
        // If a subscriber throws, the ones after it do not run, and the exception reaches the
        // caller after the put has already happened.
        for (Runnable subscriber : propertyAddedSubscribers) {
            subscriber.run();
        }
    }

    public CustomProperty getCustomProperty(String name) {
        return customProperties.get(name);
    }

    /**
     * Keyed by property name. Returns the live map, not a copy.
     */
    public Map<String, CustomProperty> getAllCustomProperties() {
        return customProperties;
    }

    /**
     * Subscribers are not called.
     */
    public void clearAll() {
        customProperties.clear();
    }

    public void subscribeToPropertyAdded(Runnable subscriber) {
        propertyAddedSubscribers.add(subscriber);
    }
}
