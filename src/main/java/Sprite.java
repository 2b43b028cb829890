/*
 * Loads a text sprite description into modules, frames, animations and palettes, then draws frames
 * by building each module's image in the current palette on first use and blitting it with the
 * mirror flags. Built images live per sprite in instanceCache; when the sprite has a pool bank
 * they are also tracked in shared static banks, which evict their oldest slot once full and clear
 * that image in its owner. Remap tables read from variant blobs redirect module indices at draw
 * time. As a font, the same object measures, wraps and draws strings with a device font, palette
 * escapes and a char map, leaving sizes in static fields.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Sprite entry format (pack entries N/i.txt, read by GameBase.readBytes and handed to load(data, 0)).
 *
 * Plain ASCII text, one record per line. Blank lines and lines starting with '#' are skipped.
 * Numbers are decimal, or hexadecimal with a 0x prefix. A record keyword may carry a repeat
 * count, "f*52 ..." being 52 identical frame records. Records of one kind are numbered in the
 * order they appear, from 0.
 *
 *   sprite                       first record of an image sprite
 *   font SIZE STYLE LH LS GAP    first record of a font: the glyph art is missing, so the text is
 *                                drawn with the device font of the given MIDP SIZE (0 medium,
 *                                8 small, 16 large) and STYLE (0 plain, 1 bold, 2 italic); LH is
 *                                the line height lines step by (the entry picks a device font
 *                                that fits it), LS the gap between lines, GAP the spacing the
 *                                device glyph widths already hold (setCharSpacing adds only what
 *                                exceeds it)
 *   m W H [C [F]]                module: a W x H box. C is the palette entry it is drawn with, as
 *                                a 1-pixel outline, or filled when F is 1 (a background that text is
 *                                drawn on); without C (or -1) the module draws nothing
 *   f [MODULE DX DY]...          frame: parts given as triples, the part's box has its top-left
 *                                corner at (DX, DY) from the frame origin; a bare "f" is empty
 *   a [FRAME TICKS]...           animation: steps given as pairs, TICKS in 80 ms units
 *   p RGB [RGB]...               palette: its entries as 0xRRGGBB (fonts use entry 0 for text)
 *
 * Variant data (pack blobs handed to loadPalette(slot, data)) use the same line rules:
 *
 *   remap M0 M1 M2 ...           module i is drawn as module Mi; modules past the list as
 *                                themselves
 *
 * Text drawn by a font: '\n' starts a new line; a backslash followed by a digit N switches the
 * rest of the string to palette N and is not drawn. Characters the char map (setCharMap: pairs
 * of first and last code points) does not cover advance by a space and draw nothing.
 */
public class Sprite {

    /**
     * One array per bank; each slot holds palette << 10 | module of a built image, or -1 when
     * empty. Example: palette 2, module 5 gives 2053.
     */
    static short[][] cacheKeys;
    /**
     * The sprite whose instanceCache holds the image of the slot at the same index in cacheKeys;
     * dropping a slot clears that image.
     */
    static Sprite[][] cacheOwners;
    /**
     * Occupied slots per bank: register adds one, and dropSlot subtracts one only for a slot that
     * held a key.
     */
    static int[] cacheCounts;
    /**
     * Per bank, the slot the next eviction takes once no slot is empty; it walks the slots
     * round-robin.
     */
    private static int[] cacheNext;

    /**
     * Size of the last text measured or laid out by any font sprite, shared by all instances and
     * read through lastWidth and lastHeight.
     */
    static int lastTextWidth;
    static int lastTextHeight;

    int paletteCount;
    /**
     * Indexed by variant slot; each table maps a module index to the module drawn in its place.
     */
    short[][] remapTables;
    /**
     * Built images as [palette][module], sized by load; null until buildImage fills them, and null
     * again after an eviction or freeImage.
     */
    Image[][] instanceCache;

    private int moduleCount;
    private short[] moduleW;
    private short[] moduleH;
    /**
     * Palette entry per module, plus 64 when the module is filled, or -1 when it draws nothing;
     * null after freeSourceData.
     */
    private byte[] moduleColor;
    /**
     * Once true, buildImage builds nothing more, so only images already in instanceCache can be
     * drawn.
     */
    private boolean sourceFreed;

    private int frameCount;
    /**
     * Per frame, flat triples of module, dx, dy; the bounds arrays below are derived from them by
     * load.
     */
    private short[][] frameParts;
    private short[] frameX;
    private short[] frameY;
    private short[] frameW;
    private short[] frameH;

    private int animCount;
    /**
     * Per animation, flat pairs of frame and ticks.
     */
    private short[][] animSteps;

    private int[][] palettes;
    /**
     * Palette used for module images and for text colour; text escapes change it during a draw,
     * and the draw restores it afterwards.
     */
    private int palette;
    /**
     * Index into remapTables; -1 means no remap.
     */
    private int variant = -1;
    /**
     * Cache bank that register records built images in; -1 keeps them out of every bank.
     */
    private int pool = -1;

