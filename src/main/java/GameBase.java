/*
 * Runs a fixed-rate game loop on its own thread: the event thread only records key presses and
 * visibility changes under keyLock, and each frame lifecycle and latchKeys copy them into static
 * state that GameScreen code reads without locking while onTick runs. All drawing state is static,
 * so one canvas is live at a time, kept in self, and the flush helpers push parts of the back
 * buffer to the display through it in the middle of a frame. Data tables, text banks and other
 * entries are read from the jar into new arrays on each call. Each record store holds a single
 * record and is opened and closed within every call. The constructor must run before any drawing
 * helper, because it creates the back buffer and sets the draw target.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * GameBase is the engine base class of GameScreen: the full-screen canvas, its frame loop thread,
 * the 400x240 back buffer shown rotated on the 240x400 portrait screen, the static draw target and
 * drawing helpers, the key states per action, the lifecycle hooks, the text banks, the resource
 * packs and the record stores.
 *
 * Frame: frameDelta and frameCounter advance, queued lifecycle events run (hideNotify calls
 * activate(), showNotify calls deactivate() and raises the one-frame flag active), the keys are
 * latched, onTick() runs updateState(), the one-frame flags are cleared and the back buffer is
 * painted; then the thread sleeps to the frame time set by configure (58 ms).
 *
 * Keys: keyStates[action] counts the frames a key is held (1, 2, 3, ...) and is -1 for the one frame
 * after its release, 0 otherwise. A key consumed by clearKey or resetKeys while held gives no release
 * edge; it stays 0 until pressed again, except that resetKeys lets keys mapped as repeating keep
 * counting from 1 (held arrows step again). The release frame also gives getAction() (the action),
 * getLastKey() (the raw key code, mapped or not) and softkeyPressed (action 18 or 19).
 *
 * Resources (in the jar root): pack "/N" is the folder N/, entry i is N/i.txt, N/i.bin or N/i.wav.
 * Text bank b of language "/EN" is /EN/b.txt with lines id=text.
 */
public abstract class GameBase extends Canvas implements Runnable {

    /** The current draw target, normally the Graphics of the back buffer. */
    public static Graphics screenGraphics;
    /** The persistent 400x240 back buffer that holds the picture. */
    public static Image background;
    /**
     * Set by the constructor from its second argument; vibrate skips the call while it is null.
     */
    public static Display display;
    /** The application state of GameScreen, 0 at start. */
    public static int currentState;
    /** Set for a full repaint; cleared after each frame. */
    public static boolean repaintAll;
    /** True in the first frame after the game comes back from an interruption. */
    public static boolean active;
    /** True in the frame a soft key (action 18 or 19) is released. */
    public static boolean softkeyPressed;
    /** Milliseconds since the previous frame. */
    public static int frameDelta;
    /**
     * Counts only frames that ran onTick; the naps taken while the canvas is hidden add nothing.
     */
    public static int frameCounter;
    /** Per action: frames held (> 0), -1 in the frame after the release, 0 when idle. */
    public static final int[] keyStates = new int[24];
    /** The same array as keyStates. */
    public static final int[] keyTimers = keyStates;
    /** Milliseconds per frame, the step length handed to BattleState.placeCard. */
    public static int slotBase = 1000 / 17;

    /**
     * The back buffer is landscape; paint turns it, so WIDTH becomes the screen height and HEIGHT
     * the screen width.
     */
    private static final int WIDTH = 400;
    private static final int HEIGHT = 240;

    /**
     * The last canvas constructed; the static flush helpers repaint through it and do nothing
     * while it is null.
     */
    private static GameBase self;
    private static Graphics bufferGraphics;
    private static MIDlet midlet;
    private static Thread loop;
    /**
     * volatile because destroy and quitApp may clear it from a thread other than the loop, which
     * checks it at the top of each frame and again right after onTick.
     */
    private static volatile boolean running;

    // frame pacing set by configure: frame time from maxFps, longest frameDelta from minFps
    private static boolean limitRate = true;
    /**
     * The defaults match configure(true, 8, 17): 58 ms per frame and frameDelta capped at 125 ms,
     * so one long stall advances timed game state by at most 125 ms.
     */
    private static int framePeriod = 1000 / 17;
    private static int maxDelta = 1000 / 8;

    // lifecycle events, queued by the event thread and run on the loop thread
    private static boolean hidden;
    /**
     * Pending events merge: several hides before one frame lead to a single activate call.
     */
    private static boolean hidePending;
    private static boolean showPending;
    /**
     * Lasts from the hide frame to the show frame, however many frames lie between, so a show
     * raises active only after a real hide.
     */
    private static boolean interrupted;

