/*
 * Stand-in for the App Center SDK, an analytics and crash-report service that no registry here
 * serves. It sends nothing anywhere: it prints what the library hands it.
 */
package com.microsoft.appcenter;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public final class AppCenter {

    /**
     * Ignores application and appSecret, which the App Center SDK uses to set up its services;
     * this only prints their class names.
     */
    public static void start(Application application, String appSecret, Class<?>... services) {
        List<String> names = new ArrayList<>();
        for (Class<?> service : services) {
            names.add(service.getSimpleName());
        }
        System.out.println("[AppCenter] start " + names);
    }

    public static void setUserId(String userId) {
        System.out.println("[AppCenter] user " + userId);
    }
}
