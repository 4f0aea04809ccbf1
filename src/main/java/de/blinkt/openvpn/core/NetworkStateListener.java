/*
 * Declares a contract for pausing with a reason, requesting a pause, resuming and tracking
 * interactive state, with a pluggable pause check.
 */
package de.blinkt.openvpn.core;

public interface NetworkStateListener {
    interface PauseCheck{
        boolean shouldPause();
    }
    enum PauseReason{
        noNetwork,
        userPause,
        screenOff
    }

    void setPauseCheck(PauseCheck c);
    void pause(PauseReason reason);
    boolean requestPause(boolean force);
    void setInteractive(boolean mInteractive);
    void resume();
}
