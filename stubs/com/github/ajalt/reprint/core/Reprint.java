/*
 * Stand-in for Reprint (a fingerprint library that no registry serves, over a fingerprint device
 * that no machine here has). Plain: it reports the hardware state and hands a waiting
 * authentication the result that a test sets; by default there is no hardware, no finger and no
 * result, so an authentication waits until it is cancelled.
 */
package com.github.ajalt.reprint.core;

import android.content.Context;

public class Reprint {
    private static boolean hardwarePresent;
    private static boolean fingerprintRegistered;
    private static Boolean result;
    private static AuthenticationListener waiting;

    /**
     * Ignores the context; Reprint registers its fingerprint modules here.
     */
    public static void initialize(Context context) {
    }

    public static boolean isHardwarePresent() {
        return hardwarePresent;
    }

    public static boolean hasFingerprintRegistered() {
        return fingerprintRegistered;
    }

    public static void authenticate(AuthenticationListener listener) {
        waiting = listener;
        deliver();
    }

    public static void cancelAuthentication() {
        waiting = null;
    }

    /** Sets what the device reports. */
    public static void setDevice(boolean hardware, boolean registered) {
        hardwarePresent = hardware;
        fingerprintRegistered = registered;
    }

    /** Sets the result of the next authentication (true: a matching finger, false: a wrong one). */
    public static void setResult(Boolean success) {
        result = success;
        deliver();
    }

    private static void deliver() {
        AuthenticationListener listener = waiting;
        if (listener == null || result == null) {
            return;
        }
        // The result is never cleared, so each later authenticate call gets it at once; both
        // callbacks carry module tag 0.
        waiting = null;
        if (result) {
            listener.onSuccess(0);
        } else {
            listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false, "Not recognized", 0, 0);
        }
    }
}
