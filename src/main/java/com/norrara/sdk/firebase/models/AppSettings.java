/*
 * Holds app identifiers, tracking ids and ad display settings, filled by Gson through the
 * serialized names or merged from a database map by setAppSettingsFromFireBase. Every setter
 * ignores null, and the string setters also ignore empty strings, so repeated merges only
 * overwrite keys that carry a value. The stored ad unit keeps an {affiliateId} placeholder that
 * getAdUnit fills with aid when read. An instance is cacheable once it has a uuid.
 */
package com.norrara.sdk.firebase.models;

import com.norrara.sdk.config.Cachable;
import com.norrara.sdk.utils.AppTag;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class AppSettings implements Cachable {

    private static final String TAG = AppTag.getAppTag();

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("adunit")
    private String adUnit;

    @SerializedName("min_s_between")
    private Integer min_s_between;

    @SerializedName("show_initial")
    private Boolean show_initial;

    @SerializedName("aid")
    private String aid;

    @SerializedName("tracking_id")
    private String tracking_id;

    @SerializedName("test_tracking_id")
    private String test_tracking_id;

    public AppSettings() {
    }

    /**
     * A null source gives an object with every field null, which is not cacheable.
     */
    public AppSettings(AppSettings appSettings) {
        if (appSettings != null) {
            this.uuid = appSettings.getUuid();
            // The field, not getAdUnit, so the copy keeps the {affiliateId} placeholder.
            this.adUnit = appSettings.adUnit;
            this.min_s_between = appSettings.getMin_s_between();
            this.show_initial = appSettings.getShow_initial();
            this.aid = appSettings.getAid();
            this.tracking_id = appSettings.getTracking_id();
            this.test_tracking_id = appSettings.getTest_tracking_id();
        }
    }

    /**
     * Top-level fields are merged first; the nested ad_settings map is optional, and so is each of
     * its keys.
     */
    public static void setAppSettingsFromFireBase(AppSettings appSettings, HashMap fb) {
        // Any of these keys may be absent or empty; the setters then keep the current value.
        appSettings
                .setAid((String) fb.get("aid"))
                .setTracking_id((String) fb.get("tracking_id"))
                .setTest_tracking_id((String) fb.get("test_tracking_id"))
                .setUuid((String) fb.get("uuid"));

        // Only show_initial, min_s_between and adunit are read from ad_settings. A missing
        // min_s_between becomes null, which setMin_s_between ignores, and a stored whole number
        // such as 30 arrives as a Long and is narrowed to the int 30.
        HashMap adSettingsMap = (HashMap) fb.get("ad_settings");
        if (adSettingsMap != null)
            appSettings
                    .setShow_initial((Boolean) adSettingsMap.get("show_initial"))
                    .setMin_s_between(adSettingsMap.get("min_s_between") == null
                            ? null : ((Long) adSettingsMap.get("min_s_between")).intValue())
                    .setAdUnit((String) adSettingsMap.get("adunit"));
    }

    public String getUuid() {
        return uuid;
    }

    public AppSettings setUuid(String uuid) {
        if (uuid != null && !"".equals(uuid))
            this.uuid = uuid;
        return this;
    }

    /**
     * Substitutes aid into every occurrence of the placeholder on each call, so an adunit of
     * "unit/{affiliateId}" with aid "a7" reads as "unit/a7". Both adUnit and aid must be set
     * before calling.
     */
    public String getAdUnit() {
        return adUnit.replace("{affiliateId}", this.getAid());
    }

    public AppSettings setAdUnit(String adUnit) {
        if (adUnit != null && !"".equals(adUnit))
            this.adUnit = adUnit;
        return this;
    }

    public Integer getMin_s_between() {
        return min_s_between;
    }

    public AppSettings setMin_s_between(Integer min_s_between) {
        if (min_s_between != null)
            this.min_s_between = min_s_between;
        return this;
    }

    public Boolean getShow_initial() {
        return show_initial;
    }

    public AppSettings setShow_initial(Boolean show_initial) {
        if (show_initial != null)
            this.show_initial = show_initial;
        return this;
    }

    public String getAid() {
        return aid;
    }

    public AppSettings setAid(String aid) {
        if (aid != null && !"".equals(aid))
            this.aid = aid;
        return this;
    }

    public String getTracking_id() {
        return tracking_id;
    }

    public AppSettings setTracking_id(String tracking_id) {
        if (tracking_id != null && !"".equals(tracking_id))
            this.tracking_id = tracking_id;
        return this;
    }

    public String getTest_tracking_id() {
        return test_tracking_id;
    }

    public AppSettings setTest_tracking_id(String test_tracking_id) {
        if (test_tracking_id != null && !"".equals(test_tracking_id))
            this.test_tracking_id = test_tracking_id;
        return this;
    }

    @Override
    public boolean shouldBeCached() {
        // Only uuid decides whether the settings are cached; the other fields may still be null.
        return this.uuid != null;
    }
}
