/*
 * Stand-in for the fenster video library (com.malmstein.fenster), which no registry serves.
 * Told when the controller's controls are shown or hidden.
 */
package com.malmstein.fenster.controller;

public interface FensterPlayerControllerVisibilityListener {

    void onControlsVisibilityChange(boolean visible);
}
