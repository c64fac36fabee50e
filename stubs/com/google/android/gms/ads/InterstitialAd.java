// Stand-in for Google Mobile Ads' InterstitialAd: the real SDK can't be had here; the app only declares fields of this type.
package com.google.android.gms.ads;

public class InterstitialAd {
}
