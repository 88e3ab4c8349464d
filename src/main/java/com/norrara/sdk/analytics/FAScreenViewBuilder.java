/*
 * Screen view builder whose FaBuilder methods come from the inherited Analytics builder.
 */
package com.norrara.sdk.analytics;

import com.google.android.gms.analytics.HitBuilders;

class FAScreenViewBuilder extends HitBuilders.ScreenViewBuilder implements FaBuilder<HitBuilders.ScreenViewBuilder> {

}