    private Font font;
    private int lineHeight;
    private int lineSpacing;
    /**
     * Spacing already present in device glyph widths; advance adds only the amount by which
     * charSpacing exceeds it.
     */
    private int charGap;
    private int charSpacing;
    /**
     * Pairs of inclusive first and last code points; null means every character is drawn.
     */
    private short[] charMap;

    public Sprite() {
    }

    /**
     * Creates the banks with no slots, so register records nothing until setPoolSize gives a bank
     * room.
     */
    static void initPools(int banks) {
        cacheKeys = new short[banks][0];
        cacheOwners = new Sprite[banks][0];
        cacheCounts = new int[banks];
        cacheNext = new int[banks];
    }

    static void setPoolSize(int bank, int slots) {
        // Resizing first empties the bank, clearing every image it tracked from its owner, then
        // starts with all slots free and the eviction cursor at slot 0.
        if (cacheCounts == null || bank < 0 || bank >= cacheCounts.length || slots < 0) {
            return;
        }
        for (int i = 0; i < cacheKeys[bank].length; i++) {
            dropSlot(bank, i);
        }
        cacheKeys[bank] = new short[slots];
        for (int i = 0; i < slots; i++) {
            cacheKeys[bank][i] = -1;
        }
        cacheOwners[bank] = new Sprite[slots];
        cacheCounts[bank] = 0;
        cacheNext[bank] = 0;
    }

    // Empties one slot, dropping the image its owner holds for it.
    private static void dropSlot(int bank, int slot) {
        // The key splits back into palette (key >> 10) and module (key & 0x3FF); the bound checks
        // keep it from indexing past the owner's current instanceCache.
        int key = cacheKeys[bank][slot];
        Sprite owner = cacheOwners[bank][slot];
        if (key >= 0) {
            if (owner != null && owner.instanceCache != null && (key >> 10) < owner.instanceCache.length
                    && (key & 0x3FF) < owner.instanceCache[key >> 10].length) {
                owner.instanceCache[key >> 10][key & 0x3FF] = null;
            }
            // Only a slot that held a key is subtracted from the count, which never drops below
            // zero.
            if (cacheCounts[bank] > 0) {
                cacheCounts[bank]--;
            }
        }
        cacheKeys[bank][slot] = -1;
        cacheOwners[bank][slot] = null;
    }

    static int lastWidth() {
        return lastTextWidth;
    }

    static int lastHeight() {
        return lastTextHeight;
    }

    // ------------------------------------------------------------------ loading

