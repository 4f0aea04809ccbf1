// Stand-in for Google Sign-In's GoogleSignInAccount (Google Play services), which no reachable registry serves; written from this app's callers.
package com.google.android.gms.auth.api.signin;

/** A signed-in account; only its id token is kept. */
public class GoogleSignInAccount {

    private final String idToken;

    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    /** The id token. */
    public String i() {
        return idToken;
    }
}
