// Stand-in for the Google Play services ApiException, which no reachable registry serves; written from this app's callers.
package com.google.android.gms.common.api;

/** A failed Google API call (here: no signed-in account, or a dismissed chooser). */
public class b extends Exception {

    private static final long serialVersionUID = 1L;

    public b(String message) {
        super(message);
    }
}
