// Stand-in for Google Play services (a sign-in service not served here), built on Android's AccountManager.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
