// Stand-in for Google Play services (a sign-in service not served here), built on Android's AccountManager.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
