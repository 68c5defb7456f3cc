package io.rollout.remoteconfiguration;

import io.rollout.events.Pubsub;
import io.rollout.utils.NamespaceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds remote variables by name and publishes remoteVariableAddedEvent on each add, so listeners
 * can configure new variables.
 */
public class RemoteConfigurationRepository {
    public static String remoteVariableAddedEvent = "io.rollout.remoteconfiguration.remoteVariableAddedEvent";
    private ConcurrentHashMap<String, RemoteConfigurationBase> remoteVariablesByName;
    private Pubsub<RemoteConfigurationBase> remoteVariablesPubsub;

    public RemoteConfigurationRepository(Pubsub<RemoteConfigurationBase> remoteVariablesPubsub) {
        this.remoteVariablesPubsub = remoteVariablesPubsub;
        remoteVariablesByName = new ConcurrentHashMap<>();
    }

    /**
     * Publishes no event, so listeners are not told that variables were removed.
     */
    public void clearAll() {
        remoteVariablesByName.clear();
    }

    /**
     * The name is set before the put so the map key and getName() agree. Adding an existing name
     * replaces the old variable. The event fires after the put.
     */
    public void addRemoteVariable(RemoteConfigurationBase remoteVariable, String name) {
        remoteVariable.setName(name);
        remoteVariablesByName.put(remoteVariable.getName(), remoteVariable);
        remoteVariablesPubsub.publish(remoteVariableAddedEvent, remoteVariable);
    }

    /**
     * Null when no variable has that name.
     */
    public RemoteConfigurationBase getRemoteVariableByName(String name) {
        return remoteVariablesByName.get(name);
    }

    /**
     * Returns the live map, not a copy.
     */
    public ConcurrentHashMap<String, RemoteConfigurationBase> getAllRemoteVariables() {
        return remoteVariablesByName;
    }

    public Collection<RemoteConfigurationBase> getRemoteVariablesForNamespace(String namespace) {
        // A null namespace means every variable. Both paths return a new list, so callers may
        // modify the result.
        if (namespace == null) {
            return new ArrayList<>(getAllRemoteVariables().values());
        }
        // The empty namespace selects only names without a dot; see NamespaceFilter.
        NamespaceFilter filter = new NamespaceFilter();

        List<RemoteConfigurationBase> remoteVariables = new ArrayList<>();
        // Iterating a ConcurrentHashMap never throws ConcurrentModificationException, but
        // variables added meanwhile may or may not appear.
        for (RemoteConfigurationBase remoteVariable : getAllRemoteVariables().values()) {
            if (filter.isEntityInNamespace(namespace, remoteVariable.getName())) {
                remoteVariables.add(remoteVariable);
            }
        }
        return remoteVariables;
    }
}
