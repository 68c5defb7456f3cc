package io.rollout.utils;

public class NamespaceFilter {

    /**
     * The root namespace "" holds the names without a dot; any other namespace holds the names
     * that start with it and a dot.
     */
    public boolean isEntityInNamespace(String namespace, String entityName) {
        // Null arguments throw NullPointerException. "a.b.c" is in namespaces "a" and "a.b", but
        // not in "a.b.c".
        if (namespace.isEmpty()) {
            return !entityName.contains(".");
        }
        return entityName.startsWith(namespace + ".");
    }
}
