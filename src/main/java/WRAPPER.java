/*
 * Puts a Launcher screen in front of the game at first start and at exit. The static launching
 * flag, set while that screen is up, stops startApp from resuming the game, and restart or quit
 * clear it.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends GameMidlet {
    private boolean initialized;
    private static boolean launching;

    /**
     * Called from shutdown: only a WRAPPER gets the exit screen, and any other MIDlet is destroyed
     * at once.
     */
    public static void launch(MIDlet midlet) {
        if (midlet instanceof WRAPPER) {
            launching = true;
            Launcher loader = new Launcher(midlet);
            loader.setAppId("YOUR_APP_ID");
            loader.setMidlet((WRAPPER) midlet);
            loader.showExit();
        } else {
            midlet.notifyDestroyed();
        }
    }

    public final void quit() {
        launching = false;
        super.notifyDestroyed();
    }

    public void startApp() {
        if (initialized) {
            // resume the game only while the launcher is not active
            if (!launching) {
                super.startApp();
            }
        } else {
            launching = true;
            initialized = true;
            Launcher loader = new Launcher(this);
            loader.setAppId("YOUR_APP_ID");
            loader.setMidlet(this);
            loader.showStart();
        }
    }

    /**
     * Re-runs init to rebuild world and canvas; with initialized already true and launching false,
     * startApp then goes straight to the game.
     */
    public final void restart() {
        launching = false;
        try {
            super.init();
        } catch (Exception e) {
            throw new Error(e.toString());
        }

        try {
            this.startApp();
        } catch (Exception e) {
            throw new Error(e.getMessage());
        }
    }
}
