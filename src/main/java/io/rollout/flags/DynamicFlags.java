/*
 * Evaluates a flag or variant with a custom context and returns its value only when that value
 * came from an override or a condition; otherwise the caller's default wins. Example: an
 * unconfigured flag returns conditionDefaultValue even when its own default is "true".
 */
package io.rollout.flags;

import io.rollout.context.Context;

public class DynamicFlags {

    public DynamicFlags() {
    }

    public String dynamicVariant(BaseVariant variant, String conditionDefaultValue, Context customContext) {
        String variantValue = variant.value(customContext);
        if (variant.isExperimenting())
            return variantValue;
        else
            return conditionDefaultValue;
    }

    public boolean dynamicIsEnabled(BaseFlag flag, boolean conditionDefaultValue, Context customContext) {
        String flagValue = flag.value(customContext);
        if (flag.isExperimenting())
            return flag.isEnabledFromString(flagValue);
        else
            return conditionDefaultValue;
    }
}
