package io.rollout.remoteconfiguration;

import io.rollout.client.Core;
import io.rollout.client.Freeze;
import com.google.common.base.Optional;
import io.rollout.roxx.EvaluationResult;
import io.rollout.roxx.Parser;

/**
 * The value is the condition's result converted to the variable's type, or the default when there
 * is no condition or the result does not convert.
 */
public class RemoteConfigurationBase<T> {

    public enum Type {
        BOOL, STRING, INT, DOUBLE
    }

    /**
     * Reset on every evaluation, so it describes only the most recent one. Readers such as
     * DynamicRemoteConfigurations depend on nothing else evaluating this instance in between.
     */
    protected boolean isExperimenting = false;
    protected boolean isFrozen = false;

    final protected T defaultValue;
    final protected Type type;
    protected String name;

    private Parser parser;
    /**
     * Absent until setCondition is called, so getValue returns the default.
     */
    private Optional<String> condition = Optional.absent();

    protected RemoteConfigurationBase(T defaultValue, Type type) {
        this.defaultValue = defaultValue;
        this.type = type;
    }

    void setName(String name) {
        this.name = name;
    }

    void setParser(Parser parser) {
        this.parser = parser;
    }

    void setCondition(Optional<String> condition) {
        this.condition = condition;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public T getValue() {
        // Cleared first so that every early return below reports not experimenting.
        isExperimenting = false;
        // Read once, as the setter may replace them from another thread.
        Parser currentParser = parser;
        Optional<String> currentCondition = condition;
        if (currentParser == null || !currentCondition.isPresent()) {
            return defaultValue;
        }

        // Evaluates against the global context from Core; there is no per-call context.
        T value = convert(currentParser.evaluateExpression(currentCondition.get(), Core.getContext()));
        // A result that does not convert gives the default and leaves isExperimenting false.
        if (value == null) {
            return defaultValue;
        }
        isExperimenting = true;
        return value;
    }

    /**
     * Returns null when the result has no value of this variable's type; BOOL accepts only the
     * strings "true" and "false".
     */
    @SuppressWarnings("unchecked")
    private T convert(EvaluationResult result) {
        // A null type throws NullPointerException at the switch.
        switch (type) {
            case STRING:
                // A null string also gives the default.
                return (T) result.stringValue();
            case BOOL:
                String stringValue = result.stringValue();
                if ("true".equals(stringValue)) {
                    return (T) Boolean.TRUE;
                }
                if ("false".equals(stringValue)) {
                    return (T) Boolean.FALSE;
                }
                return null;
            case INT:
                // A null from intValue or doubleValue likewise gives the default.
                return (T) result.intValue();
            case DOUBLE:
                return (T) result.doubleValue();
            // Every declared Type has its own case, so no current constant reaches this.
            default:
                return null;
        }
    }

    protected boolean isExperimenting() {
        return isExperimenting;
    }

    protected void unfreeze(Freeze freeze) {
        isFrozen = false;
    }
}
