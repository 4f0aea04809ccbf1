// Plain stand-in for Google Sign-In's GoogleSignIn (Google Play services, a sign-in service that is not rebuilt here); written from this app's callers.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Makes sign-in clients, reads the chooser's result and keeps the last signed-in account. Nothing is sent anywhere. */
public final class GoogleSignIn {

    /** Extra of the chooser's result intent: the picked account's id token (a String). */
    public static final String EXTRA_ID_TOKEN = "idToken";

    /** The last signed-in account, or null. */
    public static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    /** The last signed-in account, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    /** A sign-in client for the activity. */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * The chooser's result: the account whose id token the intent carries under EXTRA_ID_TOKEN
     * (it becomes the last signed-in one), or a failure when there is none (null intent, dismissed
     * chooser).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null || idToken.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(idToken);
        lastAccount = account;
        return Tasks.forResult(account);
    }
}
