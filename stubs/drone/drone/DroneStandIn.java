package drone;

/**
 * Stand-in for the drone (a device): filled by the drone-link issue.
 */
public class DroneStandIn {
    public void start() throws java.io.IOException {
    }

    public void stop() {
    }
}
