// Stand-in for Google Mobile Ads' MobileAds: the real SDK can't be had here; initializes nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
