package io.rollout.roxx;

import java.math.BigDecimal;

/**
 * Wraps the value left on top of the parser stack; each getter converts it or gives a default.
 */
public class EvaluationResult {
    private Object value;

    public EvaluationResult(Object value) {
        this.value = value;
    }

    /**
     * Anything other than a Boolean, UNDEFINED included, gives FALSE.
     */
    public Boolean boolValue() {
        return value instanceof Boolean ? (Boolean) value : Boolean.FALSE;
    }

    /**
     * A number gives its plain decimal form without trailing zeros, so 2.50 gives "2.5" and 1E+1
     * gives "10". Null for UNDEFINED and any other value.
     */
    public String stringValue() {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return null;
    }

    /**
     * A fractional number is truncated. Null when the value is not a number.
     */
    public Integer intValue() {
        // A BigDecimal too large for an int keeps only its low 32 bits: 3000000000 gives
        // -1294967296.
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    /**
     * Null when not a number; a BigDecimal beyond double range gives infinity.
     */
    public Double doubleValue() {
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }
}
