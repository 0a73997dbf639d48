// Stand-in for Fabric Crashlytics (discontinued): the members the app calls; nothing is reported. Not the library's code.
package com.crashlytics.android;

public class Crashlytics {

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }
}
