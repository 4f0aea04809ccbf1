// Stand-in for the support-library fragment transaction (AndroidX / support v4), which no reachable registry serves; written from this app's callers.
package d.j.a;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment transaction. Operations are recorded, then run in order on the main thread after a
 * commit (posted, so they run after the caller returns).
 */
public class n {

    private final i manager;
    private final List<Runnable> operations = new ArrayList<>();
    private int enterAnim;
    private boolean committed;

    n(i manager) {
        this.manager = manager;
    }

    /**
     * Animations for the operations recorded after this call. The enter animation plays on each
     * added view; removed views go at once, so the exit animation is not played.
     */
    public n a(int enter, int exit) {
        enterAnim = enter;
        return this;
    }

    /** Adds the fragment to the container. */
    public n a(int containerId, d_2 fragment, String tag) {
        int enter = enterAnim;
        operations.add(() -> manager.add(containerId, fragment, tag, enter));
        return this;
    }

    /** Removes everything in the container, then adds the fragment. */
    public n b(int containerId, d_2 fragment, String tag) {
        int enter = enterAnim;
        operations.add(() -> manager.replace(containerId, fragment, tag, enter));
        return this;
    }

    /** Removes the fragment. */
    public n a(d_2 fragment) {
        operations.add(() -> manager.remove(fragment));
        return this;
    }

    /** Commits; throws IllegalStateException once the activity's state is saved. */
    public void a() {
        if (manager.c()) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
        b();
    }

    /** Commits even if the activity's state is saved. */
    public void b() {
        if (committed) {
            throw new IllegalStateException("commit already called");
        }
        committed = true;
        manager.post(() -> {
            for (Runnable operation : operations) {
                operation.run();
            }
        });
    }
}
