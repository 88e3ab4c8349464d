package com.norrara.sdk.firebase.models;

import com.norrara.sdk.config.Cachable;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * The lsg_settings node: the country API's URL and the share (0-100) of ad requests that take a
 * random rule.
 */
public class LSGSettings implements Cachable {

    @SerializedName("endpoint")
    private String endpoint;
    @SerializedName("random_all_rules")
    private int random_all_rules;

    /**
     * Null unless the node holds an object.
     */
    public static LSGSettings fromFireBase(Object fb) {
        if (!(fb instanceof HashMap)) {
            return null;
        }
        HashMap map = (HashMap) fb;
        LSGSettings lsgSettings = new LSGSettings();
        lsgSettings.endpoint = (String) map.get("endpoint");
        if (map.get("random_all_rules") != null) {
            // Firebase gives numbers as Long or Double, hence Number; 12.7 becomes 12. An absent
            // share stays 0.
            lsgSettings.random_all_rules = ((Number) map.get("random_all_rules")).intValue();
        }
        return lsgSettings;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public int getRandom_all_rules() {
        return random_all_rules;
    }

    /**
     * Only settings that name the country API are worth caching.
     */
    @Override
    public boolean shouldBeCached() {
        return this.endpoint != null;
    }
}
