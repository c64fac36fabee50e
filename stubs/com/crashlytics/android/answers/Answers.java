// Stand-in for Crashlytics' Answers: the real SDK can't be had here; records nothing, sends nothing.
package com.crashlytics.android.answers;

public class Answers {
}
