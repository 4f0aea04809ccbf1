// Plain stand-in for Google Sign-In's GoogleSignInAccount (Google Play services, a sign-in service that is not rebuilt here); written from this app's callers.
package com.google.android.gms.auth.api.signin;

/** A signed-in account; only its id token is kept. */
public class GoogleSignInAccount {

    private final String idToken;

    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    /** The id token. */
    public String getIdToken() {
        return idToken;
    }
}
