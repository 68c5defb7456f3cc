/*
 * A boolean flag: a variant whose options are "false" and "true", defaulting to "false" unless the
 * constructor says otherwise. isEnabled reads the value with overrides and an impression, then
 * compares it to "true".
 */
package io.rollout.flags;

import io.rollout.context.Context;

public class BaseFlag extends BaseVariant {

    static protected final String flagValueTrue = "true";
    static protected final String flagValueFalse = "false";

    protected BaseFlag() {
        super(flagValueFalse, new String[] { flagValueFalse, flagValueTrue });
    }

    protected BaseFlag(boolean defaultValue) {
        super(defaultValue? flagValueTrue : flagValueFalse, new String[] { flagValueFalse, flagValueTrue });
    }

    @Override
    protected String value(Context context) {
        return super.value(context, true, true);
    }

    public boolean isEnabled() {
        return isEnabledFromString(value());
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public String toString() {
        // Uses peek, so printing a flag publishes no impression.
        return String.format("%s - %s (%s)", super.toString(), name, isEnabledFromString(this.peek()) ? "enabled" : "disabled");
    }


    protected boolean isEnabledFromString(String value) {
        // The match is exact and case-sensitive, so "TRUE" or "1" counts as disabled.
        return value.equals(flagValueTrue);
    }
}