    public void load(byte[] data, int offset) {
        // Parses one line per pass: drops a trailing '\r', skips leading whitespace and blank or
        // '#' lines, reads the keyword with an optional *count, then every number, and appends the
        // record count times; unknown keywords are read and ignored.
        if (data == null) {
            return;
        }
        // Growable working arrays, doubled when full; they replace the sprite's fields only after
        // the whole text is read, so their lengths may exceed the counts nm, nf, na and np.
        short[] mw = new short[16], mh = new short[16];
        byte[] mc = new byte[16];
        short[][] fp = new short[16][];
        short[][] as = new short[8][];
        int[][] pal = new int[4][];
        int nm = 0, nf = 0, na = 0, np = 0;
        int[] nums = new int[64];
        int pos = offset;
        int end = data.length;
        while (pos < end) {
            int eol = pos;
            while (eol < end && data[eol] != '\n') {
                eol++;
            }
            int lineEnd = eol;
            // Drops the '\r' of a CRLF ending so it is not read as part of the last number.
            if (lineEnd > pos && data[lineEnd - 1] == '\r') {
                lineEnd--;
            }
            int p = pos;
            // The next line starts after the '\n'; setting it here lets the continue below skip a
            // line.
            pos = eol + 1;
            while (p < lineEnd && data[p] <= ' ') {
                p++;
            }
            if (p >= lineEnd || data[p] == '#') {
                continue;
            }
            int kw = p;
            while (p < lineEnd && data[p] > ' ' && data[p] != '*') {
                p++;
            }
            String word = new String(data, kw, p - kw);
            int repeat = 1;
            // A '*' right after the keyword carries the repeat count: "f*52" gives 52, while "f*"
            // with no digits gives 0 and adds no record.
            if (p < lineEnd && data[p] == '*') {
                p++;
                repeat = 0;
                while (p < lineEnd && data[p] >= '0' && data[p] <= '9') {
                    repeat = repeat * 10 + (data[p++] - '0');
                }
            }
            // Reads the numbers of the record.
            int n = 0;
            while (p < lineEnd) {
                // Numbers are separated by any run of whitespace or commas.
                while (p < lineEnd && (data[p] <= ' ' || data[p] == ',')) {
                    p++;
                }
                if (p >= lineEnd) {
                    break;
                }
                int s = p;
                while (p < lineEnd && data[p] > ' ' && data[p] != ',') {
                    p++;
                }
                // Doubling lets a record hold any number of values; a frame of 30 parts needs 90.
                if (n == nums.length) {
                    int[] grown = new int[n * 2];
                    System.arraycopy(nums, 0, grown, 0, n);
                    nums = grown;
                }
                nums[n++] = parseNumber(data, s, p);
            }
            for (int r = 0; r < repeat; r++) {
                if (word.equals("font")) {
                    // Font.getFont takes style before size, so the record's STYLE (nums[1]) and
                    // SIZE (nums[0]) are swapped here; a repeated font record only sets the same
                    // fields again.
                    font = Font.getFont(Font.FACE_SYSTEM, n > 1 ? nums[1] : Font.STYLE_PLAIN,
                            n > 0 ? nums[0] : Font.SIZE_MEDIUM);
                    lineHeight = n > 2 ? nums[2] : 0;
                    lineSpacing = n > 3 ? nums[3] : 0;
                    charGap = n > 4 ? nums[4] : 0;
                } else if (word.equals("m")) {
                    if (nm == mw.length) {
                        mw = growShort(mw);
                        mh = growShort(mh);
                        byte[] g = new byte[nm * 2];
                        System.arraycopy(mc, 0, g, 0, nm);
                        mc = g;
                    }
                    mw[nm] = (short) (n > 0 ? nums[0] : 0);
                    mh[nm] = (short) (n > 1 ? nums[1] : 0);
                    // Example: "m 8 8 3 1" stores 3 + 64 = 67, read back as filled with entry 3;
                    // "m 8 8" stores -1.
                    mc[nm] = (byte) (n > 2 ? nums[2] + (n > 3 && nums[3] == 1 ? 64 : 0) : -1);
                    nm++;
                } else if (word.equals("f")) {
                    if (nf == fp.length) {
                        fp = growTable(fp);
                    }
                    // A trailing incomplete triple is dropped: 7 numbers give 6 shorts, which is
                    // two parts.
                    short[] parts = new short[n / 3 * 3];
                    for (int i = 0; i < parts.length; i++) {
                        parts[i] = (short) nums[i];
                    }
                    fp[nf++] = parts;
                } else if (word.equals("a")) {
                    if (na == as.length) {
                        as = growTable(as);
                    }
                    // Same rounding for pairs: an odd last number is dropped.
                    short[] steps = new short[n / 2 * 2];
                    for (int i = 0; i < steps.length; i++) {
                        steps[i] = (short) nums[i];
                    }
                    as[na++] = steps;
                } else if (word.equals("p")) {
                    if (np == pal.length) {
                        int[][] g = new int[np * 2][];
                        System.arraycopy(pal, 0, g, 0, np);
                        pal = g;
                    }
                    // A palette keeps every number of its record as an entry.
                    int[] entries = new int[n];
                    System.arraycopy(nums, 0, entries, 0, n);
                    pal[np++] = entries;
                }
            }
        }
        moduleCount = nm;
        moduleW = mw;
        moduleH = mh;
        moduleColor = mc;
        sourceFreed = false;
        frameCount = nf;
        frameParts = fp;
        animCount = na;
        animSteps = as;
        paletteCount = np;
        palettes = pal;
        // Each load makes a fresh image cache with one slot per palette and module, clears the
        // variant tables and resets palette to 0 and variant to -1.
        instanceCache = new Image[np][nm];
        remapTables = null;
        palette = 0;
        variant = -1;
        // Frame bounds, from the boxes of the parts.
        frameX = new short[nf];
        frameY = new short[nf];
        frameW = new short[nf];
        frameH = new short[nf];
        // Bounds are the smallest box around the part boxes, using the sizes of unremapped
        // modules. Example: module 0 of 10x6 at (-4,-8) and module 1 of 4x4 at (2,0) give x -4, y
        // -8, width 10, height 12; a frame with no valid part gets 0, 0, 0, 0.
        for (int f = 0; f < nf; f++) {
            short[] parts = fp[f];
            int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
            boolean any = false;
            for (int i = 0; i < parts.length; i += 3) {
                int m = parts[i];
                // A part naming a module that does not exist adds nothing to the bounds.
                if (m < 0 || m >= nm) {
                    continue;
                }
                int px = parts[i + 1], py = parts[i + 2];
                if (!any || px < x1) x1 = px;
                if (!any || py < y1) y1 = py;
                if (!any || px + mw[m] > x2) x2 = px + mw[m];
                if (!any || py + mh[m] > y2) y2 = py + mh[m];
                any = true;
            }
            frameX[f] = (short) x1;
            frameY[f] = (short) y1;
            frameW[f] = (short) (x2 - x1);
            frameH[f] = (short) (y2 - y1);
        }
    }

    /**
     * Accepts an optional '-' and then decimal or 0x hex, stopping at the first character that is
     * not a digit of the radix: "-0x1F" gives -31 and "12px" gives 12, while "0x" alone reads as 0
     * because the prefix needs a digit after it.
     */
    private static int parseNumber(byte[] data, int s, int e) {
        boolean neg = false;
        if (s < e && data[s] == '-') {
            neg = true;
            s++;
        }
        int radix = 10;
        if (e - s > 2 && data[s] == '0' && (data[s + 1] == 'x' || data[s + 1] == 'X')) {
            radix = 16;
            s += 2;
        }
        int v = 0;
        for (; s < e; s++) {
            int d = Character.digit((char) data[s], radix);
            if (d < 0) {
                break;
            }
            v = v * radix + d;
        }
        return neg ? -v : v;
    }

