// Stand-in for Google Sign-In's entry point (Google Play services), which no reachable registry serves; written from this app's callers.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.b;

/** Makes sign-in clients and reads the chooser's result. */
public final class a {

    private a() {
    }

    /** A sign-in client for the activity. */
    public static c_2 a(Activity activity, GoogleSignInOptions options) {
        return new c_2();
    }

    /**
     * The chooser's result: the account whose id token the intent carries under
     * GoogleSignIn.EXTRA_ID_TOKEN (it becomes the last signed-in one), or a failure when there is
     * none (null intent, dismissed chooser).
     */
    public static e.b.a.a.g.c_2<GoogleSignInAccount> a(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(GoogleSignIn.EXTRA_ID_TOKEN);
        if (idToken == null || idToken.isEmpty()) {
            return e.b.a.a.g.c_2.forFailure(new b("12501: sign-in cancelled"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(idToken);
        GoogleSignIn.lastAccount = account;
        return e.b.a.a.g.c_2.forResult(account);
    }
}
