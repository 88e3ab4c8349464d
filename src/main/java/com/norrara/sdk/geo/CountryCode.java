package com.norrara.sdk.geo;

import com.google.gson.annotations.SerializedName;

/**
 * The country API's answer, e.g. {"cc": "DE"}.
 */
public class CountryCode {
    @SerializedName("cc")
    public String cc;
}
