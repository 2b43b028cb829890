/*
 * Steers the game with Host key presses and taps aimed at rectangles read by reflection from
 * GameScreen's private statics. toProfiles boots the game and must run first. newProfile and toMap
 * then act on whatever profile slot the cursor is on at profile selection, and each step checks
 * screenId so a wrong screen fails at once.
 */
import java.lang.reflect.Field;

/**
 * Drives GloftTHM2 into the career through its own menus (language, sound prompt, title, main menu
 * row 28) and reads GameScreen's private statics for the career tests.
 */
final class Career {
    private Career() {
    }

    /**
     * getDeclaredField finds only fields declared on GameScreen itself, and get(null) reads them
     * as statics. Any failure, such as a wrong name, is rethrown unchecked so the calling test
     * fails at that line.
     */
    static Object get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        Object v = get(name);
        // Booleans become 1 or 0 so flags compare like numbers; any other value must be a Number,
        // or the cast throws.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static int screen() {
        return num("screenId");
    }

    /** Profile stat k of the slot (the career's int[3][28] betTable). */
    static int[] stats(int slot) {
        // Returns the game's own row array, so a write such as stats(0)[1] = 5000 changes the live
        // bankroll.
        return ((int[][]) get("betTable"))[slot];
    }

    static byte[] record(int slot) {
        // The record name is "poker10" followed by the slot, so slot 0 reads "poker100".
        return GameBase.loadRecord("poker10" + slot);
    }

    /** Boots, picks English, sound off, leaves the title, opens Career: profile selection (screen 98). */
    static void toProfiles() {
        Host.boot();
        if (!Host.waitState(46, 30000)) throw new AssertionError("no language list");
        Host.frames(5);
        // Taps the centre of the rectangle, x + w/2 and y + h/2: a rect {40, 60, 100, 20} is
        // tapped at (90, 70).
        int[] r = ((int[][]) get("buttonRects"))[0];
        Host.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
        if (!Host.waitState(5, 10000)) throw new AssertionError("no sound prompt");
        Host.frames(5);
        r = ((int[][]) get("gridCells"))[1];
        Host.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
        if (!Host.waitState(7, 40000)) throw new AssertionError("no title");
        // Any touch leaves the title, so the point only has to fall on the screen.
        Host.tap(200, 120);
        if (!Host.waitState(9, 10000)) throw new AssertionError("no main menu");
        Host.frames(5);
        // One row down from the main menu's first row, then FIRE opens the career; the screenId
        // check catches a changed menu layout.
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        if (screen() != 98) throw new AssertionError("career opened screen " + screen());
    }

    /** Touches the on-screen key of a name-entry letter ('A'..'Z'), DEL (26) or OK (27). */
    static void nameKey(int k) {
        int[] r = ((int[][]) get("downKeys"))[k];
        // Taps 15 pixels in from the key's top-left corner rather than its centre.
        Host.tap(r[0] + 15, r[1] + 15);
    }

    static void touchName(String name) {
        for (int i = 0; i < name.length(); i++) {
            // Letters map by offset from 'A': 'E' gives key 4. Only 'A' to 'Z' give letter keys;
            // other characters give indices outside 0..25.
            nameKey(name.charAt(i) - 'A');
        }
    }

    /** From profile selection: fills the empty slot under the cursor as name and default look. */
    static void newProfile(String name) {
        // The first FIRE opens name entry on the empty slot; after OK, the second FIRE accepts the
        // default look.
        Host.key(Host.FIRE);
        touchName(name);
        nameKey(27);
        Host.key(Host.FIRE);
        if (screen() != 98) throw new AssertionError("look not saved: screen " + screen());
    }

    /** From profile selection: picks the slot under the cursor and plays: the career map (screen 4). */
    static void toMap() {
        // The first FIRE picks the slot and the second plays; three frames let the map come up
        // before screenId is read.
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        Host.frames(3);
        if (screen() != 4) throw new AssertionError("no map: screen " + screen());
    }

    /** Holds a key for n frames. */
    static void hold(int keyCode, int n) {
        // Press and release are separated by n frames, so code that reacts to a held key sees it
        // held for all of them; the 3 frames after release let the release take effect.
        Host.screen.keyPressed(keyCode);
        Host.frames(n);
        Host.screen.keyReleased(keyCode);
        Host.frames(3);
    }
}
