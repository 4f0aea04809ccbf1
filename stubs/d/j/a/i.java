// Stand-in for the support-library fragment manager (AndroidX / support v4), which no reachable registry serves; written from this app's callers.
package d.j.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment manager of one activity. Transactions (d.j.a.n) run their operations here, on the main
 * thread; the activity base (androidx.appcompat.app.c_2) reports its lifecycle through the
 * dispatch methods.
 */
public class i {

    final Activity activity;
    private final List<d_2> added = new ArrayList<>();
    private final Map<Integer, d_2> resultTargets = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean stateSaved;

    public i(Activity activity) {
        this.activity = activity;
    }

    /** The added fragment with this tag, or null. */
    public d_2 a(String tag) {
        for (d_2 fragment : added) {
            if (tag != null && tag.equals(fragment.tag)) {
                return fragment;
            }
        }
        return null;
    }

    /** A new transaction. */
    public n a() {
        return new n(this);
    }

    /** The added fragments, in the order they were added (a copy). */
    public List<d_2> b() {
        return new ArrayList<>(added);
    }

    /** Whether the activity's state has been saved (until its next start). */
    public boolean c() {
        return stateSaved;
    }

    public void dispatchStart() {
        stateSaved = false;
    }

    public void dispatchStateSaved() {
        stateSaved = true;
    }

    public void dispatchStop() {
        for (d_2 fragment : b()) {
            fragment.Q();
        }
    }

    /** Hands a result to the fragment that started the request, if it is still added. */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        d_2 fragment = resultTargets.remove(requestCode);
        if (fragment != null && added.contains(fragment)) {
            fragment.a(requestCode, resultCode, data);
        }
    }

    void startActivityForResult(d_2 fragment, Intent intent, int requestCode) {
        resultTargets.put(requestCode, fragment);
        activity.startActivityForResult(intent, requestCode);
    }

    void post(Runnable operations) {
        mainHandler.post(operations);
    }

    /** Attaches and creates the fragment and puts its view into the container. */
    void add(int containerId, d_2 fragment, String tag, int enterAnim) {
        if (added.contains(fragment)) {
            return;
        }
        ViewGroup container = activity.findViewById(containerId);
        if (container == null) {
            throw new IllegalArgumentException("No view found for id 0x"
                    + Integer.toHexString(containerId) + " for fragment " + fragment);
        }
        added.add(fragment);
        fragment.manager = this;
        fragment.containerId = containerId;
        fragment.tag = tag;

        fragment.a(activity);
        fragment.c(null);
        View view = fragment.a(activity.getLayoutInflater(), container, null);
        fragment.view = view;
        if (view != null) {
            container.addView(view);
            if (enterAnim != 0) {
                view.startAnimation(AnimationUtils.loadAnimation(activity, enterAnim));
            }
        }
        fragment.b(null);
    }

    /** Removes everything else in the container, then adds the fragment. */
    void replace(int containerId, d_2 fragment, String tag, int enterAnim) {
        for (d_2 other : b()) {
            if (other != fragment && other.containerId == containerId) {
                remove(other);
            }
        }
        add(containerId, fragment, tag, enterAnim);
    }

    /** Stops and detaches the fragment and takes its view out of the container. */
    void remove(d_2 fragment) {
        if (!added.remove(fragment)) {
            return;
        }
        fragment.Q();
        View view = fragment.view;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        fragment.view = null;
        fragment.M();
        fragment.manager = null;
    }
}
