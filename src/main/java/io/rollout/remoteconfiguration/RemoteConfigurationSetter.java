/*
 * Keeps a name-to-model map and gives each remote variable the shared parser and the condition of
 * the model with the same name, or an absent condition when there is none. setForRemoteVariables
 * swaps in a newly built map and then reconfigures every variable the repository holds. The
 * listener added in the constructor configures each variable added later, from whichever map is
 * current at that moment. unfreeze only hands one freeze to each variable it is given.
 */
package io.rollout.remoteconfiguration;

import io.rollout.client.Freeze;
import com.google.common.base.Optional;
import io.rollout.events.Pubsub;
import io.rollout.roxx.Parser;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives remote variables the condition of the model with their name, or none when no model has it.
 */
public class RemoteConfigurationSetter {
    private RemoteConfigurationRepository remoteVariablesRepository;
    private Parser parser;
    /**
     * Starts empty, so a variable added before any models are set gets an absent condition;
     * afterwards it is only ever replaced as a whole, never edited in place.
     */
    private ConcurrentHashMap<String, RemoteConfigurationModel> modelsByName = new ConcurrentHashMap<>();

    public RemoteConfigurationSetter(RemoteConfigurationRepository remoteVariablesRepository, Parser parser,
                                     Pubsub<RemoteConfigurationBase> remoteVariablesPubsub) {
        this.remoteVariablesRepository = remoteVariablesRepository;
        this.parser = parser;

        // Variables added after setForRemoteVariables are configured from the current models.
        remoteVariablesPubsub.addListener(RemoteConfigurationRepository.remoteVariableAddedEvent,
                new Pubsub.Listener<RemoteConfigurationBase>() {
                    @Override
                    public void onEventReceived(String eventName, RemoteConfigurationBase remoteVariable) {
                        // Looks up the map current at the time of the event, not the one current
                        // when the listener was added.
                        configure(remoteVariable);
                    }
                });
    }

    /**
     * A name listed by several models maps to the last one in list order.
     */
    public void setForRemoteVariables(List<RemoteConfigurationModel> models) {
        // The new map is filled completely before it is assigned, so configure never looks names
        // up in a half-built map.
        ConcurrentHashMap<String, RemoteConfigurationModel> newModelsByName = new ConcurrentHashMap<>();
        for (RemoteConfigurationModel model : models) {
            newModelsByName.put(model.getName(), model);
        }
        modelsByName = newModelsByName;

        // Every variable is reconfigured, not only those with a model, so a variable whose model
        // was dropped goes back to an absent condition.
        for (RemoteConfigurationBase remoteVariable : remoteVariablesRepository.getAllRemoteVariables().values()) {
            configure(remoteVariable);
        }
    }

    /**
     * An empty collection does nothing; the same freeze object goes to each variable.
     */
    public void unfreeze(Collection<RemoteConfigurationBase> remoteVariables, Freeze freeze) {
        for (RemoteConfigurationBase remoteVariable : remoteVariables) {
            remoteVariable.unfreeze(freeze);
        }
    }

    private void configure(RemoteConfigurationBase remoteVariable) {
        // Null when no model has this variable's name.
        RemoteConfigurationModel model = modelsByName.get(remoteVariable.getName());
        remoteVariable.setParser(parser);
        // A model whose condition is null also gives an absent condition, through fromNullable,
        // rather than a present null.
        remoteVariable.setCondition(model != null ? Optional.fromNullable(model.getCondition()) : Optional.<String>absent());
    }
}
