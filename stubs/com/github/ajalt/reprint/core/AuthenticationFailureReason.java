/*
 * Stand-in for Reprint's AuthenticationFailureReason (Reprint, a fingerprint library that no
 * registry serves, over a device that no machine here has).
 */
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    NO_HARDWARE,
    NO_FINGERPRINTS_REGISTERED,
    AUTHENTICATION_FAILED
}
