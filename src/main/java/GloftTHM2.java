/*
 * Hosts the game in the MIDlet lifecycle: the first startApp creates one GameScreen and shows it,
 * each later startApp shows that same screen and calls its showNotify, and every startApp then
 * calls start; pauseApp forwards hideNotify, and destroyApp calls activate before destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * GloftTHM2 is the start class: the MIDlet that builds the GameScreen once, shows it and runs its
 * frame loop. A pause interrupts the game like a hidden screen (GameScreen.activate stops the sound)
 * and a later startApp resumes it (GameScreen.deactivate, then the pause menu in game). The game
 * quits itself through GameBase.quitApp, which calls notifyDestroyed.
 */
public class GloftTHM2 extends MIDlet {

    /**
     * Set by the constructor, so static callers can reach the running MIDlet.
     */
    public static GloftTHM2 instance;

    private GameScreen screen;

    public GloftTHM2() {
        instance = this;
    }

    protected void startApp() {
        Display display = Display.getDisplay(this);
        if (screen == null) {
            screen = new GameScreen(this, display);
            display.setCurrent(screen);
        } else {
            display.setCurrent(screen);
            screen.showNotify();
        }
        screen.start();
    }

    protected void pauseApp() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.activate();
            screen.destroy();
        }
    }
}
