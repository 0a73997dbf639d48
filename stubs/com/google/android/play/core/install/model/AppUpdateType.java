// Stand-in for Play Core's in-app update constants used by the app. Not the library's code.
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int IMMEDIATE = 1;
}
