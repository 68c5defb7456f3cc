package io.rollout.utils;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NamespaceFilterTest {

    @Test
    public void namespaceHoldsOnlyNamesUnderItsPrefixAndDot() {
        NamespaceFilter filter = new NamespaceFilter();
        assertTrue(filter.isEntityInNamespace("", "flag"));
        assertFalse(filter.isEntityInNamespace("", "ns.flag"));
        assertTrue(filter.isEntityInNamespace("ns", "ns.x"));
        assertTrue(filter.isEntityInNamespace("ns", "ns.sub.x"));
        assertFalse(filter.isEntityInNamespace("ns", "nsx.y"));
        assertFalse(filter.isEntityInNamespace("ns", "ns"));
        assertFalse(filter.isEntityInNamespace("ns", "other.ns.x"));
    }
}
