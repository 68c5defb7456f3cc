package io.rollout.roxx;

import io.rollout.context.Context;
import io.rollout.logging.Logging;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

/**
 * Evaluates expressions such as {@code and(eq(property("os"), "ios"), true)}. One parser is shared
 * by every flag and remote configuration, so operators may be added and expressions evaluated from
 * any thread.
 */
public class Parser {

    /**
     * Pushed for the literal {@code undefined} and by operators that have no value to give.
     */
    public static final Object UNDEFINED = new Object();

    /**
     * Optional minus, digits, optional fraction. "1.", ".5" and "1e3" do not match and are looked
     * up as operator names, which throws unless such an operator exists.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    public interface Operator {
        void execute(Parser parser, Stack<Object> stack, Context context);
    }

    /**
     * Concurrent so operators can be added while other threads tokenize.
     */
    private ConcurrentHashMap<String, Operator> operators = new ConcurrentHashMap<>();

    public Parser() {
        // Both operands are already evaluated, so nothing short-circuits. Anything but Boolean
        // TRUE, UNDEFINED and numbers included, counts as false.
        addBooleanOperator("and", (a, b) -> Boolean.TRUE.equals(a) && Boolean.TRUE.equals(b));
        addBooleanOperator("or", (a, b) -> Boolean.TRUE.equals(a) || Boolean.TRUE.equals(b));
        // Anything but TRUE, UNDEFINED included, gives true.
        addOperator("not", (parser, stack, context) -> stack.push(!Boolean.TRUE.equals(stack.pop())));
        // Called as ifThen(condition, then, else); the condition is on top. Both branches are
        // evaluated before one is chosen.
        addOperator("ifThen", (parser, stack, context) -> {
            Object condition = stack.pop();
            Object thenValue = stack.pop();
            Object elseValue = stack.pop();
            stack.push(Boolean.TRUE.equals(condition) ? thenValue : elseValue);
        });
        // Compared by identity with the single UNDEFINED object.
        addOperator("isUndefined", (parser, stack, context) -> stack.push(stack.pop() == UNDEFINED));

        // Numbers compare by value, so 1 and 1.0 are equal; other values use equals, so "1" and 1
        // differ.
        addBooleanOperator("eq", (a, b) -> isEqual(a, b));
        addBooleanOperator("ne", (a, b) -> !isEqual(a, b));
        // Comparisons are false unless both operands are numbers.
        addBooleanOperator("lt", (a, b) -> areNumbers(a, b) && toDecimal(a).compareTo(toDecimal(b)) < 0);
        addBooleanOperator("lte", (a, b) -> areNumbers(a, b) && toDecimal(a).compareTo(toDecimal(b)) <= 0);
        addBooleanOperator("gt", (a, b) -> areNumbers(a, b) && toDecimal(a).compareTo(toDecimal(b)) > 0);
        addBooleanOperator("gte", (a, b) -> areNumbers(a, b) && toDecimal(a).compareTo(toDecimal(b)) >= 0);

        // Semver comparisons are false unless both operands are strings.
        addBooleanOperator("semverEq", (a, b) -> areStrings(a, b) && compareVersions((String) a, (String) b) == 0);
        addBooleanOperator("semverNe", (a, b) -> areStrings(a, b) && compareVersions((String) a, (String) b) != 0);
        addBooleanOperator("semverLt", (a, b) -> areStrings(a, b) && compareVersions((String) a, (String) b) < 0);
        addBooleanOperator("semverLte", (a, b) -> areStrings(a, b) && compareVersions((String) a, (String) b) <= 0);
        addBooleanOperator("semverGt", (a, b) -> areStrings(a, b) && compareVersions((String) a, (String) b) > 0);
        addBooleanOperator("semverGte", (a, b) -> areStrings(a, b) && compareVersions((String) a, (String) b) >= 0);
    }

    /**
     * Adding an existing name replaces its operator.
     */
    public void addOperator(String name, Operator operator) {
        operators.put(name, operator);
    }

    /**
     * Never throws: an unknown operator or any exception while evaluating is logged as a warning
     * and gives an UNDEFINED result.
     */
    public EvaluationResult evaluateExpression(String expression, Context context) {
        // A new stack per call keeps concurrent evaluations apart.
        Stack<Object> stack = new Stack<>();
        try {
            // Tokens run from last to first, so an operator's arguments are already on the stack,
            // its first argument on top.
            List<Object> tokens = tokenize(expression);
            for (int i = tokens.size() - 1; i >= 0; i--) {
                Object token = tokens.get(i);
                if (token instanceof Operator) {
                    ((Operator) token).execute(this, stack, context);
                } else {
                    stack.push(token);
                }
            }
        } catch (Exception e) {
            // Reached for an unknown operator, an unterminated string, too few operands
            // (EmptyStackException) or a semver part that is not an integer. A null expression
            // also ends here.
            Logging.getLogger().warn("Failed to evaluate expression " + expression, e);
            return new EvaluationResult(UNDEFINED);
        }
        // An empty expression gives UNDEFINED. Values below the top are ignored: "true false"
        // pushes false, then true, and gives true.
        return new EvaluationResult(stack.isEmpty() ? UNDEFINED : stack.peek());
    }

