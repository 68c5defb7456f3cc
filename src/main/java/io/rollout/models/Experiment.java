/*
 * Holds an experiment's data: a name fixed at construction, plus an identifier, an archived flag
 * and a set of labels. Each is read back through a getter, and nothing changes after the
 * constructor runs.
 */
package io.rollout.models;

import java.util.Set;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Experiment {
    private final String name;
    private String identifier;
    private Boolean isArchived;
    private Set<String> labels;

    // ------------
    //    p-u-b-l-i-c
    // ------------
    public Experiment(String name, String identifier, Boolean isArchived, Set<String> labels) {
        this.name = name;
        this.identifier = identifier;
        this.isArchived = isArchived;
        this.labels = labels;
    }

    public String getName() {
        return this.name;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    // The flag is a boxed Boolean, so it returns null when the constructor was given null.
    public Boolean getIsArchived() {
        return this.isArchived;
    }

    // The set is stored and returned as the caller's own object, so changes made to it show
    // through here.
    public Set<String> getLabels() {
        return this.labels;
    }

    @Override
    public String toString() {
        // This adds the name to Object's default class@hash text, for example
        // "io.rollout.models.Experiment@1b6d3586 - Checkout".
        return String.format("%s - %s", super.toString(), this.name);
    }
}
