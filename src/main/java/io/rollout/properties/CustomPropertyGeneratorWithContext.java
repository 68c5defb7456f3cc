/*
 * Computes a property value from the context of the current evaluation.
 */
package io.rollout.properties;

import io.rollout.context.Context;

public interface CustomPropertyGeneratorWithContext<T> {
    T generateProperty(Context context);
}
