/*
 * Stand-in for App Center's Crashes: prints each error instead of sending it.
 */
package com.microsoft.appcenter.crashes;

public final class Crashes {

    public static void trackError(Throwable throwable) {
        System.out.println("[Crashes] " + throwable);
    }
}
