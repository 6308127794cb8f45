/*
 * Stand-in for the Answers kit (Fabric / Crashlytics / Answers, an analytics service that no
 * registry serves): plain, it keeps the events it is given and sends nothing anywhere.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

public class Answers extends Kit {
    private final List<CustomEvent> events = new ArrayList<>();

    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public synchronized void logCustom(CustomEvent event) {
        events.add(event);
    }

    /**
     * Not part of Answers: a copy of the logged events, oldest first.
     */
    public synchronized List<CustomEvent> getEvents() {
        return new ArrayList<>(events);
    }
}
