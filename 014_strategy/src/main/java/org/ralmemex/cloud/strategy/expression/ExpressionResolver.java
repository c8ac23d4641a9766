package org.ralmemex.cloud.strategy.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.strategy.constants.StrategyConstants;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.TypeComparator;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Spring expressions over request values, written as #H['name'].
 */
public final class ExpressionResolver {

    private static final ExpressionParser PARSER = new SpelExpressionParser();

    private static final Pattern PATTERN = Pattern.compile(StrategyConstants.EXPRESSION_REGEX);

    private ExpressionResolver() {
    }

    /**
     * The names the expression reads, in order of appearance.
     */
    public static List<String> extractList(String expression) {
        List<String> names = new ArrayList<>();
        // The expression must not be null. Unlike eval, this method has no blank check.
        Matcher matcher = PATTERN.matcher(expression);
        while (matcher.find()) {
            // A match that lacks the sub-prefix or sub-suffix adds null to the list.
            names.add(StringUtils.substringBetween(matcher.group(),
                    StrategyConstants.EXPRESSION_SUB_PREFIX, StrategyConstants.EXPRESSION_SUB_SUFFIX));
        }
        return names;
    }

    /**
     * Evaluates the expression with the map as the variable of the given name; a name missing from
     * the map reads as null. A blank expression or a result that is not true gives false.
     */
    public static boolean eval(String expression, String key, Map<String, String> map, TypeComparator typeComparator) {
        if (StringUtils.isBlank(expression)) {
            return false;
        }
        // A new context per call, so variables and the comparator never carry over between
        // evaluations.
        StandardEvaluationContext context = new StandardEvaluationContext();
        context.setTypeComparator(typeComparator);
        context.setVariable(key, map);
        // Boolean.TRUE.equals turns a null result into false. A result that cannot be converted to
        // Boolean throws instead.
        return Boolean.TRUE.equals(PARSER.parseExpression(expression).getValue(context, Boolean.class));
    }
}
