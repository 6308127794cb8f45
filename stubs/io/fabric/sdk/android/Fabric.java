/*
 * Stand-in for Fabric (Fabric / Crashlytics / Answers, a crash reporting and analytics service
 * that no registry serves): it keeps the kits it is started with and sends nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
    private static final Map<Class<?>, Kit> kits = new HashMap<>();

    public static synchronized void with(Context context, Kit... given) {
        for (Kit kit : given) {
            kits.put(kit.getClass(), kit);
        }
    }

    /**
     * Before any call to with this gives null, whereas Fabric throws IllegalStateException when it
     * has not been started.
     */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        return type.cast(kits.get(type));
    }
}
