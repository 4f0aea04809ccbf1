// Plain stand-in for the App Center Analytics service (crash reporting and analytics for App Center's service, which is not had here); written from this app's callers.
package com.microsoft.appcenter.analytics;

/** The Analytics service, named when App Center starts; it does nothing here. */
public final class Analytics {
}
