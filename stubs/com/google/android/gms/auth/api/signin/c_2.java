// Stand-in for Google Sign-In's GoogleSignInClient (Google Play services), which no reachable registry serves; written from this app's callers.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.b;

/** Sign-in client. There is no account chooser: i() is only the intent that would open one. */
public class c_2 {

    /** Action of the chooser intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    c_2() {
    }

    /** The chooser intent. */
    public Intent i() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Signs out: forgets the last account. */
    public void j() {
        GoogleSignIn.lastAccount = null;
    }

    /** Silent sign-in: succeeds with the last account, else fails. */
    public e.b.a.a.g.c_2<GoogleSignInAccount> k() {
        GoogleSignInAccount account = GoogleSignIn.lastAccount;
        if (account == null) {
            return e.b.a.a.g.c_2.forFailure(new b("4: sign-in required"));
        }
        return e.b.a.a.g.c_2.forResult(account);
    }
}
