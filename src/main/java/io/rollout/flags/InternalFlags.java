/*
 * Reads flag values as strings through an injected FeatureFlagsSetter and interprets them as longs
 * or booleans. Until setFeatureFlagsSetter is called, every lookup returns an empty string, so
 * getNumber gives 0 and isEnabled gives false.
 */
package io.rollout.flags;

public class InternalFlags {
    private FeatureFlagsSetter flagsSetter;

    public void setFeatureFlagsSetter(FeatureFlagsSetter featureFlagsSetter) {
        this.flagsSetter = featureFlagsSetter;
    }

    /**
     * Null, empty or non-numeric values such as "1.5" all yield 0, because any parse exception is
     * swallowed.
     */
    public long getNumber(String flagName) {
        String value = getValue(flagName);
        long result = 0;
        if (value != null) {
            try {
                result = Long.parseLong(value);
            } catch (Exception e) {
                //value is not a number, result = 0
            }
        }
        return result;
    }

    public String getValue(String flagName) {
        if (flagsSetter == null) {
            return "";
        }

        return flagsSetter.getExperimentValue(flagName, null);
    }

    /**
     * Only the exact lowercase "true" counts; "TRUE" or "1" give false.
     */
    public boolean isEnabled(String flagName) {
        String flagValue = getValue(flagName);
        if (flagValue != null && flagValue.equals("true")) {
            return true;
        }
        return false;
    }
}
