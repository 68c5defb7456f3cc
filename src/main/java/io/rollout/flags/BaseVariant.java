/*
 * Holds one named variant: a code default, the allowed options and an optional condition evaluated
 * by the Parser. getValue picks the result in a fixed order: an override for the name when
 * overrides are considered, else the condition's result, else the default. The parser, overrides,
 * condition and impression pubsub are set after construction through the protected setters; until
 * then the variant returns its default. value() is synchronized and publishes impressions, while
 * peek() does neither.
 */
package io.rollout.flags;

import io.rollout.client.Core;
import io.rollout.client.Freeze;
import com.google.common.base.Optional;
import io.rollout.context.Context;
import io.rollout.context.MergedContext;
import io.rollout.events.Pubsub;
import io.rollout.models.ReportingValue;
import io.rollout.roxx.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseVariant {

    final protected static String impressionEvent = "flagImpression";

    /**
     * Set by each evaluation: true when the result came from an override or a condition, false
     * when it fell back to the default. DynamicFlags reads it right after calling value.
     */
    protected boolean isExperimenting = false;
    protected String freezeValue;
    protected boolean isFrozen = false;

    /**
     * Will be defined in code as a string value.
     */
    final protected String defaultValue;
    protected String name;
    final protected String[] options;

    /**
     * The parser evaluates variants that contain conditions.
     */
    private Parser parser;
    private FlagOverrides overrides;
    private Optional<String> condition = Optional.absent();
    private Pubsub<Impression> impressionPubsub;

    protected void setCondition(Optional<String> condition) {
        this.condition = condition;
    }

    protected void setParser(Parser parser) {
        this.parser = parser;
    }

    protected void setOverrides(FlagOverrides overrides) {
        this.overrides = overrides;
    }

    protected void setPubsub(Pubsub<Impression> pubsub) {
        this.impressionPubsub = pubsub;
    }

    protected BaseVariant(String defaultValue) {
        this(defaultValue, new String[0]);
    }

    protected BaseVariant(String defaultValue, String[] options) {
        this.defaultValue = defaultValue;
        List<String> allOptions = new ArrayList<>();
        allOptions.addAll(Arrays.asList(options));
        // The default is appended when missing. For example, options {"a","b"} with default "c"
        // become {"a","b","c"}, while with default "a" they stay {"a","b"}.
        if (!allOptions.contains(defaultValue))
            allOptions.add(defaultValue);
        this.options = new String[allOptions.size()];
        allOptions.toArray(this.options);
    }

    public String peek() {
        // A null context means only the global context is used, and no impression is published.
        return peek(null, true, false);
    }

    protected String peek(Context context, boolean shouldConsiderOverride, boolean shouldInvokeFlagImpression) {
        return getValue(context, shouldConsiderOverride, shouldInvokeFlagImpression);
    }


    protected synchronized String value(Context context, boolean shouldConsiderOverride, boolean shouldInvokeFlagImpression) {
        return getValue(context, shouldConsiderOverride, shouldInvokeFlagImpression);
    }

    protected String getValue(Context context, boolean shouldConsiderOverride, boolean shouldInvokeFlagImpression) {
        // Reset first so the previous evaluation's result does not leak into this one.
        isExperimenting = false;
        // Combines the global context from Core with the call's context, which may be null.
        MergedContext mergedContext = new MergedContext(Core.getContext(), context);

        if (hasOverrides() && shouldConsiderOverride) {
            isExperimenting = true;
            // An override returns early, so no impression is published for it.
            return overridesValue();
        }

        String currentValue = getOriginalValue(mergedContext);
        if (shouldInvokeFlagImpression) {
            if (impressionPubsub != null) {
                impressionPubsub.publish(impressionEvent, new Impression(new ReportingValue(getName(), currentValue),
                        null, mergedContext));
            }
        }

        return currentValue;
    }

    protected String getOriginalValue(MergedContext context) {
        // Without a parser or a condition, the variant is just its default.
        if (parser == null || !condition.isPresent()) {
            return defaultValue;
        } else {
            String conditionEvaluationResult = parser.evaluateExpression(condition.get(), context).stringValue();
            // A condition that yields no string falls back to the default and leaves
            // isExperimenting false.
            if (conditionEvaluationResult != null) {
                isExperimenting = true;
                return conditionEvaluationResult;
            } else {
                return defaultValue;
            }
        }
    }

    protected String overridesValue() {
        // Called only after hasOverrides has found an entry for this name.
        return overrides.getOverride(name);
    }

    protected boolean hasOverrides() {
        if (overrides != null && overrides.hasOverride(name)) {
            return true;
        }
        return false;
    }



    protected void setFreeze(Freeze freeze) {
    }

    protected void unfreeze(Freeze freeze) {
        isFrozen = false;
    }

    protected boolean isExperimenting() {
        return isExperimenting;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected String getDefaultValue() {
        return defaultValue;
    }

    protected String value(Context context) {
        return value(context, true, true);
    }

    public String value() {
        return value(null, true, true);
    }

    public String getName() {
        return name;
    }

    public String[] getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return String.format("%s - %s ", super.toString(), name);
    }
}
