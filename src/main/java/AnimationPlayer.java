/*
 * Steps a sprite animation on a fixed clock and also runs a small two-channel WAV player. update
 * turns elapsed milliseconds into ticks, tick moves the step on once it has lasted the duration
 * the sprite gives it, advance handles the wrap-around and the loop count, and paint draws the
 * current step's frame at the stored position. The sound side is static and shared by every
 * instance. allocate sizes the per-sound arrays and must run first: until then load, preload and
 * play return without doing anything. load and play build the players lazily, and update must be
 * called regularly so that finished channels are freed.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Instances play the animations of a Sprite. The static side is the sound manager: sounds are
 * the WAV entries of a pack (pack "/6" is the folder 6/, sound n the file 6/n.wav), played on two
 * channels, 0 for music and 1 for effects.
 */
public class AnimationPlayer {

    /** Length of one animation tick, in ms; step durations are counted in ticks. */
    static final int TICK_MS = 80;

    public int flags;
    private Sprite sprite;
    /**
     * -1 means no animation: paint draws nothing, and tick, advance and getFrame treat the player
     * as idle.
     */
    private int anim = -1;
    private int step;
    /**
     * The number of plays still to run; -1 repeats forever.
     */
    private int loops;
    private boolean done;
    /**
     * ticks counts the ticks spent on the current step, and elapsed holds the milliseconds not yet
     * turned into ticks.
     */
    private int ticks;
    private int elapsed;
    private int x;
    private int y;

    public AnimationPlayer() {
    }

    void setSprite(Sprite s) {
        sprite = s;
    }

    Sprite getSprite() {
        return sprite;
    }

