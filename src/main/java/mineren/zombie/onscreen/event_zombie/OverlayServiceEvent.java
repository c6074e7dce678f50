/*
 * Immutable message that carries whether the overlay service is running.
 */
package mineren.zombie.onscreen.event_zombie;

public class OverlayServiceEvent {

    public final boolean isRunning;

    public OverlayServiceEvent(final boolean isRunning) {
        this.isRunning = isRunning;
    }

}
