/*
 * Stand-in for App Center's Analytics: prints each event instead of sending it.
 */
package com.microsoft.appcenter.analytics;

import java.util.Map;

public final class Analytics {

    public static void trackEvent(String name) {
        System.out.println("[Analytics] " + name);
    }

    public static void trackEvent(String name, Map<String, String> properties) {
        System.out.println("[Analytics] " + name + " " + properties);
    }
}
