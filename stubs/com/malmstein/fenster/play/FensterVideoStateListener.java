/*
 * Stand-in for the fenster video library (com.malmstein.fenster), which no registry serves.
 * The playback state a FensterVideoView reports to its controller: playback started or paused.
 */
package com.malmstein.fenster.play;

public interface FensterVideoStateListener {

    void onPlay();

    void onPause();
}
