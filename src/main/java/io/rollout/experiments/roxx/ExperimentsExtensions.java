/*
 * Registers experiment operators on the Parser so conditions can use them. Each operator pops its
 * arguments from the evaluation stack, the first pop being the top, and pushes one result. The
 * percentage operators turn a seed string into a number from 0 to below 1 through its hash.
 * flagValue, isInTargetGroup and isTargetGroupPaired consult the flag repository and setter, the
 * target group repository and the link archiver. extend() must run before any condition using
 * these names is evaluated.
 */
package io.rollout.experiments.roxx;

import io.rollout.context.Context;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.hashing.MD5;
import io.rollout.roxx.Parser;

import java.math.BigDecimal;
import java.util.Stack;

public class ExperimentsExtensions {
    private Parser parser;
    private TargetGroupsRepository targetGroupsRepository;
    private TargetGroupLinkArchiver targetGroupLinkArchiver;
    private FeatureFlagsRepository flagsRepository;
    private FeatureFlagsSetter flagsSetter;

    public ExperimentsExtensions(Parser parser, TargetGroupsRepository targetGroupsRepository,
                                 TargetGroupLinkArchiver targetGroupLinkArchiver,
                                 FeatureFlagsRepository flagsRepository, FeatureFlagsSetter flagsSetter) {
        this.parser = parser;
        this.targetGroupsRepository = targetGroupsRepository;
        this.targetGroupLinkArchiver = targetGroupLinkArchiver;
        this.flagsRepository = flagsRepository;
        this.flagsSetter = flagsSetter;
    }

    public void extend() {
        parser.addOperator("mergeSeed", (evalParser, stack, context) -> {
            // The top of the stack becomes the left part, so pushing "b" then "a" yields "a.b".
            String left = (String) stack.pop();
            String right = (String) stack.pop();
            stack.push(String.format("%s.%s", left, right));
        });

        parser.addOperator("isInPercentage", (evalParser, stack, context) -> {
            double p = ((BigDecimal) stack.pop()).doubleValue(); // percentage
            String seed = (String) stack.pop();
            // Masking with 0xffffffffL reads the signed int hash as unsigned, 0 to 4294967295, and
            // dividing by 2^32 - 1 scales it to 0..1. Example: a hash of -1 masks to 4294967295,
            // gives 1.0, and is folded to 0 below.
            double seedResult = MD5.hashAsInt(seed) & 0xffffffffL;
            double res = seedResult / (Math.pow(2.0, 32.0) - 1);
            if (res == 1.0)
                res = 0;
            // The upper bound is inclusive: with p = 0.5, a res of exactly 0.5 is in.
            stack.push(res <= p);
        });

        parser.addOperator("isInPercentageRange", (evalParser, stack, context) -> {
            // pStart is on top of the stack, pEnd below it, and the seed below both.
            double pStart = ((BigDecimal) stack.pop()).doubleValue(); // percentage
            double pEnd = ((BigDecimal) stack.pop()).doubleValue(); // percentage
            String seed = (String) stack.pop();
            double seedResult = MD5.hashAsInt(seed) & 0xffffffffL;
            double res = seedResult / (Math.pow(2.0, 32.0) - 1);
            if (res == 1.0)
                res = 0;
            // The range is half-open, [pStart, pEnd), so adjacent ranges such as 0 to 0.3 and 0.3
            // to 1 never both match one seed.
            stack.push(res >= pStart && res < pEnd);

        });

        parser.addOperator("flagValue", (evalParser, stack, context) -> {
            String flagName = (String) stack.pop();
            // The value is taken in this order: the registered flag's value (with overrides and an
            // impression), then the experiment condition for an unregistered flag, then the string
            // "false".
            String value = "false";
            String flagValue = flagsRepository.getValueForFeatureFlagByName(flagName, context);
            if(flagValue != null)
                value = flagValue;
            else {
                String experimentValue = flagsSetter.getExperimentValue(flagName, context);
                if (experimentValue != null)
                    value = experimentValue;
            }
            stack.push(value);
        });

        parser.addOperator("isInTargetGroup", (evalParser, stack, context) -> {
            String targetGroupId = (String) stack.pop();
            TargetGroupModel targetGroup = targetGroupsRepository.getTargetGroupById(targetGroupId);
            // An unknown group id evaluates to false instead of failing.
            if(targetGroup == null){
                stack.push(false);
            }
            else {
                // The group's own condition is evaluated with the same parser and context, so it
                // may itself use these operators.
                stack.push(evalParser.evaluateExpression(targetGroup.getCondition(), context).boolValue().booleanValue());
            }
        });

        parser.addOperator("isTargetGroupPaired", (evalParser, stack, context) -> {
            String targetGroupId = (String) stack.pop();
            stack.push(targetGroupLinkArchiver.isTargetGroupLinkPairedWith(targetGroupId));
        });
    }
}
