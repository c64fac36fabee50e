// Stand-in for Crashlytics: the real SDK can't be had here; records nothing, sends nothing.
package com.crashlytics.android;

public class Crashlytics {
    public static void setString(String key, String value) {
    }
}
