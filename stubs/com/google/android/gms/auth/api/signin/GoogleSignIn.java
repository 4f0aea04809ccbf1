// Stand-in for Google Sign-In's GoogleSignIn (Google Play services), which no reachable registry serves; written from this app's callers.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

/** Keeps the last signed-in account. Nothing is sent anywhere. */
public final class GoogleSignIn {

    /** Extra of the chooser's result intent: the picked account's id token (a String). */
    public static final String EXTRA_ID_TOKEN = "idToken";

    /** The last signed-in account, or null. */
    public static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    /** The last signed-in account, or null. */
    public static GoogleSignInAccount a(Context context) {
        return lastAccount;
    }
}
