// Stand-in for the app-compat activity base (AndroidX), which no reachable registry serves; written from this app's callers.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import d.j.a.i;

/**
 * Activity base that owns a fragment manager and drives its fragments' lifecycle: stop with the
 * activity, activity results to the fragment that asked, saved state (the fragments come back in a
 * recreated activity).
 */
public class c_2 extends Activity {

    private final i fragmentManager = new i(this);

    /** The activity's fragment manager. */
    public i d() {
        return fragmentManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager.restoreState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragmentManager.dispatchStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragmentManager.dispatchStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fragmentManager.dispatchStateSaved(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragmentManager.dispatchActivityResult(requestCode, resultCode, data);
    }
}
