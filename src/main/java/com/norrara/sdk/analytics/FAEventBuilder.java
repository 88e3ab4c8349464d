/*
 * Event builder whose FaBuilder methods come from the inherited Analytics builder.
 */
package com.norrara.sdk.analytics;

import com.google.android.gms.analytics.HitBuilders;

class FAEventBuilder extends HitBuilders.EventBuilder implements FaBuilder<HitBuilders.EventBuilder> {
}