    // key map: raw key codes, actions and repeat flags
    private static int[] mapCodes = new int[32];
    private static int[] mapActions = new int[32];
    private static int mapCount;
    /**
     * Kept per action, not per key code, so the last mapKey call for an action decides it for all
     * of that action's keys.
     */
    private static boolean[] repeating = new boolean[24];
    // key events since the last frame, per action
    private static boolean[] down = new boolean[24];
    private static boolean[] hit = new boolean[24];
    /**
     * blocked pins a consumed key at 0 while it is held and noEdge suppresses its -1 release
     * frame; both are lifted by the next fresh press or once the key is seen up.
     */
    private static boolean[] blocked = new boolean[24];
    private static boolean[] noEdge = new boolean[24];
    /**
     * The raw code of the latest release; latchKeys keeps it while its action still reads as held,
     * so getLastKey and the release edge arrive in the same frame.
     */
    private static int releasedCode;
    private static int currentAction = -1;
    private static int lastKey;
    /**
     * Guards the key tables and the lifecycle flags, which the event thread (key and visibility
     * callbacks) and the loop thread share.
     */
    private static final Object keyLock = new Object();

    // text banks
    private static String encoding = "UTF-8";
    /**
     * Never null: an empty array when the requested bank is missing.
     */
    private static String[] strings = new String[0];
    /**
     * cache[b] holds bank b of cacheLanguage only; a null slot means the bank was not read ahead
     * or its file is missing.
     */
    private static String cacheLanguage;
    private static String[][] cache = new String[8][];

    // resource packs
    private static String pack;
    private static String defaultPack;

    private static final Random rng = new Random();

    /**
     * app and display are cast to MIDlet and Display, so objects of other types fail here with
     * ClassCastException. The back buffer is created once, and what is drawn on it persists across
     * frames until overwritten.
     */
    protected GameBase(Object app, Object display) {
        self = this;
        midlet = (MIDlet) app;
        GameBase.display = (Display) display;
        setFullScreenMode(true);
        background = Image.createImage(WIDTH, HEIGHT);
        screenGraphics = bufferGraphics = background.getGraphics();
        currentState = 0;
        // Starts with no pending action or key and every action consumed; because nothing is
        // mapped as repeating yet, every action stays silent until its next fresh press.
        resetKeys();
    }

    // ---------------------------------------------------------------- frame loop

