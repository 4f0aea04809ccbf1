// Stand-in for the support-library fragment manager (AndroidX / support v4), which no reachable registry serves; written from this app's callers.
package d.j.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

    private static final String CLASSES = "d.j.a.i.classes";
    private static final String CONTAINERS = "d.j.a.i.containers";
    private static final String TAGS = "d.j.a.i.tags";

    final Activity activity;
    private final List<d_2> added = new ArrayList<>();
    /** Fragments made anew for a recreated activity, until their views are made. */
    private final List<d_2> restored = new ArrayList<>();
    private final Map<Integer, d_2> resultTargets = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean stateSaved;

    public i(Activity activity) {
        this.activity = activity;
    }

    /** The added (or restored) fragment with this tag, or null. */
    public d_2 a(String tag) {
        List<d_2> fragments = b();
        fragments.addAll(restored);
        for (d_2 fragment : fragments) {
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

    /** Saves each added fragment's class, container and tag. */
    public void dispatchStateSaved(Bundle outState) {
        stateSaved = true;
        ArrayList<String> classes = new ArrayList<>();
        ArrayList<Integer> containers = new ArrayList<>();
        ArrayList<String> tags = new ArrayList<>();
        for (d_2 fragment : added) {
            classes.add(fragment.getClass().getName());
            containers.add(fragment.containerId);
            tags.add(fragment.tag);
        }
        outState.putStringArrayList(CLASSES, classes);
        outState.putIntegerArrayList(CONTAINERS, containers);
        outState.putStringArrayList(TAGS, tags);
    }

    /**
     * Makes the saved fragments anew with their public no-argument constructors, as the library
     * does: they are found by tag at once and added (their views made) by a posted transaction.
     */
    public void restoreState(Bundle savedState) {
        if (savedState == null || savedState.getStringArrayList(CLASSES) == null) {
            return;
        }
        List<String> classes = savedState.getStringArrayList(CLASSES);
        List<Integer> containers = savedState.getIntegerArrayList(CONTAINERS);
        List<String> tags = savedState.getStringArrayList(TAGS);
        for (int k = 0; k < classes.size(); k++) {
            d_2 fragment;
            try {
                fragment = (d_2) Class.forName(classes.get(k)).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to instantiate fragment " + classes.get(k), e);
            }
            fragment.tag = tags.get(k);
            restored.add(fragment);
            a().a(containers.get(k), fragment, tags.get(k)).b();
        }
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
        restored.remove(fragment);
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
