/*
 * Collects the URLs from the emulator's Message listener into a shared Vector. The listener thread
 * appends to it and url reads from it, and Vector's synchronized methods let both threads use it.
 */
import java.util.Vector;

/**
 * The URLs the game hands to the host with platformRequest. MicroEmulator's headless host answers a
 * request by reporting "MIDlet requests that the device handle the following URL: ..." to its Message
 * listeners (on a thread of its own); this listens there. Call listen() before the game runs.
 */
final class HostRequests {
    static final Vector<String> urls = new Vector<String>();
    private static boolean listening;

    private HostRequests() {
    }

    /**
     * The flag keeps repeat calls from adding a second listener.
     */
    static synchronized void listen() {
        if (!listening) {
            listening = true;
            org.microemu.app.ui.Message.addListener((level, title, text, e) -> {
                String mark = "following URL: ";
                // Keeps the text after the marker and ignores all other messages.
                if (text != null && text.indexOf(mark) >= 0) {
                    urls.addElement(text.substring(text.indexOf(mark) + mark.length()));
                }
            });
        }
    }

    /** Waits up to ms for the n-th request (0-based); null if it did not come. */
    static String url(int n, long ms) {
        long end = System.currentTimeMillis() + ms;
        // n is 0-based, so the wait lasts until more than n URLs have arrived.
        while (urls.size() <= n && System.currentTimeMillis() < end) {
            Host.sleep(10);
        }
        return urls.size() > n ? urls.elementAt(n) : null;
    }
}
