package org.ralmemex.cloud.strategy.expression;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.expression.spel.support.StandardTypeComparator;

/**
 * Compares two values that both read as numbers by their numeric value, so request values such as
 * '10' and '9' compare as numbers; anything else as Spring does.
 */
public class PlatformTypeComparator extends StandardTypeComparator {

    @Override
    public boolean canCompare(Object left, Object right) {
        return bothNumbers(left, right) || super.canCompare(left, right);
    }

    @Override
    public int compare(Object left, Object right) {
        if (bothNumbers(left, right)) {
            // BigDecimal compares by value regardless of scale. '10' is greater than '9', and
            // '1.0' equals '1'. As strings, '10' sorts before '9'.
            return NumberUtils.createBigDecimal(left.toString()).compareTo(NumberUtils.createBigDecimal(right.toString()));
        }
        return super.compare(left, right);
    }

    private static boolean bothNumbers(Object left, Object right) {
        // A null on either side is left to Spring's comparison.
        return left != null && right != null
                && NumberUtils.isCreatable(left.toString()) && NumberUtils.isCreatable(right.toString());
    }
}
