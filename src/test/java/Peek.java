/*
 * Reflection helpers over GameScreen's static fields. get looks a field up by name, makes it
 * accessible and reads it with a null receiver because the field is static; i and b unbox the
 * value. menuRow and selectedRow combine menuStack, stackDepth, menuTable and activeItem, and
 * heard drives one key and samples an audio channel.
 */
import java.lang.reflect.Field;

/** Reads the private statics of GameScreen that the UI tests check (the game keeps its state there). */
final class Peek {
    private Peek() {
    }

    static Object get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int i(String name) {
        // Casting to Number lets byte, short and int fields be read the same way.
        return ((Number) get(name)).intValue();
    }

    static boolean b(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    /** The menu row whose children the current menu screen lists. */
    static int menuRow() {
        return ((int[]) get("menuStack"))[i("stackDepth")];
    }

    /** The menu row of the selected child of the current menu. */
    static int selectedRow() {
        // Child row ids start at column 6, indexed by activeItem: activeItem 1 under root row 0
        // reads menuTable[0][7], which MenuTest expects to be 28.
        return ((short[][]) get("menuTable"))[menuRow()][6 + i("activeItem")];
    }

    /**
     * Presses and releases a key (the menus act on the release) and watches channel ch for the next
     * 400 ms: true when sound id was seen on it. The silent placeholder effects last 100 ms.
     */
    static boolean heard(int ch, int id, int keyCode) {
        Host.screen.keyPressed(keyCode);
        Host.frames(2);
        Host.screen.keyReleased(keyCode);
        boolean seen = false;
        long end = System.currentTimeMillis() + 400;
        // Sampling every 2 ms keeps a 100 ms effect from slipping between samples; the trailing
        // frames let the menu settle before the next step.
        while (!seen && System.currentTimeMillis() < end) {
            seen = AnimationPlayer.getCurrent(ch) == id;
            Host.sleep(2);
        }
        Host.frames(3);
        return seen;
    }
}