    /** Starts the frame loop thread, unless it is already running. */
    public void start() {
        // A second call does nothing while a loop thread exists; loop is cleared only when that
        // thread ends, so start can launch a new loop after that.
        if (loop != null) {
            return;
        }
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    public void run() {
        long last = System.currentTimeMillis();
        try {
            while (running) {
                long now = System.currentTimeMillis();
                int delta = (int) (now - last);
                // Example: after a 300 ms stall frameDelta is 125 with the default maxDelta, and a
                // clock that steps backwards gives 0.
                frameDelta = delta < 0 ? 0 : (delta > maxDelta ? maxDelta : delta);
                last = now;
                // Lifecycle events run before the key latch and onTick, so activate and deactivate
                // always come before the game sees the frame's input.
                boolean resumed = lifecycle();
                // A frame still runs when resumed is true, so the frame in which deactivate ran
                // also runs onTick with active raised, even if the canvas was hidden again
                // meanwhile.
                if (hidden && !resumed) {
                    // nothing runs while the canvas is hidden
                    Thread.sleep(100);
                    // last is reset after the nap so the first frame back gets a small frameDelta
                    // instead of the whole hidden time.
                    last = System.currentTimeMillis();
                    continue;
                }
                frameCounter++;
                // Keys are latched before onTick so every key query in the frame sees one fixed
                // state while the event thread keeps recording new events.
                latchKeys();
                onTick();
                // quitApp or destroy called inside onTick ends the loop here, and that frame is
                // not painted.
                if (!running) {
                    break;
                }
                // Flags raised by lifecycle or by game code last only until here, so each is seen
                // during a single onTick.
                repaintAll = false;
                active = false;
                endFrame();
                // serviceRepaints waits until paint has copied the back buffer, so the next onTick
                // cannot draw into it during the copy.
                repaint();
                serviceRepaints();
                long spent = System.currentTimeMillis() - now;
                // Example: with the 58 ms frame time and 20 ms spent, the thread sleeps 38 ms;
                // with the limit off, or a frame that took 58 ms or more, it only yields.
                if (limitRate && spent < framePeriod) {
                    Thread.sleep(framePeriod - spent);
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
            // the loop ends when its thread is interrupted
        } finally {
            // A newer loop thread may have replaced loop; only the thread that still owns it
            // clears it.
            if (loop == Thread.currentThread()) {
                loop = null;
            }
        }
    }

    /** Runs the queued hide and show events; returns true when the game was shown again. */
    private boolean lifecycle() {
        boolean hide;
        boolean show;
        // The flags are taken and cleared under the lock, and the callbacks then run outside it,
        // so the event thread is not held up while they work.
        synchronized (keyLock) {
            hide = hidePending;
            show = showPending;
            hidePending = false;
            showPending = false;
        }
        // The hide runs before the show, so a hide and a show queued within one frame still call
        // activate, then deactivate, and raise active.
        if (hide) {
            interrupted = true;
            activate();
        }
        if (show) {
            deactivate();
            if (interrupted) {
                active = true;
            }
            interrupted = false;
        }
        return show;
    }

    /** The per-frame hook; GameScreen's override calls it through super. */
    protected void onTick() {
        updateState();
    }

    public abstract void updateState();

    /** Called on the loop thread after the canvas was hidden (or the MIDlet paused). */
    public abstract void activate();

    /** Called on the loop thread when the canvas is shown again. */
    public abstract void deactivate();

    /** Stops the frame loop (it ends after the current frame) and closes the open pack. */
    public void destroy() {
        // Does not wait for the loop thread; the loop sees running cleared at its next check.
        running = false;
        closePack();
    }

    protected void hideNotify() {
        // Runs on the event thread and only queues the event; from the next frame the loop runs
        // activate, then naps instead of ticking.
        synchronized (keyLock) {
            hidden = true;
            hidePending = true;
        }
    }

    protected void showNotify() {
        synchronized (keyLock) {
            // A show with no earlier hide queues nothing, so the first appearance of the canvas
            // calls neither callback.
            if (hidden) {
                hidden = false;
                showPending = true;
            }
        }
    }

    /** Shows the back buffer turned 90 degrees clockwise: game (x, y) lands on (239 - y, x). */
    protected void paint(Graphics g) {
        Image img = background;
        if (img != null) {
            // TRANS_ROT90 turns the 400x240 region into a 240x400 one whose top left corner sits
            // at the screen origin.
            g.drawRegion(img, 0, 0, WIDTH, HEIGHT, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Sets frame pacing: limit on or off, the lowest and the highest frame rate. */
    public static void configure(boolean limit, int minFps, int maxFps) {
        limitRate = limit;
        // Rates of zero or below leave the old values and so never divide by zero. Example:
        // configure(true, 10, 20) sets 50 ms frames and slotBase 50, and caps frameDelta at 100
        // ms.
        if (maxFps > 0) {
            framePeriod = slotBase = 1000 / maxFps;
        }
        if (minFps > 0) {
            maxDelta = 1000 / minFps;
        }
    }

    /** Drops this frame's one-shot input: release edges, the action, the last key, the soft key. */
    public static void endFrame() {
        synchronized (keyLock) {
            // Only release edges go back to 0; held counts stay for the next latch to raise.
            for (int a = 0; a < keyStates.length; a++) {
                if (keyStates[a] < 0) {
                    keyStates[a] = 0;
                }
            }
            // Cleared so that code running between frames reads no action, no key and no soft key
            // release.
            currentAction = -1;
            lastKey = 0;
            softkeyPressed = false;
        }
    }

    // ---------------------------------------------------------------- screen

    public static int screenWidth() {
        return WIDTH;
    }

    public static int screenHeight() {
        return HEIGHT;
    }

    /**
     * The helpers without a Graphics argument all draw on the current screenGraphics, so replacing
     * it redirects them; the overloads taking g ignore it.
     */
    public static void setColor(int rgb) {
        screenGraphics.setColor(rgb);
    }

    public static int getColor() {
        return screenGraphics.getColor();
    }

    public static void fillRect(int x, int y, int w, int h) {
        screenGraphics.fillRect(x, y, w, h);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h) {
        screenGraphics.drawRect(x, y, w, h);
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        screenGraphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static void setClip(int x, int y, int w, int h) {
        screenGraphics.setClip(x, y, w, h);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static int getClipX() {
        return screenGraphics.getClipX();
    }

    public static int getClipY() {
        return screenGraphics.getClipY();
    }

    public static int getClipWidth() {
        return screenGraphics.getClipWidth();
    }

    public static int getClipHeight() {
        return screenGraphics.getClipHeight();
    }

    /**
     * Draws region (x, y, w, h) of img at (x, y) on the draw target. When img is the back buffer and
     * the target is the back buffer itself, the region is pushed to the display instead.
     */
    public static void drawImage(Image img, int x, int y, int w, int h) {
        // Drawing the back buffer onto its own Graphics at the same place would leave the pixels
        // unchanged, so this case means showing that region and flushes it instead.
        if (img == background && screenGraphics == bufferGraphics) {
            flushRegion(screenGraphics, x, y, w, h);
            return;
        }
        // Source and destination corners are the same point (x, y), so the region lands at its own
        // position on the target.
        screenGraphics.drawRegion(img, x, y, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Pushes region (x, y, w, h) of the back buffer to the display now. */
    public static void flushRegion(Graphics g, int x, int y, int w, int h) {
        GameBase c = self;
        if (c == null) {
            return;
        }
        // the region turned like the picture: game (x, y) is screen (HEIGHT - y - h, x)
        c.repaint(HEIGHT - y - h, x, h, w);
        // Waits until that paint is done. Example: game region (10, 20, 50, 30) becomes screen
        // area (190, 10, 30, 50), game rows 20 to 49 landing on screen columns 219 down to 190.
        c.serviceRepaints();
    }

    /** Pushes the whole back buffer to the display now. */
    public static void flushScreen() {
        GameBase c = self;
        if (c == null) {
            return;
        }
        // Usable in the middle of onTick, so the picture appears before the loop's own repaint at
        // the end of the frame.
        c.repaint();
        c.serviceRepaints();
    }

    // ---------------------------------------------------------------- keys

    public static void clearKeyMap() {
        synchronized (keyLock) {
            // Drops every mapping; FIRE and the left soft key still reach actions 5 and 18 through
            // the defaults in actionOf.
            mapCount = 0;
            for (int a = 0; a < repeating.length; a++) {
                repeating[a] = false;
            }
        }
    }

    /** Maps a raw key code to an action; repeat lets a held key keep counting after resetKeys. */
    public static void mapKey(boolean repeat, int keyCode, int action) {
        synchronized (keyLock) {
            // Actions outside 0 to 23 are ignored, so they never index the per-action arrays.
            if (action < 0 || action >= keyStates.length) {
                return;
            }
            int i = 0;
            // Looks for the code among the used slots, so mapping a code again replaces its
            // action: mapKey(false, -1, 2) then mapKey(true, -1, 3) leaves one entry, -1 to 3.
            while (i < mapCount && mapCodes[i] != keyCode) {
                i++;
            }
            // i reaches 32 only when every slot holds another code, so a new code beyond the 32nd
            // is dropped.
            if (i == mapCodes.length) {
                return;
            }
            if (i == mapCount) {
                mapCount++;
            }
            mapCodes[i] = keyCode;
            mapActions[i] = action;
            repeating[action] = repeat;
        }
    }

    /** The action of a raw key code: the key map first, then FIRE (-5) = 5, left soft (-6) = 18. */
    private static int actionOf(int keyCode) {
        // The map is searched before the defaults, so mapping -5 or -6 overrides them; codes with
        // no action give -1 and only reach getLastKey.
        for (int i = 0; i < mapCount; i++) {
            if (mapCodes[i] == keyCode) {
                return mapActions[i];
            }
        }
        if (keyCode == -5) {
            return 5;
        }
        if (keyCode == -6) {
            return 18;
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        synchronized (keyLock) {
            int a = actionOf(keyCode);
            if (a >= 0) {
                // hit is raised only when the key goes from up to down, so a duplicate press event
                // for a key already down does not lift a consumption made by clearKey.
                if (!down[a]) {
                    hit[a] = true;
                }
                down[a] = true;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (keyLock) {
            int a = actionOf(keyCode);
            if (a >= 0) {
                // releasedCode is stored even for keys without an action, so getLastKey also
                // reports unmapped keys.
                down[a] = false;
            }
            releasedCode = keyCode;
        }
    }

    /** Turns the key events since the last frame into keyStates, the action and the last key. */
    private static void latchKeys() {
        synchronized (keyLock) {
            // When several actions are released in one frame, the loop leaves the highest index in
            // currentAction.
            currentAction = -1;
            for (int a = 0; a < keyStates.length; a++) {
                int s = keyStates[a];
                if (hit[a]) {
                    // a fresh press ends any earlier consumption
                    blocked[a] = false;
                    noEdge[a] = false;
                }
                // Example: a key held across three latches reads 1, 2, 3, while a blocked key
                // reads 0 for as long as it is held.
                if (down[a] || hit[a]) {
                    s = blocked[a] ? 0 : (s > 0 ? s + 1 : 1);
                } else {
                    // A release yields -1 for one frame only if the key was counting and no
                    // consumption asked for silence; both consumption flags are then lifted.
                    s = (s > 0 && !noEdge[a]) ? -1 : 0;
                    blocked[a] = false;
                    noEdge[a] = false;
                    if (s < 0) {
                        currentAction = a;
                    }
                }
                hit[a] = false;
                keyStates[a] = s;
            }
            // a key pressed and released within one frame is held this frame and released in the
            // next one, so its code waits for that frame too
            int r = actionOf(releasedCode);
            if (r >= 0 && keyStates[r] > 0) {
                lastKey = 0;
            } else {
                lastKey = releasedCode;
                releasedCode = 0;
            }
            // Only action 18 has a built-in key; action 19 reads as a soft key only once some code
            // is mapped to it.
            softkeyPressed = keyStates[18] < 0 || keyStates[19] < 0;
        }
    }

    private static boolean inRange(int action) {
        return action >= 0 && action < keyStates.length;
    }

    /**
     * Actions outside 0 to 23 read as idle instead of throwing.
     */
    public static boolean isHeld(int action) {
        return inRange(action) && keyStates[action] > 0;
    }

    public static boolean wasReleased(int action) {
        return inRange(action) && keyStates[action] < 0;
    }

    /** True while the action is held or in the frame of its release. */
    public static boolean isKeyPressed(int action) {
        return inRange(action) && keyStates[action] != 0;
    }

    /** Consumes one action: its state is 0 until the key is pressed again. */
    public static void clearKey(int action) {
        // Example: clearKey(5) while FIRE is held keeps keyStates[5] at 0 through the hold and
        // gives no release frame; the next press counts from 1 again.
        if (!inRange(action)) {
            return;
        }
        synchronized (keyLock) {
            keyStates[action] = 0;
            blocked[action] = true;
            noEdge[action] = true;
            // Called in a release frame, it also withdraws getAction and, for actions 18 and 19,
            // softkeyPressed, while getLastKey still reports the raw code.
            if (currentAction == action) {
                currentAction = -1;
            }
            if (action == 18 || action == 19) {
                softkeyPressed = false;
            }
        }
    }

    /** Consumes all input; held keys mapped as repeating count again from 1. */
    public static void resetKeys() {
        synchronized (keyLock) {
            // Example: a held arrow mapped as repeating reads 1, 2, ... again from the next latch,
            // while a held FIRE not so mapped stays 0 until pressed anew; every key loses its next
            // release edge.
            for (int a = 0; a < keyStates.length; a++) {
                keyStates[a] = 0;
                blocked[a] = !repeating[a];
                noEdge[a] = true;
            }
            currentAction = -1;
            lastKey = 0;
            softkeyPressed = false;
        }
    }

    /** The same as resetKeys. */
    public static void flushInput() {
        resetKeys();
    }

    /** The same as resetKeys. */
    public static void clearKeys() {
        resetKeys();
    }

    /** The action whose key was released this frame, -1 if none. */
    public static int getAction() {
        return currentAction;
    }

    /** The raw code of the key released this frame, 0 if none. */
    public static int getLastKey() {
        return lastKey;
    }

    // ---------------------------------------------------------------- lifecycle

    /** Ends the MIDlet. */
    public static void quitApp() {
        // Clearing running first stops the loop after the current frame; notifyDestroyed then ends
        // the MIDlet without calling destroyApp.
        running = false;
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    /** Returns t as an unchecked exception to throw (Errors are thrown here). */
    protected static RuntimeException rethrow(Throwable t) {
        // Meant as throw rethrow(t): a RuntimeException comes back unchanged, an Error is thrown
        // from inside, and any other Throwable is wrapped in a RuntimeException carrying only
        // t.toString().
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t.toString());
    }

    public static void vibrate(int ms) {
        if (display != null) {
            display.vibrate(ms);
        }
    }

    public static void freeMemory() {
        System.gc();
    }

    /** A random int in [min, max); min when the range is empty. */
    public static int random(int min, int max) {
        // Example: random(3, 7) gives 3, 4, 5 or 6, while random(5, 5) and random(7, 3) give the
        // min.
        if (max <= min) {
            return min;
        }
        return min + rng.nextInt(max - min);
    }

    /** The indices of values in ascending order of value (equal values keep their order). */
    public static int[] sortOrder(int[] values) {
        // An insertion sort over indices; the strict > stops at equal values, which keeps their
        // order. Example: {30, 10, 20} gives {1, 2, 0}. values is not changed, and the time grows
        // with the square of its length.
        int n = values.length;
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            int j = i;
            while (j > 0 && values[order[j - 1]] > values[i]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        return order;
    }

    // ---------------------------------------------------------------- resources

    private static byte[] readResource(String name) {
        // Null when the resource is absent; a read error prints its stack trace and also gives
        // null. The stream is closed in both cases.
        InputStream in = GameBase.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads until read reports no more bytes, so a resource of length 0 gives an empty
            // array, not null.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /** Makes pack name ("/N") the current one. */
    public static void openPack(String name) {
        // Only the name is stored; nothing is opened or checked until an entry is read.
        pack = name;
    }

    public static void closePack() {
        pack = null;
    }

    /** The same as openPack. */
    public static void openArchive(String name) {
        openPack(name);
    }

    /** The same as closePack. */
    public static void closeArchive() {
        closePack();
    }

    /** The pack read while none is open. */
    public static void setResourcePath(String name) {
        defaultPack = name;
    }

    private static String entryName(int entry, String ext) {
        // Example: pack "/3", entry 7 and ".bin" give "/3/7.bin". Null when neither an open pack
        // nor a default pack is set, or when the entry is negative.
        String p = pack != null ? pack : defaultPack;
        if (p == null || entry < 0) {
            return null;
        }
        return new StringBuffer(p).append('/').append(entry).append(ext).toString();
    }

    /** The raw bytes of entry i of the current pack (i.txt, i.bin or i.wav), null if none. */
    public static byte[] readBytes(int entry) {
        // The extensions are tried in this order and the first resource found wins, so 7.txt hides
        // 7.bin and 7.wav.
        String[] ext = {".txt", ".bin", ".wav"};
        for (int i = 0; i < ext.length; i++) {
            String name = entryName(entry, ext[i]);
            // A null name for one extension means null for all of them, so returning at once skips
            // the other lookups.
            if (name == null) {
                return null;
            }
            byte[] data = readResource(name);
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    /**
     * The typed array of text entry i.txt: byte[], short[], int[], byte[][] or int[][] (null if the
     * entry is missing).
     */
    public static Object readData(int entry) {
        String name = entryName(entry, ".txt");
        byte[] raw = name == null ? null : readResource(name);
        if (raw == null) {
            return null;
        }
        // Tables are always decoded as UTF-8, whatever setEncoding chose for the text banks.
        String text = decode(raw, "UTF-8");
        String type = null;
        int[][] rows = new int[16][];
        int rowCount = 0;
        int pos = 0;
        // Lines are split on \n and trimmed, which also drops \r; blank lines and lines starting
        // with # are skipped, the first line left names the type, and each later line is one row.
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end).trim();
            pos = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (type == null) {
                type = line;
                continue;
            }
            // The row table doubles when full, so any number of rows fits.
            if (rowCount == rows.length) {
                int[][] grown = new int[rows.length * 2][];
                System.arraycopy(rows, 0, grown, 0, rowCount);
                rows = grown;
            }
            // A row of just "-" is an empty row, which keeps row numbering in the two-level types;
            // a malformed token throws NumberFormatException out of readData.
            rows[rowCount++] = line.equals("-") ? new int[0] : parseNumbers(line);
        }
        // A file with nothing but blanks and comments has no type line and gives null.
        if (type == null) {
            return null;
        }
        // Example: "int[][]" followed by "1 2" and "-" gives {{1, 2}, {}}. byte[][] casts each
        // value, so 200 becomes -56.
        if (type.equals("byte[][]") || type.equals("int[][]")) {
            boolean bytes = type.equals("byte[][]");
            byte[][] b = bytes ? new byte[rowCount][] : null;
            int[][] v = bytes ? null : new int[rowCount][];
            for (int r = 0; r < rowCount; r++) {
                if (bytes) {
                    b[r] = new byte[rows[r].length];
                    for (int k = 0; k < rows[r].length; k++) {
                        b[r][k] = (byte) rows[r][k];
                    }
                } else {
                    v[r] = rows[r];
                }
            }
            return bytes ? (Object) b : (Object) v;
        }
        // The flat types join all rows in order, so line breaks only serve layout. Example:
        // "short[]" with rows "1 2" and "3" gives {1, 2, 3}.
        int total = 0;
        for (int r = 0; r < rowCount; r++) {
            total += rows[r].length;
        }
        int[] all = new int[total];
        int k = 0;
        for (int r = 0; r < rowCount; r++) {
            System.arraycopy(rows[r], 0, all, k, rows[r].length);
            k += rows[r].length;
        }
        if (type.equals("int[]")) {
            return all;
        }
        if (type.equals("short[]")) {
            short[] s = new short[total];
            for (int i = 0; i < total; i++) {
                s[i] = (short) all[i];
            }
            return s;
        }
        if (type.equals("byte[]")) {
            byte[] b = new byte[total];
            for (int i = 0; i < total; i++) {
                b[i] = (byte) all[i];
            }
            return b;
        }
        // Any other type name throws, naming both the type and the entry file.
        throw new IllegalArgumentException("unknown entry type " + type + " in " + name);
    }

    /** The numbers of a line, separated by spaces, tabs or commas (decimal, or hex with 0x). */
    private static int[] parseNumbers(String line) {
        int[] out = new int[8];
        int n = 0;
        int i = 0;
        int len = line.length();
        while (i < len) {
            char c = line.charAt(i);
            // Spaces, commas, tabs and carriage returns separate tokens, and runs of them count as
            // one, so "1,,2" gives two numbers.
            if (c == ' ' || c == ',' || c == '\t' || c == '\r') {
                i++;
                continue;
            }
            int start = i;
            while (i < len && (c = line.charAt(i)) != ' ' && c != ',' && c != '\t' && c != '\r') {
                i++;
            }
            String tok = line.substring(start, i);
            // The minus sign is taken off before the hex prefix is checked, so "-0x10" gives -16.
            // Long.parseLong followed by a cast to int keeps the low 32 bits, so "0xFFFFFFFF"
            // gives -1.
            boolean neg = tok.startsWith("-");
            String digits = neg ? tok.substring(1) : tok;
            int v;
            if (digits.startsWith("0x") || digits.startsWith("0X")) {
                v = (int) Long.parseLong(digits.substring(2), 16);
            } else {
                v = (int) Long.parseLong(digits);
            }
            if (n == out.length) {
                int[] grown = new int[n * 2];
                System.arraycopy(out, 0, grown, 0, n);
                out = grown;
            }
            out[n++] = neg ? -v : v;
        }
        // Copied to an array of exact length, since callers use the length as the row length.
        int[] exact = new int[n];
        System.arraycopy(out, 0, exact, 0, n);
        return exact;
    }

    /** A little-endian 4-byte int at off. */
    public static int readInt(byte[] buf, int off) {
        // Example: bytes 1, 2, 0, 0 give 513. The & 0xff keeps the sign of each byte from
        // spreading into the higher bits.
        return (buf[off] & 0xff) | (buf[off + 1] & 0xff) << 8 | (buf[off + 2] & 0xff) << 16
                | (buf[off + 3] & 0xff) << 24;
    }

    /** Stores v as a little-endian 4-byte int at off. */
    public static void writeInt(byte[] buf, int off, int v) {
        // The inverse of readInt: each cast keeps the low 8 bits of its shift. buf needs four
        // bytes from off, or ArrayIndexOutOfBoundsException follows.
        buf[off] = (byte) v;
        buf[off + 1] = (byte) (v >> 8);
        buf[off + 2] = (byte) (v >> 16);
        buf[off + 3] = (byte) (v >> 24);
    }

    // ---------------------------------------------------------------- text banks

    public static void setEncoding(String enc) {
        // Affects only banks parsed later; banks already held in the cache keep their old
        // decoding.
        encoding = enc;
    }

    private static String decode(byte[] raw, String enc) {
        try {
            // An encoding name the platform lacks falls back to the default encoding instead of
            // failing.
            return new String(raw, enc);
        } catch (Exception e) {
            return new String(raw);
        }
    }

    /** Parses bank file lang/bank.txt (lines id=text, \n escapes); null if missing. */
    private static String[] parseBank(String lang, int bank) {
        byte[] raw = readResource(new StringBuffer(lang).append('/').append(bank).append(".txt").toString());
        if (raw == null) {
            return null;
        }
        String text = decode(raw, encoding);
        int[] ids = new int[64];
        String[] texts = new String[64];
        int n = 0;
        int maxId = -1;
        int pos = 0;
        // A byte order mark is skipped only at the very start of the file.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            pos = 1;
        }
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end);
            pos = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            // Lines with no '=' or with '=' first are skipped; the text is everything after the
            // first '=', untrimmed, so it may itself contain '='.
            if (line.length() == 0 || line.charAt(0) == '#' || eq <= 0) {
                continue;
            }
            int id;
            try {
                // Only the id is trimmed, so "12 = Fold" gives id 12 and the text " Fold"; ids
                // that fail to parse are skipped.
                id = Integer.parseInt(line.substring(0, eq).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            // Negative ids are skipped, since they would index outside the bank array.
            if (id < 0) {
                continue;
            }
            if (n == ids.length) {
                int[] gi = new int[n * 2];
                String[] gt = new String[n * 2];
                System.arraycopy(ids, 0, gi, 0, n);
                System.arraycopy(texts, 0, gt, 0, n);
                ids = gi;
                texts = gt;
            }
            // A repeated id keeps the text of its last line, since the fill loop below writes in
            // file order.
            ids[n] = id;
            texts[n] = unescape(line.substring(eq + 1));
            n++;
            if (id > maxId) {
                maxId = id;
            }
        }
        // Example: lines "0=Call" and "3=Fold" give an array of 4 whose slots 1 and 2 are null and
        // read as "" through getString. With no valid line maxId stays -1 and the array is empty.
        String[] bankStrings = new String[maxId + 1];
        for (int i = 0; i < n; i++) {
            bankStrings[ids[i]] = texts[i];
        }
        return bankStrings;
    }

    /** Turns the two characters \n into a newline. */
    private static String unescape(String s) {
        // Example: the characters a, backslash, n, b become a, a newline and b; only the
        // backslash-n pair is replaced, and other backslashes stay.
        int i = s.indexOf("\\n");
        if (i < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int from = 0;
        while (i >= 0) {
            sb.append(s.substring(from, i)).append('\n');
            from = i + 2;
            i = s.indexOf("\\n", from);
        }
        sb.append(s.substring(from));
        return sb.toString();
    }

    /** Makes bank b of language lang the current one getString reads. */
    public static void loadStrings(String lang, int bank) {
        String[] s = null;
        // The cache is used only when lang matches the read-ahead language and that bank's slot is
        // filled; otherwise the bank is parsed again and not stored in the cache.
        if (lang.equals(cacheLanguage) && bank >= 0 && bank < cache.length) {
            s = cache[bank];
        }
        if (s == null) {
            s = parseBank(lang, bank);
        }
        // A missing bank leaves an empty array, so every getString afterwards gives "" instead of
        // failing.
        strings = s != null ? s : new String[0];
    }

    /** The same as loadStrings. */
    public static void loadText(String lang, int bank) {
        loadStrings(lang, bank);
    }

    /** Reads bank b of language lang ahead, so a later loadStrings takes it from memory. */
    public static void cacheStrings(String lang, int bank) {
        // A new language drops every bank read ahead for the old one.
        if (!lang.equals(cacheLanguage)) {
            cache = new String[8][];
            cacheLanguage = lang;
        }
        // A negative bank only switches the cache language.
        if (bank < 0) {
            return;
        }
        // The cache grows to bank + 1 slots, so any bank number can be read ahead.
        if (bank >= cache.length) {
            String[][] grown = new String[bank + 1][];
            System.arraycopy(cache, 0, grown, 0, cache.length);
            cache = grown;
        }
        // A missing bank file stores null, so loadStrings falls back to reading the file again.
        cache[bank] = parseBank(lang, bank);
    }

    /** The same as getString. */
    public static String getText(int id) {
        return getString(id);
    }

    /** String id of the current bank, "" when the bank lacks it. */
    public static String getString(int id) {
        String[] s = strings;
        if (id < 0 || id >= s.length || s[id] == null) {
            return "";
        }
        return s[id];
    }

    // ---------------------------------------------------------------- record stores

    /** The record of store name, null when the store is absent or empty. */
    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            // false keeps an absent store from being created; the exception that follows is caught
            // and gives null.
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() == 0) {
                return null;
            }
            // Takes the first id the enumeration yields; saveRecord keeps one record per store, so
            // this is that record.
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            int id = e.nextRecordId();
            e.destroy();
            return rs.getRecord(id);
        } catch (Exception e) {
            // Any failure gives null, and the store is still closed in finally.
            return null;
        } finally {
            close(rs);
        }
    }

    /** Writes data as the single record of store name, creating the store when needed. */
    public static void saveRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // An empty store gets its first record; otherwise the first enumerated record is
            // overwritten, so repeated saves never add records.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                RecordEnumeration e = rs.enumerateRecords(null, null, false);
                int id = e.nextRecordId();
                e.destroy();
                rs.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
            // Failures, a null data among them, are printed and not rethrown, so the caller gets
            // no signal.
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    /**
     * Errors while closing are ignored, so the finally blocks that call this never throw.
     */
    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
