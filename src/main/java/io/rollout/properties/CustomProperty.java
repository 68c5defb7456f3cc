package io.rollout.properties;

import io.rollout.context.Context;

public class CustomProperty<T> {

    /**
     * The state sent to the server names each type with name().
     */
    public enum Type {
        STRING, SEMVER, BOOL, INT, DOUBLE
    }

    private String name;
    private Type type;
    private CustomPropertyGeneratorWithContext<T> generator;

    public CustomProperty(String name, Type type, T value) {
        // A fixed value is wrapped as a generator that ignores the context and returns the same
        // object each time.
        this(name, type, (CustomPropertyGeneratorWithContext<T>) context -> value);
    }

    public CustomProperty(String name, Type type, CustomPropertyGenerator<T> generator) {
        // The context is dropped; the generator is still called on every getValue.
        this(name, type, (CustomPropertyGeneratorWithContext<T>) context -> generator.generateProperty());
    }

    public CustomProperty(String name, Type type, CustomPropertyGeneratorWithContext<T> generator) {
        this.name = name;
        this.type = type;
        this.generator = generator;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * Calls the generator each time, so a computed property reflects the moment of evaluation.
     */
    public T getValue(Context context) {
        return generator.generateProperty(context);
    }
}