    /**
     * Returns the literals (String, BigDecimal, Boolean, UNDEFINED) and the Operator of each
     * operator name, in order. The separators ( ) and , only end a word and are not kept.
     */
    private List<Object> tokenize(String expression) {
        List<Object> tokens = new ArrayList<>();
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            // Separators are skipped anywhere and never checked for balance, so "eq 1 1" evaluates
            // like "eq(1, 1)".
            if (Character.isWhitespace(c) || c == '(' || c == ')' || c == ',') {
                i++;
            } else if (c == '"') {
                StringBuilder text = new StringBuilder();
                i++;
                while (true) {
                    if (i >= expression.length()) {
                        throw new IllegalArgumentException("Unterminated string in expression");
                    }
                    char s = expression.charAt(i);
                    if (s == '"') {
                        i++;
                        break;
                    }
                    // Only \" and \\ are escapes; any other backslash is kept as it is.
                    if (s == '\\' && i + 1 < expression.length()
                            && (expression.charAt(i + 1) == '"' || expression.charAt(i + 1) == '\\')) {
                        i++;
                        s = expression.charAt(i);
                    }
                    text.append(s);
                    i++;
                }
                tokens.add(text.toString());
            } else {
                int start = i;
                while (i < expression.length()) {
                    char w = expression.charAt(i);
                    // A quote also ends a word, so eq"x" splits into eq and the string x.
                    if (Character.isWhitespace(w) || w == '(' || w == ')' || w == ',' || w == '"') {
                        break;
                    }
                    i++;
                }
                String word = expression.substring(start, i);
                // Kept as BigDecimal so literals hold their exact decimal value; 0.10 keeps its
                // scale but compares equal to 0.1.
                if (NUMBER.matcher(word).matches()) {
                    tokens.add(new BigDecimal(word));
                } else if (word.equals("true") || word.equals("false")) {
                    tokens.add(Boolean.valueOf(word));
                } else if (word.equals("undefined")) {
                    tokens.add(UNDEFINED);
                } else {
                    // Operators are resolved while tokenizing, so an unknown name fails the whole
                    // expression before any operator runs.
                    Operator operator = operators.get(word);
                    if (operator == null) {
                        throw new IllegalArgumentException("Unknown operator " + word);
                    }
                    tokens.add(operator);
                }
            }
        }
        return tokens;
    }

    /**
     * Registers an operator that pops two operands, the first argument first, and pushes a Boolean.
     */
    private void addBooleanOperator(String name, BiPredicate<Object, Object> test) {
        addOperator(name, (parser, stack, context) -> {
            // The first argument is on top, because tokens run backwards: lt(1, 2) pops 1, then 2,
            // and tests 1 < 2.
            Object first = stack.pop();
            Object second = stack.pop();
            stack.push(test.test(first, second));
        });
    }

    private static boolean isEqual(Object a, Object b) {
        if (areNumbers(a, b)) {
            // compareTo ignores scale; BigDecimal.equals would make 2.0 and 2 differ.
            return toDecimal(a).compareTo(toDecimal(b)) == 0;
        }
        return Objects.equals(a, b);
    }

    private static boolean areNumbers(Object a, Object b) {
        return a instanceof Number && b instanceof Number;
    }

    private static boolean areStrings(Object a, Object b) {
        return a instanceof String && b instanceof String;
    }

    /**
     * Goes through the number's string form, so a Double 0.1 becomes exactly 0.1.
     */
    private static BigDecimal toDecimal(Object number) {
        // A Double NaN or infinity has no decimal form and throws NumberFormatException, which
        // evaluateExpression turns into UNDEFINED.
        return new BigDecimal(number.toString());
    }

    /**
     * Compares dotted versions part by part as integers; a missing part counts as 0, so "1.2"
     * equals "1.2.0". A part that is not an integer throws NumberFormatException.
     */
    private static int compareVersions(String a, String b) {
        // split drops trailing empty parts, so "1.2." compares as "1.2". An empty part, as in
        // "1..2", or a suffix, as in "1.2.3-rc", fails Integer.parseInt.
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");
        // Parts compare as integers, so "1.10" is greater than "1.9".
        for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
            int aPart = i < aParts.length ? Integer.parseInt(aParts[i]) : 0;
            int bPart = i < bParts.length ? Integer.parseInt(bParts[i]) : 0;
            if (aPart != bPart) {
                return Integer.compare(aPart, bPart);
            }
        }
        return 0;
    }
}
