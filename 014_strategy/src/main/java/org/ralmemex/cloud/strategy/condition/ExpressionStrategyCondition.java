/*
 * Decides whether a strategy expression is triggered for the current request. It pulls the
 * variable names out of the expression and fills each one from the request context. It then passes
 * the expression, those values and the comparator to ExpressionResolver.eval, whose boolean is the
 * result.
 */
package org.ralmemex.cloud.strategy.condition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.ralmemex.cloud.strategy.expression.ExpressionResolver;
import org.springframework.expression.TypeComparator;

/**
 * 表达式策略条件
 */
public class ExpressionStrategyCondition implements StrategyCondition {

    private BaseRequestStrategyContext baseRequestStrategyContext;

    private TypeComparator typeComparator;

    public ExpressionStrategyCondition(BaseRequestStrategyContext baseRequestStrategyContext, TypeComparator typeComparator) {
        this.baseRequestStrategyContext = baseRequestStrategyContext;
        this.typeComparator = typeComparator;
    }

    @Override
    public boolean isTriggered(String expression) {
        // A blank expression gives a null map rather than an empty one, and eval is still called
        // with that null map.
        Map<String, String> map = createMap(expression);

        return ExpressionResolver.eval(expression, "H", map, typeComparator);
    }

    private Map<String, String> createMap(String expression) {
        if (StringUtils.isBlank(expression)) {
            return null;
        }

        Map<String, String> map = new HashMap<>(0);

        List<String> list = ExpressionResolver.extractList(expression);

        // Each name is looked up as a parameter, then as a cookie, then as a header, and the first
        // non-blank value wins. For example, a blank parameter and a cookie "x" store "x". A name
        // found nowhere is left out of the map.
        list.forEach(name -> {
            String value = null;
            if (StringUtils.isBlank(value)) {
                value = baseRequestStrategyContext.getParameter(name);
            }
            if (StringUtils.isBlank(value)) {
                value = baseRequestStrategyContext.getCookie(name);
            }
            if (StringUtils.isBlank(value)) {
                value = baseRequestStrategyContext.getHeader(name);
            }
            if (StringUtils.isNotBlank(value)) {
                map.put(name, value);
            }
        });

        return map;
    }
}
