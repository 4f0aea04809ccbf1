// Stand-in for the App Center Analytics service, which no reachable registry serves; written from this app's callers.
package com.microsoft.appcenter.analytics;

/** The Analytics service, named when App Center starts; it does nothing here. */
public final class Analytics {
}
