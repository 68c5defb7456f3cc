/*
 * Supplies a property value on demand, ignoring the evaluation context.
 */
package io.rollout.properties;

public interface CustomPropertyGenerator<T> {
    T generateProperty();
}
