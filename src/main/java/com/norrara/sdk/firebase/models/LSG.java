package com.norrara.sdk.firebase.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The lsg_v1/<country>/<device category> node: rule key -> weight.
 */
public class LSG {

    private final HashMap<String, Object> weights;
    private final Random random = new Random();

    private LSG(HashMap<String, Object> weights) {
        this.weights = weights;
    }

    /**
     * Null unless the node holds an object.
     */
    public static LSG fromFireBase(Object fb) {
        return fb instanceof HashMap ? new LSG((HashMap<String, Object>) fb) : null;
    }

    /**
     * Draws a rule key with a chance in proportion to its weight; null when no rule has a weight
     * above 0.
     */
    public String pickRule() {
        double total = 0;
        // Non-numbers and negative weights count as 0, e.g. {r1: 0, r2: 5} totals 5.
        for (Object weight : weights.values()) {
            total += weightOf(weight);
        }
        if (total <= 0) {
            return null;
        }
        // A draw in [0, total); each positive weight takes its own slice of that range, in map
        // iteration order.
        double draw = random.nextDouble() * total;
        String picked = null;
        for (Map.Entry<String, Object> entry : weights.entrySet()) {
            double weight = weightOf(entry.getValue());
            if (weight > 0) {
                // Keeps the last positive rule, so rounding that never drives draw below 0 still
                // returns a rule. E.g. with {r1: 1, r2: 3}, a draw of 2.5 passes r1 (1.5 left) and
                // stops at r2.
                picked = entry.getKey();
                draw -= weight;
                if (draw < 0) {
                    break;
                }
            }
        }
        return picked;
    }

    private static double weightOf(Object weight) {
        return weight instanceof Number ? Math.max(0, ((Number) weight).doubleValue()) : 0;
    }
}
