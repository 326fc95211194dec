/*
 * Stand-in for the BlackBerry class net.rim.device.api.system.Application, with only the members
 * that GameCanvas and MoreGames call. There is no BlackBerry here: no key, trackwheel or global
 * events are ever sent to the listeners.
 */
package net.rim.device.api.system;

public class Application {
    private static final Application application = new Application();

    public static Application getApplication() {
        return application;
    }

    public void addKeyListener(KeyListener listener) {
    }

    public void addTrackwheelListener(TrackwheelListener listener) {
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
    }

    /**
     * Runs the runnable later, on a thread of its own, as the event thread would.
     */
    public void invokeLater(Runnable runnable) {
        new Thread(runnable).start();
    }
}