    private static short[] growShort(short[] a) {
        // Doubles the capacity and keeps the contents; an empty array would stay empty, which is
        // why callers start from non-zero sizes.
        short[] g = new short[a.length * 2];
        System.arraycopy(a, 0, g, 0, a.length);
        return g;
    }

    private static short[][] growTable(short[][] a) {
        short[][] g = new short[a.length * 2][];
        System.arraycopy(a, 0, g, 0, a.length);
        return g;
    }

    // ------------------------------------------------------------------ image cache

    void setPool(int bank) {
        // Only images built after this call go into the new bank; earlier ones stay in the bank
        // they were recorded in.
        pool = bank;
    }

    /** Builds the images of modules firstModule..lastModule (-1: the last one) in palette pal. */
    void buildImage(int pal, int firstModule, int lastModule, int unused) {
        // Modules already built are skipped, so a repeated call only fills gaps; nothing is built
        // for a palette out of range or after freeSourceData.
        if (pal < 0 || pal >= paletteCount || sourceFreed) {
            return;
        }
        // A negative or too large lastModule means up to the last module.
        if (lastModule < 0 || lastModule >= moduleCount) {
            lastModule = moduleCount - 1;
        }
        for (int m = firstModule < 0 ? 0 : firstModule; m <= lastModule; m++) {
            if (instanceCache[pal][m] != null) {
                continue;
            }
            // The byte holds the entry plus 64 for filled modules; taking off 64 gives the entry,
            // so 67 becomes entry 3, filled.
            int c = moduleColor[m];
            boolean filled = c >= 64;
            c = filled ? c - 64 : c;
            int w = moduleW[m], h = moduleH[m];
            // Modules without a colour have no picture, so there is nothing to build.
            if (c < 0 || c >= palettes[pal].length || w <= 0 || h <= 0) {
                continue;
            }
            // Palette entries are 0xRRGGBB; the alpha byte makes them opaque, while pixels left at
            // 0 inside an outline stay transparent in an image created with alpha.
            int argb = 0xFF000000 | palettes[pal][c];
            int[] px = new int[w * h];
            for (int i = 0; filled && i < px.length; i++) {
                px[i] = argb;
            }
            // Top and bottom rows, then left and right columns, form the 1-pixel outline; for a
            // filled module they repaint pixels that are already set.
            for (int x = 0; x < w; x++) {
                px[x] = argb;
                px[(h - 1) * w + x] = argb;
            }
            for (int y = 0; y < h; y++) {
                px[y * w] = argb;
                px[y * w + w - 1] = argb;
            }
            instanceCache[pal][m] = Image.createRGBImage(px, w, h, true);
            // Recording comes after the image exists, so a later eviction can clear it through its
            // owner.
            register(pal, m);
        }
    }

