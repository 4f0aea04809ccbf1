// Stand-in for Google Sign-In's GoogleSignInOptions (Google Play services), which no reachable registry serves; written from this app's callers.
package com.google.android.gms.auth.api.signin;

/** Sign-in options: the server client id to request an id token for, and whether to ask for the email. */
public class GoogleSignInOptions {

    /** The default options. */
    public static final GoogleSignInOptions p = new GoogleSignInOptions(null, false);

    private final String serverClientId;
    private final boolean requestEmail;

    private GoogleSignInOptions(String serverClientId, boolean requestEmail) {
        this.serverClientId = serverClientId;
        this.requestEmail = requestEmail;
    }

    /** Builder starting from given options. */
    public static final class a {
        private String serverClientId;
        private boolean requestEmail;

        public a(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            requestEmail = options.requestEmail;
        }

        /** Requests an id token for this server client id. */
        public a a(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        /** Requests the email. */
        public a b() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions a() {
            return new GoogleSignInOptions(serverClientId, requestEmail);
        }
    }
}