    /** Starts animation anim from its first step; loops -1 repeats forever, n > 0 plays it n times. */
    void setAnimation(int anim, int loops) {
        // Any negative id becomes -1, so the idle checks compare against a single value. The step,
        // the tick count and the leftover time all restart, so the new animation begins from a
        // clean state.
        this.anim = anim < 0 ? -1 : anim;
        this.loops = loops;
        step = 0;
        ticks = 0;
        elapsed = 0;
        done = false;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The layer byte of a HUD event is also its draw-flag byte. */
    void setLayer(int layerByte) {
        flags = layerByte;
    }

    void paint() {
        paint(x, y);
    }

    void paint(int x, int y) {
        // The position passed in is kept, so a later paint() without arguments draws at the same
        // place.
        this.x = x;
        this.y = y;
        if (sprite == null || anim < 0) {
            return;
        }
        sprite.drawFrame(GameBase.screenGraphics, sprite.getAnimFrame(anim, step), x, y, flags);
    }

    void update(int ms) {
        elapsed += ms;
        // The backlog is capped at 64 ticks (5120 ms), so a long pause does not run hundreds of
        // steps in one call. Example: with elapsed at 0, ms = 200 gives two ticks and leaves 40 ms
        // over.
        if (elapsed > TICK_MS * 64) {
            elapsed = TICK_MS * 64;
        }
        while (elapsed >= TICK_MS) {
            elapsed -= TICK_MS;
            tick();
        }
    }

    /** One tick: the step moves on once it has lasted its duration. */
    void tick() {
        if (anim < 0 || done) {
            return;
        }
        // With no sprite the duration is 0, so every tick calls advance. A step with a duration of
        // 1 also moves on every tick.
        if (++ticks >= getFrameDuration()) {
            ticks = 0;
            advance(1);
        }
    }

    void advance(int steps) {
        if (anim < 0 || done) {
            return;
        }
        int length = sprite == null ? 0 : sprite.getAnimLength(anim);
        // An animation with no frames, or with no sprite, ends at once unless it loops forever.
        if (length == 0) {
            done = loops >= 0;
            return;
        }
        for (int i = 0; i < steps && !done; i++) {
            // Loop count example: with loops = 2, the first wrap gives --loops = 1, so the step
            // goes back to 0; the second wrap gives 0, so it stops on the last step. With loops 0
            // or 1 the animation plays once, and with -1 it never stops.
            if (++step >= length) {
                if (loops < 0 || --loops > 0) {
                    step = 0;
                } else {
                    step = length - 1;
                    done = true;
                }
            }
        }
    }

    int getFrame() {
        return anim < 0 ? -1 : step;
    }

    int getFrameDuration() {
        if (sprite == null || anim < 0) {
            return 0;
        }
        return sprite.getAnimDuration(anim, step);
    }

    boolean isDone() {
        return done;
    }

    int getAnimation() {
        return anim;
    }

    // ------------------------------------------------------------------ sound manager

    private static byte[][] soundData;
    /**
     * players holds one player per sound id, built from soundData. soundMs holds each sound's play
     * time from wavLength, which is used to time the channels.
     */
    private static javax.microedition.media.Player[] players;
    private static int[] soundMs;
    /**
     * Per channel: the id of the sound playing (-1 when idle), the currentTimeMillis time at which
     * it counts as finished, and its player.
     */
    private static final int[] channelSound = {-1, -1};
    private static final long[] channelEnd = new long[2];
    private static final javax.microedition.media.Player[] channelPlayer = new javax.microedition.media.Player[2];

    static void allocate(int n) {
        // The players of the previous set are closed before the arrays are replaced. The sound
        // bytes go with the old array, so every sound must be loaded again.
        releaseAll();
        soundData = new byte[n][];
        players = new javax.microedition.media.Player[n];
        soundMs = new int[n];
    }

    /** Reads sound id of the pack and creates its player. */
    static void load(String pack, int id) {
        if (soundData == null || id < 0 || id >= soundData.length) {
            return;
        }
        // The bytes are read and measured only once. A missing resource leaves the entry null, and
        // play then ignores that id.
        if (soundData[id] == null) {
            soundData[id] = readSound(pack, id);
            if (soundData[id] == null) {
                return;
            }
            soundMs[id] = wavLength(soundData[id]);
        }
        createPlayer(id);
    }

    /** Loads sound id and prefetches it, so that it starts without delay. */
    static void preload(String pack, int id) {
        load(pack, id);
        if (players != null && id >= 0 && id < players.length && players[id] != null) {
            try {
                // prefetch acquires the player's resources so that start begins at once. A failure
                // here is ignored, and play still works, though it may start late.
                players[id].prefetch();
            } catch (Throwable e) {
            }
        }
    }

    static void unload(int id) {
        if (soundData == null || id < 0 || id >= soundData.length) {
            return;
        }
        // Any channel still playing this sound is stopped first, so no channel keeps a player that
        // is about to be closed.
        for (int ch = 0; ch < 2; ch++) {
            if (channelSound[ch] == id) {
                stop(ch);
            }
        }
        closePlayer(id);
        soundData[id] = null;
    }

    /** Plays sound id on channel ch; loops 0 repeats until stopped, n > 0 plays it n times; volume 0..100. */
    static void play(int ch, int id, int loops, int volume, int prio) {
        if (ch < 0 || ch > 1 || soundData == null || id < 0 || id >= soundData.length || soundData[id] == null) {
            return;
        }
        javax.microedition.media.Player p = players[id];
        if (p == null) {
            p = createPlayer(id);
        }
        channelSound[ch] = id;
        channelPlayer[ch] = p;
        // With loops n > 0 the channel ends after n times the sound's length: a 1500 ms sound
        // played twice ends 3000 ms from now. With loops 0 or less the channel never times out.
        // The channel is claimed even when no player could be made; it then stays busy until that
        // time.
        channelEnd[ch] = loops <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + (long) soundMs[id] * loops;
        if (p == null) {
            return;
        }
        try {
            // A sound still running is restarted from its beginning.
            if (p.getState() == javax.microedition.media.Player.STARTED) {
                p.stop();
            }
            p.setMediaTime(0);
        } catch (Throwable e) {
        }
        try {
            // setLoopCount(-1) loops the player without end, and the VolumeControl level is
            // 0..100. The stop and rewind above sit in their own try block, so a failure there
            // does not prevent the start.
            p.setLoopCount(loops <= 0 ? -1 : loops);
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
            p.start();
        } catch (Throwable e) {
        }
    }

    static boolean isActive(int ch) {
        if (ch < 0 || ch > 1 || channelSound[ch] < 0) {
            return false;
        }
        javax.microedition.media.Player p = channelPlayer[ch];
        int state = -1;
        try {
            if (p != null) {
                state = p.getState();
            }
        } catch (Throwable e) {
        }
        // The channel ends when its time is up, or when its player reports it has stopped (CLOSED is
        // not trusted: some implementations report it for every player).
        if (System.currentTimeMillis() >= channelEnd[ch]
                || state == javax.microedition.media.Player.PREFETCHED
                || state == javax.microedition.media.Player.REALIZED) {
            // Clearing the channel here is what frees it for getCurrent and for the once-a-frame
            // update.
            channelSound[ch] = -1;
            channelPlayer[ch] = null;
            return false;
        }
        return true;
    }

    static void stop(int ch) {
        if (ch < 0 || ch > 1) {
            return;
        }
        javax.microedition.media.Player p = channelPlayer[ch];
        // The channel is cleared before its player is stopped, so the channel is freed even if
        // stop throws.
        channelSound[ch] = -1;
        channelPlayer[ch] = null;
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable e) {
            }
        }
    }

    static void stopAll() {
        stop(0);
        stop(1);
    }

    /** Silences both channels and frees every player; the sound data stays, so play rebuilds them. */
    static void releaseAll() {
        stopAll();
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            closePlayer(i);
        }
    }

    static int getCurrent(int ch) {
        return isActive(ch) ? channelSound[ch] : -1;
    }

    /** Once a frame: ends the channels whose sound has finished. */
    static void update() {
        isActive(0);
        isActive(1);
    }

    private static javax.microedition.media.Player createPlayer(int id) {
        if (players[id] != null) {
            return players[id];
        }
        try {
            // The player is built from the cached bytes and realized at once. Any failure leaves
            // the slot null, so the next load or play tries again.
            javax.microedition.media.Player p = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), "audio/x-wav");
            if (p != null) {
                p.realize();
            }
            players[id] = p;
        } catch (Throwable e) {
            players[id] = null;
        }
        return players[id];
    }

    private static void closePlayer(int id) {
        if (players == null || players[id] == null) {
            return;
        }
        try {
            players[id].close();
        } catch (Throwable e) {
        }
        players[id] = null;
    }

    private static byte[] readSound(String pack, int id) {
        InputStream in = null;
        try {
            in = AnimationPlayer.class.getResourceAsStream(pack + "/" + id + ".wav");
            if (in == null) {
                return null;
            }
            // The resource is read into a buffer that doubles whenever it fills (1024, 2048, ...),
            // and exactly n bytes are then copied out. A full buffer is always grown before the
            // next read, so read is never asked for 0 bytes.
            byte[] buf = new byte[1024];
            int n = 0, r;
            while ((r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
                if (n == buf.length) {
                    byte[] g = new byte[n * 2];
                    System.arraycopy(buf, 0, g, 0, n);
                    buf = g;
                }
            }
            byte[] data = new byte[n];
            System.arraycopy(buf, 0, data, 0, n);
            return data;
        } catch (Exception e) {
            // Any read failure returns null, the same as a missing file; the stream is closed
            // either way.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // Play time of a RIFF WAVE file in ms: the data chunk size over the byte rate of the fmt chunk.
    private static int wavLength(byte[] d) {
        int byteRate = 0, dataSize = 0;
        // Chunks start after the 12-byte RIFF header. Each chunk has a four-byte id and a
        // little-endian size, and its body is padded to an even length. The byte rate sits 8 bytes
        // into the fmt body, at p + 16. Example: a byte rate of 88200 and a data chunk of 176400
        // bytes give 2000 ms. A size that reads as negative stops the walk.
        for (int p = 12; p + 8 <= d.length; ) {
            int size = le32(d, p + 4);
            if (d[p] == 'f' && d[p + 1] == 'm' && d[p + 2] == 't' && p + 20 <= d.length) {
                byteRate = le32(d, p + 16);
            } else if (d[p] == 'd' && d[p + 1] == 'a' && d[p + 2] == 't' && d[p + 3] == 'a') {
                dataSize = size;
            }
            if (size < 0) {
                break;
            }
            p += 8 + size + (size & 1);
        }
        // The product is taken as a long because, in an int, dataSize * 1000 would overflow for
        // data above about 2 MB. Without an fmt chunk the length is 0 ms.
        return byteRate <= 0 ? 0 : (int) ((long) dataSize * 1000 / byteRate);
    }

    private static int le32(byte[] d, int p) {
        return (d[p] & 0xFF) | (d[p + 1] & 0xFF) << 8 | (d[p + 2] & 0xFF) << 16 | (d[p + 3] & 0xFF) << 24;
    }
}
