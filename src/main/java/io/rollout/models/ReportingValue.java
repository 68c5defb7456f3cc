/*
 * An immutable pair of a reporting name and its value, both held as strings and exposed through
 * getters.
 */
package io.rollout.models;

/**
 * A named reporting value.
 *
 * For example:
 *      new ReportingValue("Skip Login Screen", "true");
 */
@SuppressWarnings({"unused, WeakerAccess"})
public class ReportingValue {
    private final String name;
    private final String value;

    // ------------
    //    p-u-b-l-i-c
    // ------------

    public ReportingValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // This adds the name and the value to Object's default text, for example
        // "...ReportingValue@1f - Skip Login Screen (true)".
        return String.format("%s - %s (%s)", super.toString(), this.name, this.value);
    }
}
