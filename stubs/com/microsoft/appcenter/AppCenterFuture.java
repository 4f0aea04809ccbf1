// Stand-in for the App Center SDK's future, which no reachable registry serves; written from this app's callers.
package com.microsoft.appcenter;

/** A value that is already known; a(callback) hands it on at once. */
public class AppCenterFuture<T> {

    /** Gets the value. */
    public interface Callback<T> {
        void accept(T value);
    }

    private final T value;

    public AppCenterFuture(T value) {
        this.value = value;
    }

    public void a(Callback<T> callback) {
        callback.accept(value);
    }
}
