/*
 * Exception builder whose FaBuilder methods come from the inherited Analytics builder.
 */
package com.norrara.sdk.analytics;

import com.google.android.gms.analytics.HitBuilders;

class FAExceptionBuilder extends HitBuilders.ExceptionBuilder implements FaBuilder<HitBuilders.ExceptionBuilder> {

}
