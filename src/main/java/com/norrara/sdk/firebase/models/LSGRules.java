package com.norrara.sdk.firebase.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The lsg_rules node: rule key -> rule.
 */
public class LSGRules {

    private final HashMap<String, Object> rules;
    private final Random random = new Random();

    private LSGRules(HashMap<String, Object> rules) {
        this.rules = rules;
    }

    /**
     * Null unless the node holds an object.
     */
    public static LSGRules fromFireBase(Object fb) {
        return fb instanceof HashMap ? new LSGRules((HashMap<String, Object>) fb) : null;
    }

    /**
     * One rule, each with the same chance.
     */
    public Map.Entry<String, Object> pickRandomRule() {
        // Copied into a list because a map's entries cannot be indexed.
        List<Map.Entry<String, Object>> entries = new ArrayList<>(rules.entrySet());
        // Needs at least one rule: nextInt(0) throws IllegalArgumentException.
        return entries.get(random.nextInt(entries.size()));
    }
}
