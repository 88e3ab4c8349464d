/*
 * Resolves an attribution id once per install and keeps it in the SDK cache. init reads the cache
 * and, only when nothing is stored, builds a lookup URL from the screen size and app id, requests
 * it and waits. A non-empty reply is cached and copied into the app settings as the aid. An empty
 * reply is cached as the marker NONE, so it is not requested again. A failed request caches
 * nothing, so the next init asks again. getAffId reads the same cache key and turns NONE back into
 * null.
 */
package com.norrara.sdk.affiliate;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norrara.sdk.SDK;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.ApiClient;
import com.norrara.sdk.utils.AppTag;

public class AttributionManager {
  private static final String TAG = AppTag.getAppTag();
  private static AttributionManager _instance;

  private AttributionManager() {
  }

  /**
   * Creates the single instance on first use; synchronized so two threads can't each build one.
   */
  public static synchronized AttributionManager getInstance() {
    if (_instance == null) {
      _instance = new AttributionManager();
    }

    return _instance;
  }

  public void init() throws InterruptedException {
    final SDK sdk = SDK.getInstance();

    String attributionId = sdk.getCache().get("attributionId", String.class, "");
    LogF.i(TAG, "AttributionId from cache: " + attributionId);

    // A real id and the NONE marker are both non-empty, so any earlier answer skips the network
    // call entirely.
    if (attributionId.isEmpty()) {
      final String baseUrl = getBaseUrl();
      // The user agent string is only written to the log; it is not passed to the request call
      // below.
      String userAgent = getUserAgent();
      String screenSize = getScreenSize();
      // For a 1080x1920 portrait display and app id 42, the path ends in
      // /read/1920x1080/42.android.
      String url = baseUrl + "/read/" + screenSize + "/" + sdk.getAppId() + ".android";

      LogF.i(TAG, "tracking url: " + url);
      LogF.i(TAG, "userAgent: " + userAgent);

      ApiClient.Resolver resolver = sdk.getApi().get(url, new Response.Listener<String>() {
        @Override
        public void onResponse(String attributionId) {

          LogF.i(TAG, "AttributionId loaded: " + attributionId);

          if (attributionId != null && !attributionId.isEmpty()) {
            LogF.i(TAG, "AttributionId found. " + attributionId);

            sdk.getCache().put("attributionId", attributionId);
            sdk.getConfig().getAppSettings().setAid(attributionId);

          } else {
            LogF.i(TAG, "Response is empty, didn't find attributionid for this user's IP");
            // Caching NONE rather than leaving the key empty stops later inits from repeating a
            // lookup that found nothing.
            sdk.getCache().put("attributionId", "NONE");
          }
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          LogF.w(TAG, "Couldn't reach Attribution API", error);
        }
      });

      // It´s important to wait for this request,
      // because we need the AffiliateId for the tracking
      resolver.await();
    }

  }

  /**
   * Returns null both when no lookup has been cached yet and when the lookup came back empty.
   */
  public String getAffId() {
    String affId = SDK.getInstance().getCache().get("attributionId", String.class, null);

    if ("NONE".equals(affId)) {
      affId = null;
    }

    return affId;
  }

  private String getBaseUrl() {
    String baseUrl;

    if (SDK.getInstance().isTestMode()) {
      baseUrl = "https://attribution-api.staging.gc.norrara.com";
    } else {
      baseUrl = "https://attribution-api.norrara.com";
    }

    return baseUrl;
  }

  private String getUserAgent() {
    StringBuilder sb = new StringBuilder("Android");

    sb.append(" ");
    sb.append(Build.VERSION.RELEASE);

    return sb.toString();
  }

  private String getScreenSize() {
    final Context context = SDK.getInstance().getContext();
    final Resources resources = context.getResources();
    final DisplayMetrics dm = resources.getDisplayMetrics();

    // Puts the longer side first so the value doesn't depend on orientation; a square display
    // gives height x width, which is the same string.
    if (dm.widthPixels > dm.heightPixels) {
      return dm.widthPixels + "x" + dm.heightPixels;
    } else {
      return dm.heightPixels + "x" + dm.widthPixels;
    }

  }
}
