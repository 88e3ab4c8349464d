/*
 * Stand-in for the Google Mobile Ads publisher request (not the real library): it holds the
 * custom targeting, the content URL and the test devices that the Builder was given.
 */
package com.google.android.gms.ads.doubleclick;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the Google Mobile Ads class, which has getters such as getContentUrl and
 * getCustomTargeting, this stub shows what the Builder was given only through toString.
 */
public final class PublisherAdRequest {

    private final Map<String, String> customTargeting;
    private final String contentUrl;
    private final List<String> testDevices;

    private PublisherAdRequest(Builder builder) {
        customTargeting = new LinkedHashMap<>(builder.customTargeting);
        contentUrl = builder.contentUrl;
        testDevices = new ArrayList<>(builder.testDevices);
    }

    @Override
    public String toString() {
        return "targeting " + customTargeting + ", contentUrl " + contentUrl + ", testDevices " + testDevices;
    }

    public static final class Builder {

        private final Map<String, String> customTargeting = new LinkedHashMap<>();
        private String contentUrl;
        private final List<String> testDevices = new ArrayList<>();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
