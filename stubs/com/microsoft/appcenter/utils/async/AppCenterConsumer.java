// Plain stand-in for the App Center SDK's future callback (crash reporting and analytics for App Center's service, which is not had here); written from this app's callers.
package com.microsoft.appcenter.utils.async;

/** Gets the value of an AppCenterFuture. */
public interface AppCenterConsumer<T> {
    void accept(T value);
}
