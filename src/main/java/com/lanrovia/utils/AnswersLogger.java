/*
 * Records analytics events through the Crashlytics Answers service, one static method per event.
 * Each call logs a single custom event under a fixed name with no attributes, so the callers
 * choose when an event counts.
 */
package com.lanrovia.utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class AnswersLogger {
    public static void logRegularMove() {
        Answers.getInstance().logCustom(new CustomEvent("Regular Move"));
    }

    public static void logMoveAttemptedSdCard() {
        Answers.getInstance().logCustom(new CustomEvent("Move Attempted - SdCard"));
    }

    public static void logMoveBlocked() {
        Answers.getInstance().logCustom(new CustomEvent("Move Attempt blocked"));

    }

    public static void logConfigurationChanged() {
        Answers.getInstance().logCustom(new CustomEvent("Configuration Changed"));
    }

    public static void logDeleteAttempted() {
        Answers.getInstance().logCustom(new CustomEvent("Delete Attempted"));

    }
}
