import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Local stand-in for the online portal module. The real module is an outside library that talks to
 * its own server; neither the library nor the server can be had here. This replacement has only the
 * members GameScreen calls. It reports no connection and, in host state 21, shows its own screen over
 * the game's back buffer: a title, a message that no connection is available and a Back entry. Back
 * (key or touch) makes handleKey return true, which hands control back to the game's menus.
 */
public final class Connection {

    // Action codes GameScreen passes to handleKey in state 21 (from its abilityCodes table).
    private static final int KEY_SELECT = 25;
    private static final int KEY_BACK = 26;

    // Per game language index (EN, FR, DE, ES, IT, PT, PL): the Back label, then title and message
    // of each page. Without a server the stand-in has one page, the no-connection notice (page 0).
    private static final String[][] TEXTS = {
            {"Back", "Connection", "No connection is available."},
            {"Retour", "Connexion", "Aucune connexion disponible."},
            {"Zur\u00fcck", "Verbindung", "Keine Verbindung verf\u00fcgbar."},
            {"Atr\u00e1s", "Conexi\u00f3n", "No hay conexi\u00f3n disponible."},
            {"Indietro", "Connessione", "Nessuna connessione disponibile."},
            {"Voltar", "Conex\u00e3o", "Nenhuma conex\u00e3o dispon\u00edvel."},
            {"Wstecz", "Po\u0142\u0105czenie", "Brak dost\u0119pnego po\u0142\u0105czenia."},
    };

    private static Display display;
    private static MIDlet midlet;
    private static int width;
    private static int height;

    private static Image background;
    private static int mode;
    private static int language;
    private static String caption = "";
    // shown: the screen has been painted since it was entered, so touches are its own; pressed: a
    // touch went down on Back and has not left it; leaving: Back was chosen by touch.
    private static boolean shown;
    private static boolean pressed;
    private static boolean leaving;

    private Connection() {
    }

    public static void init(Display d, MIDlet m, int w, int h) {
        display = d;
        midlet = m;
        width = w;
        height = h;
    }

    // The module is usable once the host has handed it its MIDlet.
    public static boolean isEnabled() {
        return midlet != null;
    }

    // Its screen can be opened once it has a Display and a screen size to lay out.
    public static boolean activate() {
        return display != null && width > 0 && height > 0;
    }

    // There is no server behind this stand-in, so there is never a connection.
    public static boolean isConnected() {
        return false;
    }

    public static void reset() {
        background = null;
        mode = 0;
        caption = "";
        shown = false;
        pressed = false;
        leaving = false;
    }

    // The mode picks the page the screen opens on; a page the stand-in lacks shows page 0.
    public static void setMode(int m) {
        mode = m;
    }

    // The host passes its live back buffer, which paint draws into, so a copy is kept.
    public static void setBackground(Image img) {
        background = img == null ? null : Image.createImage(img);
    }

    // The host hands over a line of text to show while the screen is open and its language index.
    public static void write(String text, int lang) {
        caption = text == null ? "" : text;
        language = lang;
    }

    public static void paint(Graphics g) {
        String[] text = TEXTS[language < 0 || language >= TEXTS.length ? 0 : language];
        int p = mode >= 0 && mode <= (text.length - 3) >> 1 ? 2 * mode + 1 : 1;
        shown = true;
        int bx = (width >> 1) - 150;
        int by = (height >> 1) - 90;
        g.setClip(0, 0, width, height);
        // Without a copy the back buffer still holds the game's last screen, and the box covers the
        // same area every frame, so it is drawn over as it is.
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x1C2430);
        g.fillRect(bx, by, 300, 180);
        g.setColor(0xFFFFFF);
        g.drawRect(bx, by, 299, 179);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.drawString(text[p], width >> 1, by + 10, Graphics.TOP | Graphics.HCENTER);
        g.drawLine(bx + 10, by + 16 + font.getHeight(), bx + 289, by + 16 + font.getHeight());
        int y = by + 26 + font.getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);
        // The page's message and then the written caption, wrapped at spaces to the box width.
        String s = text[p + 1] + (caption.trim().length() > 0 ? " " + caption.trim() : "");
        int start = 0;
        while (start < s.length()) {
            int end = s.length();
            while (font.stringWidth(s.substring(start, end)) > 280) {
                int space = s.lastIndexOf(' ', end - 1);
                if (space <= start) break;
                end = space;
            }
            g.drawString(s.substring(start, end), width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight();
            start = end + 1;
        }
        g.setColor(pressed ? 0x80A0C0 : 0x406080);
        g.fillRect((width >> 1) - 50, by + 140, 100, 30);
        g.setColor(0xFFFFFF);
        g.drawRect((width >> 1) - 50, by + 140, 99, 29);
        g.drawString(text[0], width >> 1, by + 155 - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    // Back is the screen's only entry, so up, down, left and right have nothing to move to; select
    // and back choose it, as does a touch released on it. True tells the host to leave state 21.
    public static boolean handleKey(int code) {
        if (code == KEY_SELECT || code == KEY_BACK || leaving) {
            reset();
            return true;
        }
        return false;
    }

    private static boolean onBack(int x, int y) {
        int by = (height >> 1) - 90 + 140;
        return x >= (width >> 1) - 50 && x < (width >> 1) + 50 && y >= by && y < by + 30;
    }

    public static void onPointerPressed(int x, int y) {
        pressed = shown && onBack(x, y);
    }

    public static void onPointerDragged(int x, int y) {
        pressed = pressed && onBack(x, y);
    }

    public static void onPointerReleased(int x, int y) {
        if (pressed && onBack(x, y)) {
            leaving = true;
        }
        pressed = false;
    }
}
