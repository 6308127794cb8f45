/*
 * Stand-in for Reprint's AuthenticationListener (Reprint, a fingerprint library that no registry
 * serves, over a device that no machine here has).
 */
package com.github.ajalt.reprint.core;

public interface AuthenticationListener {
    void onSuccess(int moduleTag);

    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage,
                   int moduleTag, int errorCode);
}
