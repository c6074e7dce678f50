/*
 * Keeps one process-wide flag for the overlay service and posts every change to the event bus so
 * screens can react; the enum's single constant makes it a singleton.
 */
package mineren.zombie.onscreen.app_zombie;

import org.greenrobot.eventbus.EventBus;

import mineren.zombie.onscreen.event_zombie.OverlayServiceEvent;

/**
 * App-wide state: whether the overlay service is running.
 */
public enum AppEnvironment {

    INSTANCE;

    /**
     * Starts as false; only the setter below changes it.
     */
    private boolean mOverlayServiceRunning;

    public boolean isOverlayServiceRunning() {
        return mOverlayServiceRunning;
    }

    // Sticky, so a screen that subscribes later still gets the current state.
    public void setOverlayServiceRunning(final boolean isRunning) {
        mOverlayServiceRunning = isRunning;
        EventBus.getDefault().postSticky(new OverlayServiceEvent(isRunning));
    }
}
