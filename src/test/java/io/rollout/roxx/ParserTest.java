package io.rollout.roxx;

import io.rollout.events.Pubsub;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.experiments.roxx.ExperimentsExtensions;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;
import io.rollout.flags.FlagOverrides;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.io.GhostObjectsArchive;
import io.rollout.io.ObjectsArchive;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ParserTest {

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private final Parser parser = new Parser();

    private EvaluationResult eval(String expression) {
        return parser.evaluateExpression(expression, null);
    }

    private boolean isTrue(String expression) {
        return eval(expression).boolValue();
    }

    @Test
    public void tokensAreParsedAsTheirLiteralTypes() {
        assertEquals("a\"b\\c\\d", eval("\"a\\\"b\\\\c\\d\"").stringValue());
        assertEquals("a, (b)", eval("\"a, (b)\"").stringValue());
        assertTrue(isTrue("lt(-1.5, -1)"));
        assertEquals(Double.valueOf(-2.25), eval("-2.25").doubleValue());
        assertTrue(isTrue("eq(true, not(false))"));
        assertTrue(isTrue("isUndefined(undefined)"));
        assertFalse(isTrue("isUndefined(\"undefined\")"));
        assertFalse(isTrue("eq(\"1\", 1)"));
    }

    @Test
    public void operatorPopsItsFirstArgumentFirst() {
        parser.addOperator("concat", (p, stack, context) -> {
            Object first = stack.pop();
            Object second = stack.pop();
            stack.push("" + first + second);
        });
        assertEquals("ab", eval("concat(\"a\", \"b\")").stringValue());
        assertEquals("abc", eval("concat(concat(\"a\", \"b\"), \"c\")").stringValue());
        assertEquals("then", eval("ifThen(true, \"then\", \"else\")").stringValue());
        assertEquals("else", eval("ifThen(false, \"then\", \"else\")").stringValue());
    }

    @Test
    public void logicalOperatorsTreatNonBooleansAsFalse() {
        assertTrue(isTrue("and(true, true)"));
        assertFalse(isTrue("and(true, \"true\")"));
        assertTrue(isTrue("or(1, true)"));
        assertFalse(isTrue("or(\"true\", undefined)"));
        assertTrue(isTrue("not(\"true\")"));
        assertFalse(isTrue("not(true)"));
        assertEquals("else", eval("ifThen(\"true\", \"then\", \"else\")").stringValue());
    }

    @Test
    public void equalityComparesNumbersByValueAndOthersByEquals() {
        assertTrue(isTrue("eq(1, 1.0)"));
        assertFalse(isTrue("ne(1, 1.00)"));
        assertTrue(isTrue("eq(\"a\", \"a\")"));
        assertTrue(isTrue("ne(\"a\", \"A\")"));
        assertTrue(isTrue("eq(undefined, undefined)"));
    }

    @Test
    public void orderingComparesNumbersOnly() {
        assertTrue(isTrue("lt(2, 10)"));
        assertFalse(isTrue("lt(2, 2)"));
        assertTrue(isTrue("lte(2, 2.0)"));
        assertTrue(isTrue("gt(10, 9.99)"));
        assertFalse(isTrue("gte(1, 2)"));
        assertFalse(isTrue("lt(\"1\", 2)"));
        assertFalse(isTrue("gt(2, \"1\")"));
        assertFalse(isTrue("gte(undefined, undefined)"));
    }

    @Test
    public void semverComparesPartsAsIntegersWithMissingPartsZero() {
        assertTrue(isTrue("semverEq(\"1.2\", \"1.2.0\")"));
        assertFalse(isTrue("semverNe(\"1.2.0\", \"1.2\")"));
        assertTrue(isTrue("semverLt(\"1.9\", \"1.10\")"));
        assertTrue(isTrue("semverGt(\"2\", \"1.99.99\")"));
        assertTrue(isTrue("semverLte(\"1.2\", \"1.2.0\")"));
        assertTrue(isTrue("semverGte(\"1.2.1\", \"1.2\")"));
        assertFalse(isTrue("semverEq(1.2, \"1.2\")"));
        assertFalse(isTrue("semverNe(\"1.2\", 1)"));
    }

    @Test
    public void faultsGiveAnUndefinedResultInsteadOfThrowing() {
        String[] faulty = {"noSuchOperator(1)", "and(true)", "not()", "\"unterminated", ""};
        for (String expression : faulty) {
            EvaluationResult result = eval(expression);
            assertNull(expression, result.stringValue());
            assertFalse(expression, result.boolValue());
            assertNull(expression, result.intValue());
        }
    }

    @Test
    public void evaluationResultConvertsByValueType() {
        assertEquals("2.5", eval("2.50").stringValue());
        assertEquals("10", new EvaluationResult(new BigDecimal("1E+1")).stringValue());
        assertEquals(Integer.valueOf(2), eval("2.9").intValue());
        assertEquals("false", eval("false").stringValue());
        assertFalse(eval("\"true\"").boolValue());
        assertNull(eval("\"2\"").intValue());
        assertNull(eval("\"2\"").doubleValue());
        assertNull(eval("true").doubleValue());
    }

    @Test
    public void experimentsExtensionsOperatorsWorkThroughTheParser() throws Exception {
        TargetGroupsRepository targetGroups = new TargetGroupsRepository();
        targetGroups.addTargetGroup(new TargetGroupModel("eq(1, 1)", "tg1"));
        TargetGroupLinkArchiver links = new TargetGroupLinkArchiver(
                new ObjectsArchive("links", tempFolder.getRoot().getPath()));
        Pubsub<io.rollout.flags.BaseVariant> flagsPubsub = new Pubsub<>();
        FeatureFlagsRepository flags = new FeatureFlagsRepository(flagsPubsub);
        FeatureFlagsSetter setter = new FeatureFlagsSetter(flags,
                new FlagOverrides(new GhostObjectsArchive(), flags), parser, flagsPubsub, null);
        new ExperimentsExtensions(parser, targetGroups, links, flags, setter).extend();

        assertEquals("a.b", eval("mergeSeed(\"a\", \"b\")").stringValue());
        assertTrue(isTrue("isInPercentageRange(0, 1, mergeSeed(\"exp\", \"user\"))"));
        assertFalse(isTrue("isInPercentageRange(0, 0, mergeSeed(\"exp\", \"user\"))"));
        assertTrue(isTrue("isInTargetGroup(\"tg1\")"));
        assertFalse(isTrue("isInTargetGroup(\"unknown\")"));
    }
}
