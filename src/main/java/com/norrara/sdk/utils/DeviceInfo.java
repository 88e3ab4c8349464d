package com.norrara.sdk.utils;

import android.content.Context;

/**
 * Device category used as ad targeting and in the LSG path.
 */
public class DeviceInfo {

    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    public static String getDeviceCategory(Context context) {
        int smallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        // Uses the smallest width, so rotating the device never changes the category.
        return smallestWidthDp >= TABLET_SMALLEST_WIDTH_DP ? "tablet" : "mobile";
    }
}
