// Stand-in for the support-library fragment (AndroidX / support v4), which no reachable registry serves; written from this app's callers.
package d.j.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment. Its manager (d.j.a.i) calls, when adding it: a(Context), c(Bundle),
 * a(LayoutInflater, ViewGroup, Bundle), b(Bundle); when removing it: Q(), M(). Subclasses that
 * override these call super.
 */
public class d_2 {

    /** Set while the fragment is attached to a manager (and so to its activity). */
    i manager;
    int containerId;
    String tag;
    View view;

    /** Attach: the host context (the activity). */
    public void a(Context context) {
    }

    /** Create. */
    public void c(Bundle savedInstanceState) {
    }

    /** Creates the fragment's view; the manager adds it to the container. None by default. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** The activity is created and the view exists. */
    public void b(Bundle savedInstanceState) {
    }

    /** Stop. */
    public void Q() {
    }

    /** Detach. */
    public void M() {
    }

    /** Result of startActivityForResult(Intent, int) started by this fragment. */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    /** The host activity, or null when not attached. */
    public final Activity e() {
        return manager == null ? null : manager.activity;
    }

    /** Whether the fragment is added to its activity. */
    public final boolean C() {
        return manager != null && manager.b().contains(this);
    }

    /** The host's resources. */
    public final Resources u() {
        return requireActivity().getResources();
    }

    /** A string from the host's resources. */
    public final String a(int resId) {
        return u().getString(resId);
    }

    /** Starts an activity whose result comes back to this fragment's a(int, int, Intent). */
    public void startActivityForResult(Intent intent, int requestCode) {
        if (manager == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        manager.startActivityForResult(this, intent, requestCode);
    }

    private Activity requireActivity() {
        Activity activity = e();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        return activity;
    }
}
