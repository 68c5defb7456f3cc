/*
 * Keeps the registered variants in a concurrent map keyed by name and announces changes on the
 * flags pubsub. Adding a flag names it, stores it and then publishes flagAddedEvent, which other
 * components listen to. clearAll empties the map and publishes flagsCleared with no data.
 */
package io.rollout.flags;

import io.rollout.context.Context;
import io.rollout.events.Pubsub;
import io.rollout.utils.NamespaceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FeatureFlagsRepository {
    public static String flagAddedEvent = "io.rollout.flags.flagAddedEvent";
    public static String flagsCleared = "io.rollout.flags.flagsCleared";
    private ConcurrentHashMap<String, BaseVariant> flagsByName;
    private Pubsub<BaseVariant> flagsPubsub;

    public FeatureFlagsRepository(Pubsub<BaseVariant> flagsPubsub) {
        this.flagsPubsub = flagsPubsub;
        flagsByName = new ConcurrentHashMap();
    }

    public void clearAll(){
        flagsByName.clear();
        flagsPubsub.publish(flagsCleared, null);
    }

    public void addFeatureFlag(BaseVariant baseVariant, String flagName){
            // The name comes from the argument before storing, so a later flag with the same name
            // replaces the earlier one.
            baseVariant.setName(flagName);
            flagsByName.put(baseVariant.getName(), baseVariant);
            flagsPubsub.publish(flagAddedEvent, baseVariant);

    }

    public void addFeatureFlagsFromMap(Map<String, BaseVariant> featureFlagsMap){
        for (Map.Entry<String, BaseVariant> entry : featureFlagsMap.entrySet()) {
            // Each map key becomes that flag's name.
            addFeatureFlag(entry.getValue(), entry.getKey());
        }
    }

    public BaseVariant getFeatureFlagByName(String name){
        return flagsByName.get(name);
    }

    public String getValueForFeatureFlagByName(String name, Context flagContext){
        BaseVariant flag = getFeatureFlagByName(name);
        if (flag != null) {
            // Returns the full value with overrides and an impression; null comes back only when
            // no flag has this name.
            return flag.value(flagContext, true, true);
        }
        return null;
    }

    public ConcurrentHashMap<String, BaseVariant> getAllFlags(){
        return this.flagsByName;
    }

    public Collection<BaseVariant> getFlagsForNamespace(String namespace) {

        if(namespace == null) {
            // A null namespace returns a copy of every flag.
            return new ArrayList<>(getAllFlags().values());
        }
        NamespaceFilter filter = new NamespaceFilter();

        List<BaseVariant> flags = new ArrayList<>(getAllFlags().values());
        List<BaseVariant>flagsToRemove = new ArrayList<>();

        for(BaseVariant flag:flags) {
            if(!filter.isEntityInNamespace(namespace, flag.getName())){
                flagsToRemove.add(flag);
            }
        }

        // Removes the collected objects themselves, leaving only flags the NamespaceFilter places
        // in the namespace.
        flags.removeAll(flagsToRemove);
        return flags;
    }
}
