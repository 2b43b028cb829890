/*
 * Starts the emulator once and keeps its game screen. Every driver then blocks the test thread by
 * polling GameBase.frameCounter or currentState while the game's own thread runs. Each wait ends
 * at a deadline without failing, so callers must assert the state they expect afterwards.
 */
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test host: starts GloftTHM2 once per test JVM in MicroEmulator's headless host, and drives the game
 * through GameBase's own loop and input (keyPressed/keyReleased, the pointer handlers), as a player would.
 * Each test class runs in its own JVM (see the pom), so it starts from a fresh game.
 */
final class Host {
    /** MIDP key codes of the emulated device. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /**
     * Stays null until boot finds the game screen. key and tap use it without a check, so boot
     * must have run first.
     */
    static GameScreen screen;

    private Host() {
    }

    /**
     * Synchronized so that only one emulator starts. It polls the current displayable every 20 ms
     * for up to 20 s and returns null if no GameScreen appears.
     */
    static synchronized GameScreen boot() {
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "400",
                    "--propertiesjad", "src/main/jad/GloftTHM2.jad", "GloftTHM2"});
            long end = System.currentTimeMillis() + 20000;
            while (screen == null && System.currentTimeMillis() < end) {
                sleep(20);
                if (GloftTHM2.instance != null) {
                    Object current = Display.getDisplay(GloftTHM2.instance).getCurrent();
                    screen = current instanceof GameScreen ? (GameScreen) current : null;
                }
            }
        }
        return screen;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown as an unchecked exception so the helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Lets the game loop run for n frames (GameBase.frameCounter). */
    static void frames(int n) {
        int target = GameBase.frameCounter + n;
        // The deadline is 5 s plus 200 ms per frame, so frames(3) waits at most 5.6 s and then
        // returns without an error.
        long end = System.currentTimeMillis() + 5000L + 200L * n;
        while (GameBase.frameCounter < target && System.currentTimeMillis() < end) {
            sleep(5);
        }
    }

    /** Waits until GameBase.currentState is s; true when it got there within ms. */
    static boolean waitState(int s, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (GameBase.currentState != s && System.currentTimeMillis() < end) {
            sleep(10);
        }
        return GameBase.currentState == s;
    }

    /** A key press and release, with a few frames for each. */
    static void key(int keyCode) {
        screen.keyPressed(keyCode);
        // The frames between press and release let the loop see the key held down.
        frames(2);
        screen.keyReleased(keyCode);
        frames(3);
    }

    /** A touch at (x, y) of the game's 400x240 picture, on the 240x400 portrait touch screen. */
    static void tap(int x, int y) {
        // The game's landscape (x, y) maps to the portrait pointer (240 - y, x). For example,
        // tap(200, 119) presses at (121, 200).
        screen.pointerPressed(240 - y, x);
        frames(2);
        screen.pointerReleased(240 - y, x);
        frames(3);
    }
}