    // Records a built image in this sprite's bank; a full bank gives up its oldest entry.
    private void register(int pal, int m) {
        int bank = pool;
        // A key holds the palette above bit 10 and the module in the 10 low bits.
        if (cacheCounts == null || bank < 0 || bank >= cacheCounts.length || cacheKeys[bank].length == 0
                || pal >= 32 || m >= 1024) {
            // A palette or module too large for the key leaves the image untracked, but it stays
            // in instanceCache.
            return;
        }
        // The first empty slot is used; when there is none, the slot at cacheNext is evicted and
        // the cursor moves on. Example: with 3 full slots and cacheNext 0, slot 0 is evicted and
        // cacheNext becomes 1.
        short[] keys = cacheKeys[bank];
        int slot = -1;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] < 0) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            slot = cacheNext[bank];
            dropSlot(bank, slot);
            cacheNext[bank] = (slot + 1) % keys.length;
        }
        // 31 << 10 | 1023 = 32767 is the largest key, so every key fits a non-negative short and
        // -1 stays free to mark an empty slot.
        keys[slot] = (short) (pal << 10 | m);
        cacheOwners[bank][slot] = this;
        cacheCounts[bank]++;
    }

    /** Ends the building: the module source is dropped, only the images built so far remain. */
    void freeSourceData() {
        sourceFreed = true;
        // paintModule then finds no image for modules never built and draws nothing for them.
        moduleColor = null;
    }

    Image getImage(int module, int pal) {
        // A module not built yet gives null; this lookup never builds it.
        if (pal < 0 || pal >= paletteCount || module < 0 || module >= moduleCount) {
            return null;
        }
        return instanceCache[pal][module];
    }

    void freeImage(int pal, int module) {
        if (pal < 0 || pal >= paletteCount || module < 0 || module >= moduleCount
                || instanceCache[pal][module] == null) {
            return;
        }
        instanceCache[pal][module] = null;
        if (cacheCounts == null) {
            return;
        }
        // The slot is matched by key and owner, since other sprites can hold the same key in the
        // same bank; only the first match in any bank is dropped.
        int key = pal << 10 | module;
        for (int bank = 0; bank < cacheCounts.length; bank++) {
            for (int i = 0; i < cacheKeys[bank].length; i++) {
                if (cacheKeys[bank][i] == key && cacheOwners[bank][i] == this) {
                    dropSlot(bank, i);
                    return;
                }
            }
        }
    }

    // ------------------------------------------------------------------ drawing

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        // Parts are drawn in list order, so later parts cover earlier ones.
        if (frame < 0 || frame >= frameCount || g == null) {
            return;
        }
        short[] parts = frameParts[frame];
        for (int i = 0; i < parts.length; i += 3) {
            // Remapping comes before the size lookup, so mirroring uses the size of the module
            // actually drawn.
            int m = remap(parts[i]);
            if (m < 0 || m >= moduleCount) {
                continue;
            }
            int px = parts[i + 1], py = parts[i + 2];
            if ((flags & 1) != 0) {
                // Mirroring reflects the part box about the origin: a 10-wide part at dx 2 spans
                // x+2..x+12 normally and x-12..x-2 with flag 1.
                px = -px - moduleW[m];
            }
            if ((flags & 2) != 0) {
                py = -py - moduleH[m];
            }
            paintModule(g, m, x + px, y + py, flags);
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        // The offset moves the origin before drawing, so the flags do not mirror it.
        drawFrame(g, frame, x + dx, y + dy, flags);
    }

    public void drawModule(Graphics g, int module, int x, int y, int flags) {
        int m = remap(module);
        if (m < 0 || m >= moduleCount || g == null) {
            return;
        }
        paintModule(g, m, x, y, flags);
    }

    private int remap(int module) {
        // A remap applies only when the variant names a loaded table and the module lies inside
        // that table; every other module is drawn as itself.
        if (remapTables != null && variant >= 0 && variant < remapTables.length && remapTables[variant] != null
                && module >= 0 && module < remapTables[variant].length) {
            return remapTables[variant][module];
        }
        return module;
    }

    // Draws module m with its top-left corner at (x, y), building its image on first use.
    private void paintModule(Graphics g, int m, int x, int y, int flags) {
        // Nothing is drawn while the current palette lies outside the loaded palettes.
        if (palette < 0 || palette >= paletteCount) {
            return;
        }
        Image img = instanceCache[palette][m];
        // The first draw of a module builds only that module's image, in the current palette.
        if (img == null) {
            buildImage(palette, m, m, -1);
            img = instanceCache[palette][m];
            if (img == null) {
                return;
            }
        }
        // Transforms of javax.microedition.lcdui.game.Sprite: 2 mirror, 1 mirror + rot180, 3 rot180.
        int transform = (flags & 3) == 1 ? 2 : (flags & 3) == 2 ? 1 : (flags & 3) == 3 ? 3 : 0;
        g.drawRegion(img, 0, 0, moduleW[m], moduleH[m], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ------------------------------------------------------------------ geometry

    int getFrameWidth(int frame) {
        return frame < 0 || frame >= frameCount ? 0 : frameW[frame];
    }

    int getFrameHeight(int frame) {
        return frame < 0 || frame >= frameCount ? 0 : frameH[frame];
    }

    int getFrameModuleCount(int frame) {
        return frame < 0 || frame >= frameCount ? 0 : frameParts[frame].length / 3;
    }

    int getFrameModule(int frame, int i) {
        if (i < 0 || i >= getFrameModuleCount(frame)) {
            return 0;
        }
        // Part i sits at offsets i*3, i*3+1 and i*3+2 of the frame's triples.
        return frameParts[frame][i * 3];
    }

    int getFrameModuleX(int frame, int i) {
        if (i < 0 || i >= getFrameModuleCount(frame)) {
            return 0;
        }
        return frameParts[frame][i * 3 + 1];
    }

    int getFrameModuleY(int frame, int i) {
        if (i < 0 || i >= getFrameModuleCount(frame)) {
            return 0;
        }
        return frameParts[frame][i * 3 + 2];
    }

    int getModuleTotal() {
        return moduleCount;
    }

    int getAnimLength(int anim) {
        // Two shorts per step, so the step count is half the array length.
        return anim < 0 || anim >= animCount ? 0 : animSteps[anim].length >> 1;
    }

    int getAnimFrame(int anim, int step) {
        if (step < 0 || step >= getAnimLength(anim)) {
            // A missing step gives -1 here, while getAnimDuration gives 0 for it.
            return -1;
        }
        return animSteps[anim][step << 1];
    }

    int getAnimDuration(int anim, int step) {
        if (step < 0 || step >= getAnimLength(anim)) {
            return 0;
        }
        return animSteps[anim][(step << 1) + 1];
    }

    /** Fills rect with the corners x1, y1, x2, y2 of step `step` of animation `anim` drawn at (x, y). */
    void computeBounds(int[] rect, int step, int anim, int x, int y, int flags) {
        // Uses the frame bounds computed by load, mirrored the way drawFrame mirrors parts; an
        // invalid step or frame gives the empty rectangle (x, y, x, y). Example: bounds x -4,
        // width 10 with flag 1 give x1 -6, so at x 100 the result spans 94..104.
        if (rect == null || rect.length < 4) {
            return;
        }
        int f = getAnimFrame(anim, step);
        int x1 = 0, y1 = 0, w = 0, h = 0;
        if (f >= 0 && f < frameCount) {
            x1 = frameX[f];
            y1 = frameY[f];
            w = frameW[f];
            h = frameH[f];
            if ((flags & 1) != 0) {
                x1 = -x1 - w;
            }
            if ((flags & 2) != 0) {
                y1 = -y1 - h;
            }
        }
        rect[0] = x + x1;
        rect[1] = y + y1;
        rect[2] = x + x1 + w;
        rect[3] = y + y1 + h;
    }

    // ------------------------------------------------------------------ palettes and variants

    void setPalette(int pal) {
        // Not range-checked here; modules and text are skipped while the value lies out of range.
        palette = pal;
    }

    int getPalette() {
        return palette;
    }

    void setVariant(int v) {
        // Any value is accepted; remap ignores one that names no table.
        variant = v;
    }

    int getRemapIndex() {
        return variant;
    }

    /** Reads a "remap" blob into remapTables[slot]. */
    void loadPalette(int slot, byte[] data) {
        // Slots 0 to 255 are accepted; the table array grows to slot + 1 and keeps the other
        // slots.
        if (slot < 0 || slot > 255 || data == null) {
            return;
        }
        if (remapTables == null || remapTables.length <= slot) {
            short[][] g = new short[slot + 1][];
            if (remapTables != null) {
                System.arraycopy(remapTables, 0, g, 0, remapTables.length);
            }
            remapTables = g;
        }
        // Every module maps to itself unless the blob says otherwise.
        short[] table = new short[moduleCount];
        for (int i = 0; i < moduleCount; i++) {
            table[i] = (short) i;
        }
        // idx is -1 until the first token, which is taken as the keyword without checking its
        // text; each later number sets the entry for module idx.
        int p = 0, idx = -1;
        while (p < data.length) {
            // A comment runs to the end of its line; the '\n' is then skipped as whitespace.
            if (data[p] == '#') {
                while (p < data.length && data[p] != '\n') {
                    p++;
                }
                continue;
            }
            if (data[p] <= ' ' || data[p] == ',') {
                p++;
                continue;
            }
            int s = p;
            while (p < data.length && data[p] > ' ' && data[p] != ',') {
                p++;
            }
            if (idx < 0) {
                idx = 0;    // the "remap" keyword
                continue;
            }
            int v = parseNumber(data, s, p);
            // Entries past the module count and targets outside it are ignored, so every stored
            // value is a module that exists when the blob is loaded. Example: "remap 2 1" sends
            // module 0 to 2 and keeps 1 as 1.
            if (idx < moduleCount && v >= 0 && v < moduleCount) {
                table[idx] = (short) v;
            }
            idx++;
        }
        // The table length is the module count at this moment; remap lets modules beyond it
        // through unchanged.
        remapTables[slot] = table;
    }

    // ------------------------------------------------------------------ fonts

    void setCharMap(short[] map) {
        // The array is kept as given, so later changes to it affect drawing.
        charMap = map;
    }

    void setCharSpacing(int px) {
        charSpacing = px;
    }

    int getCharSpacing() {
        return charSpacing;
    }

    int getLineHeight() {
        return lineHeight;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    void setLineSpacing(int px) {
        lineSpacing = px;
    }

    private boolean isMapped(char c) {
        // Ranges are inclusive and read as unsigned, so a pair can reach 0xFFFF; an odd last
        // element is ignored.
        if (charMap == null) {
            return true;
        }
        for (int i = 0; i + 1 < charMap.length; i += 2) {
            if (c >= (charMap[i] & 0xFFFF) && c <= (charMap[i + 1] & 0xFFFF)) {
                return true;
            }
        }
        return false;
    }

    private int advance(char c) {
        if (font == null) {
            return 0;
        }
        // Example: with charGap 1 and charSpacing 3 each character gets 2 extra pixels, while a
        // charSpacing at or below charGap adds nothing. Without a font every advance is 0.
        int extra = charSpacing > charGap ? charSpacing - charGap : 0;
        return (isMapped(c) ? font.charWidth(c) : font.charWidth(' ')) + extra;
    }

    private static boolean isEscape(String s, int i, int len) {
        // A backslash at the end of the range or before a non-digit is an ordinary character.
        return s.charAt(i) == '\\' && i + 1 < len && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
    }

    // Width of s[from, to), escapes excluded.
    private int textWidth(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            if (isEscape(s, i, to)) {
                // The escape's two characters take no width; i++ skips the digit.
                i++;
            } else {
                w += advance(s.charAt(i));
            }
        }
        return w;
    }

    void measure(String s) {
        // Results go to the shared statics, so they must be read before another text is measured.
        // Every line counts, even an empty one: "ab\ncd" with line height 12 and spacing 2 gives
        // height 2*12 + 2 = 26, and an empty string gives one line of width 0.
        lastTextWidth = 0;
        lastTextHeight = 0;
        if (s == null) {
            return;
        }
        int len = s.length(), lines = 1, start = 0;
        for (int i = 0; i <= len; i++) {
            if (i == len || s.charAt(i) == '\n') {
                int w = textWidth(s, start, i);
                if (w > lastTextWidth) {
                    lastTextWidth = w;
                }
                if (i < len) {
                    lines++;
                }
                start = i + 1;
            }
        }
        lastTextHeight = lines * getLineHeight() + (lines - 1) * lineSpacing;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        // Measuring first sets the statics even when nothing can be drawn, and gives the block
        // height that the vertical anchor needs.
        measure(s);
        if (s == null || g == null || font == null) {
            return;
        }
        int top = blockTop(y, anchor, lastTextHeight);
        // drawLine changes palette on escapes and the change carries into later lines; the
        // caller's palette is put back at the end.
        int saved = palette;
        int len = s.length(), start = 0;
        for (int i = 0; i <= len; i++) {
            if (i == len || s.charAt(i) == '\n') {
                // Each line is aligned on its own width, so centred lines are centred separately.
                drawLine(g, s, start, i, lineX(x, anchor, textWidth(s, start, i)), top);
                top += getLineHeight() + lineSpacing;
                start = i + 1;
            }
        }
        palette = saved;
    }

    private int blockTop(int y, int anchor, int height) {
        // Aligns the whole block: VCENTER takes off half the height and BOTTOM all of it, while
        // BASELINE uses only the device font's baseline, which places the first line.
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (height >> 1);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        if ((anchor & Graphics.BASELINE) != 0 && font != null) {
            return y - font.getBaselinePosition();
        }
        return y;
    }

    private static int lineX(int x, int anchor, int w) {
        // Horizontal anchor per line; LEFT or no horizontal flag keeps x.
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (w >> 1);
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        return x;
    }

    // Draws s[from, to) from (x, top); palette escapes switch the palette of what follows.
    private void drawLine(Graphics g, String s, int from, int to, int x, int top) {
        // Text colour is entry 0 of the current palette, set on the Graphics only when it differs
        // from the previous character's.
        g.setFont(font);
        int color = -1;
        for (int i = from; i < to; i++) {
            if (isEscape(s, i, to)) {
                // The digit after the backslash becomes the palette, so a backslash and 2 placed
                // before "ab" draw a and b in palette 2.
                palette = s.charAt(++i) - '0';
                continue;
            }
            char c = s.charAt(i);
            int adv = advance(c);
            // Spaces, unmapped characters and characters under an out-of-range palette still
            // advance but draw nothing.
            if (c != ' ' && isMapped(c) && palette >= 0 && palette < paletteCount && palettes[palette].length > 0) {
                if (color != palettes[palette][0]) {
                    color = palettes[palette][0];
                    g.setColor(color);
                }
                g.drawChar(c, x, top, Graphics.TOP | Graphics.LEFT);
            }
            x += adv;
        }
    }

    /**
     * Wraps s into lines at most maxW wide, breaking at spaces (inside a word when a word alone
     * is too wide) and at '\n'. Result: [0] = n lines, [1..n] line starts, [n+1..2n] line ends
     * (exclusive), [2n+1..3n] line widths. maxH does not limit the lines.
     */
    short[] wrapText(String s, int maxW, int maxH) {
        if (s == null) {
            // A null string gives zero lines.
            return new short[1];
        }
        int len = s.length();
        short[] starts = new short[16], ends = new short[16], widths = new short[16];
        // lastSpace is the latest space on the current line and wAtSpace the width before it, so a
        // break there leaves the space out of both lines.
        int n = 0, lineStart = 0, lineW = 0, lastSpace = -1, wAtSpace = 0;
        for (int i = 0; i <= len; i++) {
            boolean newline = i == len || s.charAt(i) == '\n';
            int breakAt = -1, nextStart = 0, width = 0;
            if (newline) {
                breakAt = i;
                nextStart = i + 1;
                width = lineW;
            } else if (isEscape(s, i, len)) {
                i++;
                continue;
            } else {
                char c = s.charAt(i);
                int adv = advance(c);
                // Overflow breaks only when the line already holds a character, so a character
                // wider than maxW still gets a line of its own.
                if (lineW + adv > maxW && i > lineStart) {
                    // Three cases: an overflowing space is itself the break and is dropped;
                    // otherwise the line breaks at its last space, dropping that; otherwise it
                    // breaks inside the word, before the current character.
                    if (c == ' ') {
                        breakAt = i;
                        nextStart = i + 1;
                        width = lineW;
                    } else if (lastSpace >= lineStart) {
                        breakAt = lastSpace;
                        nextStart = lastSpace + 1;
                        width = wAtSpace;
                    } else {
                        breakAt = i;
                        nextStart = i;
                        width = lineW;
                    }
                } else if (c == ' ') {
                    lastSpace = i;
                    wAtSpace = lineW;
                }
                lineW += adv;
                if (breakAt < 0) {
                    continue;
                }
            }
            // Example with 5-pixel characters and maxW 20: "ab cd ef" breaks at its spaces into
            // [0,2), [3,5) and [6,8), each 10 wide, giving {3, 0,3,6, 2,5,8, 10,10,10}.
            if (n == starts.length) {
                starts = growShort(starts);
                ends = growShort(ends);
                widths = growShort(widths);
            }
            starts[n] = (short) lineStart;
            ends[n] = (short) breakAt;
            widths[n] = (short) width;
            n++;
            lineStart = nextStart;
            // Resetting lastSpace keeps a break from going back to a space on an earlier line.
            lastSpace = -1;
            // What the current character leaves on the new line.
            lineW = newline ? 0 : textWidth(s, lineStart, i + 1);
        }
        // One array holds the count, then n starts, n ends and n widths; a '\n' ends a line and
        // belongs to none, so text ending in '\n' gets an empty last line.
        short[] r = new short[1 + 3 * n];
        r[0] = (short) n;
        System.arraycopy(starts, 0, r, 1, n);
        System.arraycopy(ends, 0, r, 1 + n, n);
        System.arraycopy(widths, 0, r, 1 + 2 * n, n);
        return r;
    }

    /** Returns s wrapped to maxW with '\n' between the lines. */
    String wrapText(String s, int maxW) {
        if (s == null) {
            return null;
        }
        short[] r = wrapText(s, maxW, 0);
        int n = r[0];
        // Lines are cut by raw indices, so palette escapes stay in the text; each original '\n'
        // and each dropped break space becomes one '\n'.
        StringBuffer sb = new StringBuffer(s.length() + n);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(s.substring(r[1 + i], r[1 + n + i]));
        }
        return sb.toString();
    }

    /** Draws lines firstLine .. firstLine+lineCount-1 (lineCount -1: to the last) of a wrapText result. */
    void drawWrappedString(Graphics g, String s, short[] breaks, int x, int y, int firstLine, int lineCount,
            int anchor) {
        lastTextWidth = 0;
        lastTextHeight = 0;
        if (s == null || breaks == null || breaks.length == 0) {
            return;
        }
        int n = breaks[0];
        if (n <= 0 || breaks.length < 1 + 3 * n) {
            return;
        }
        // A negative firstLine starts at 0; a negative or too large lineCount runs to the last
        // line.
        int first = firstLine < 0 ? 0 : firstLine;
        int last = lineCount < 0 || first + lineCount > n ? n : first + lineCount;
        if (first >= last) {
            return;
        }
        int len = s.length();
        int count = last - first;
        int step = getLineHeight() + lineSpacing;
        // Same height as measure gives: 3 lines of height 12 with spacing 2 give 3*14 - 2 = 40.
        lastTextHeight = count * step - lineSpacing;
        for (int i = first; i < last; i++) {
            if (breaks[1 + 2 * n + i] > lastTextWidth) {
                lastTextWidth = breaks[1 + 2 * n + i];
            }
        }
        // Sizes are set before this check, so a null Graphics only measures.
        if (g == null || font == null) {
            return;
        }
        int saved = palette;
        // The palette escapes of the lines skipped still apply.
        int skipTo = breaks[1 + first] < len ? breaks[1 + first] : len;
        for (int i = 0; i < skipTo; i++) {
            if (isEscape(s, i, len)) {
                palette = s.charAt(++i) - '0';
            }
        }
        int top = blockTop(y, anchor, lastTextHeight);
        for (int i = first; i < last; i++) {
            int from = breaks[1 + i], to = breaks[1 + n + i];
            // A line whose indices do not fit s is not drawn and takes no vertical space.
            if (from < 0 || to > len || from > to) {
                continue;
            }
            drawLine(g, s, from, to, lineX(x, anchor, breaks[1 + 2 * n + i]), top);
            top += step;
        }
        palette = saved;
    }

    // ------------------------------------------------------------------ other names of the members above

    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags);
    }

    void draw(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags);
    }

    void paint(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags);
    }

    void paint(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, frame, x, y, flags, dx, dy);
    }

    void paintFrameEx(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, frame, x, y, flags, dx, dy);
    }

    /** The line height of a font. */
    int getWidth() {
        return getLineHeight();
    }

    /** The line spacing of a font. */
    int getHeight() {
        return getLineSpacing();
    }

    void setText(String s) {
        // Only measures; the text is not stored.
        measure(s);
    }

    void setSecondary(int pal) {
        // Sets the main palette, the one used by both modules and text.
        setPalette(pal);
    }
}
