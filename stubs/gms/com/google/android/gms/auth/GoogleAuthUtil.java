// Stand-in for Google Play services (a sign-in service not served here), built on Android's AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * The named account's token for the scope, from AccountManager; blocking.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        try {
            String token = AccountManager.get(context).blockingGetAuthToken(
                    new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope, true);
            // A missing token throws a plain GoogleAuthException; Play services throws
            // UserRecoverableAuthException when the user must consent.
            if (token == null)
                throw new GoogleAuthException("No token for " + accountName);
            return token;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new GoogleAuthException(e.toString());
        }
    }
}
