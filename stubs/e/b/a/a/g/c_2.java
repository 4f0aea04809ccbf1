// Stand-in for the Google Play services Task, which no reachable registry serves; written from this app's callers.
package e.b.a.a.g;

/** An already completed task: it holds a result or a failure. */
public class c_2<T> {

    /** Gets the completed task. */
    public interface Listener<T> {
        void onComplete(c_2<T> task);
    }

    private final T result;
    private final Exception failure;

    private c_2(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> c_2<T> forResult(T result) {
        return new c_2<>(result, null);
    }

    public static <T> c_2<T> forFailure(Exception failure) {
        return new c_2<>(null, failure);
    }

    /** Hands this (completed) task to the listener at once. */
    public c_2<T> a(Listener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    /** The result; throws the failure if it is an X (other failures are wrapped). */
    public <X extends Throwable> T a(Class<X> exceptionType) throws X {
        if (failure != null) {
            if (exceptionType.isInstance(failure)) {
                throw exceptionType.cast(failure);
            }
            throw new RuntimeException(failure);
        }
        return result;
    }
}
