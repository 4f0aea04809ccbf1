// Plain stand-in for the App Center SDK's future (crash reporting and analytics for App Center's service, which is not had here); written from this app's callers.
package com.microsoft.appcenter.utils.async;

/** A value that is already known; thenAccept hands it on at once. */
public class AppCenterFuture<T> {

    private final T value;

    public AppCenterFuture(T value) {
        this.value = value;
    }

    public void thenAccept(AppCenterConsumer<T> function) {
        function.accept(value);
    }
}
