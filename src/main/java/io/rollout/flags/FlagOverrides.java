package io.rollout.flags;

import io.rollout.client.Core;
import io.rollout.io.IArchive;
import io.rollout.io.SimpleMapMapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class allows one to override the actual flag value.
 */
public class FlagOverrides {
    private IArchive archive;
    private Map<String, String> overrides;
    private FeatureFlagsSetter flagsSetter;
    private FeatureFlagsRepository flagsRepository;


    public FlagOverrides(IArchive objectsArchive, FeatureFlagsRepository flagsRepository) {
        archive = objectsArchive;
        this.flagsRepository = flagsRepository;

        // Loads previously persisted overrides from the "values" archive key; a missing archive
        // yields null, so an empty concurrent map is used instead.
        overrides = archive.unarchiveObject(new SimpleMapMapper(), "values");
        if (overrides == null) {
            overrides = new ConcurrentHashMap<String, String>();
        }
    }

    private void saveOverrides() {
        archive.archiveObject(overrides, new SimpleMapMapper(), "values");
    }

    /**
     * Returns true if the flag specified by flagName has an override.
     */
    public boolean hasOverride(String flagName) {
        return overrides.containsKey(flagName);
    }

    /**
     * Returns the original value of the flag specified by flagName.
     */
    public String getOriginalValue(String flagName) {
        return flagsRepository.getFeatureFlagByName(flagName).getValue(null, false, false);
    }

    /**
     * Returns the override value.
     * If no such value exists null is returned.
     */
    public String getOverride(String flagName) {
        return overrides.get(flagName);
    }

    /**
     * Clear the override for the flag specified by flagName.
     */
    public void clearOverride(String flagName) {
        // Unfreezes the flag before changing its override so the next read picks up the new state
        // rather than a frozen value.
        flagsSetter.unfreezeFlagWithName(flagName);
        overrides.remove(flagName);
        saveOverrides();
    }

    /**
     * Clear all overrides.
     */
    public void clearOverrides() {
        // Unfreezes globally, then drops both the in-memory map and the stored copy so overrides
        // do not come back on the next load.
        Core.unfreeze();
        overrides = new ConcurrentHashMap<String, String>();
        archive.removeArchivedObject("values");
    }

    /**
     * Set an override.
     */
    public void setOverride(String flagName, String value) {
        // Every set is persisted immediately, so the archive always mirrors the in-memory map
        // after each call.
        flagsSetter.unfreezeFlagWithName(flagName);
        overrides.put(flagName, value);
        saveOverrides();
    }


    /**
     * The setter may be assigned only once; a second call throws, and clearOverride or setOverride
     * before any call fails on a null setter.
     */
    protected void setFlagsSetter(FeatureFlagsSetter flagsSetter) {
        if (this.flagsSetter == null) {
            this.flagsSetter = flagsSetter;
        } else {
            throw new RuntimeException("Can only set setter once");
        }
    }

}
