/*
 * Holds the UTM campaign values for the install and persists them in a CacheUtil entry keyed by
 * the class name. getInstance returns a process-wide instance. It prefers the cached copy and
 * otherwise creates and saves one whose fields are all undefined. The first campaign stored is
 * kept: saveToCache skips writing when an entry already exists, so later campaigns live only in
 * memory. trackInstall sets install_tracked and always rewrites the entry, so the flag survives
 * restarts.
 */
package com.norrara.sdk.affiliate;

import android.content.Context;

import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.AppTag;
import com.norrara.sdk.utils.CacheUtil;
import com.google.gson.annotations.SerializedName;

public class Campaign {
  private static final String TAG = AppTag.getAppTag();
  private static Campaign instance;
  @SerializedName("utm_id")
  private String utm_id = "undefined";
  @SerializedName("utm_content")
  private String utm_content = "undefined";
  @SerializedName("utm_source")
  private String utm_source = "undefined";
  @SerializedName("utm_term")
  private String utm_term = "undefined";
  @SerializedName("utm_campaign")
  private String utm_campaign = "undefined";
  @SerializedName("utm_medium")
  private String utm_medium = "undefined";
  @SerializedName("install_tracked")
  private boolean install_tracked = false;

  private Campaign(Context context) {
    saveToCache(context);
  }

  /**
   * This constructor doesn't set the static instance; getInstance only sees these values if
   * saveToCache managed to store them.
   */
  public Campaign(Context context, String utm_id, String utm_content, String utm_source, String utm_term, String utm_campaign, String utm_medium) {
    // Null or empty arguments become undefined: a null utm_id gives undefined, while abc stays
    // abc.
    this.utm_id = (utm_id == null || utm_id.equals("") ? "undefined" : utm_id);
    this.utm_campaign = (utm_campaign == null || utm_campaign.equals("") ? "undefined" : utm_campaign);
    this.utm_source = (utm_source == null || utm_source.equals("") ? "undefined" : utm_source);
    this.utm_term = (utm_term == null || utm_term.equals("") ? "undefined" : utm_term);
    this.utm_content = (utm_content == null || utm_content.equals("") ? "undefined" : utm_content);
    this.utm_medium = (utm_medium == null || utm_medium.equals("") ? "undefined" : utm_medium);
    saveToCache(context);
  }

  public static Campaign getInstance(Context context) {
    if (instance == null) {
      Campaign cachedCampaign = getFromCache(context);
      if (cachedCampaign == null) {
        instance = new Campaign(context);
      } else {
        instance = cachedCampaign;
      }
    }
    return instance;
  }

  private static Campaign getFromCache(Context context) {
    CacheUtil cacheUtil = new CacheUtil(context);
    // A null result is what getInstance and saveToCache treat as no stored campaign.
    return cacheUtil.get(Campaign.class.getName(), Campaign.class);
  }

  public String getUtm_id() {
    return utm_id;
  }

  public String getUtm_content() {
    return utm_content;
  }

  public String getUtm_source() {
    return utm_source;
  }

  public String getUtm_term() {
    return utm_term;
  }

  public String getUtm_campaign() {
    return utm_campaign;
  }

  public String getUtm_medium() {
    return utm_medium;
  }

  public void trackInstall(Context context) {
    install_tracked = true;
    // the campaign is usually cached already, so overwrite it to persist the flag
    CacheUtil cacheUtil = new CacheUtil(context);
    // Writes unconditionally, unlike saveToCache, so the flag reaches the cache even when an entry
    // already exists.
    cacheUtil.put(getClass().getName(), this);
  }

  public boolean isInstallTracked() {
    return install_tracked;
  }

  private void saveToCache(Context context) {
    if (getFromCache(context) != null) {
      LogF.i(TAG, "Don't save campaign settings again, it's probably an update of the app.");
    } else {
      CacheUtil cacheUtil = new CacheUtil(context);
      cacheUtil.put(getClass().getName(), this);
    }
  }
}
