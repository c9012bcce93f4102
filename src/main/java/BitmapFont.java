/*
 * Renders text with a bitmap font and loads the localized string tables that text comes from, all
 * through static state shared by every method. decodeTable turns raw font bytes into a state array
 * that saveState and restoreState move in and out of the static fields, and setGraphics must
 * supply the target before anything is drawn. Drawing and measuring share drawRun: setRange picks
 * the character span, the drawing flag switches between a pass that only sums advances and a pass
 * that blits glyph parts with drawRegion, and every public caller resets the span to (0, -1)
 * afterwards. loadHeader must run before setLocale, loadLocale, getTextSource or getCharSource,
 * since it sizes the per-table and per-slot arrays they read; tables share slot buffers and
 * slotOwner records which table a slot holds. selectLocale picks a locale index from the
 * Force-Locale application property and the device locale, and needs setMidlet first.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {
    
    /**
     * Font metric and orientation bytes: drawRun reads [2] as the ascent, getLineHeight adds [1],
     * [2] and [3], getCharAdvance uses [4] and [5], and setAnchor derives the direction masks [8]
     * (text advance) and [9] (line step) from the base values [0] and [6] and stores the
     * drawRegion transform in [7].
     */
    private static byte[] header;
    private static Object image;
    /**
     * Offset into data of each glyph record, indexed by the key getGlyph finds; the last entry is
     * -1 and stands for a missing glyph.
     */
    private static short[] glyphIndex;
    /**
     * Glyph records: an advance byte, a part count byte, then six bytes per part (source x, source
     * y, signed left, signed top, width, height).
     */
    private static byte[] data;
    /**
     * Entry 0 lists the character codes in ascending order for binarySearch; entries 1 to 18 are
     * optional 256-entry tables from a single-byte code to a glyph key, null when their bit in the
     * decodeTable mask is clear.
     */
    private static short[][] codeTables;
    /**
     * Character span for drawRun and computeLineBreaks, set through setRange; (0, -1) selects the
     * whole text.
     */
    private static int lineStart = 0;
    private static int lineLength = -1;
    /**
     * False during a measuring pass, in which drawRun only sums advances into advance.
     */
    private static boolean drawing = true;
    /**
     * Total advance of the last run drawRun walked; measureText returns it, and drawRun reads it
     * after its own measuring pass to apply the anchor.
     */
    private static int advance;
    /**
     * Length of glyphIndex including the trailing -1, so glyphCount - 1 is the not-found key.
     */
    private static int glyphCount;
    /**
     * Glyph parts are drawn only while this is -1, the value decodeTable and saveState store.
     */
    private static int currentIndex;
    /**
     * Scratch array for computeLineBreaks when the caller passes none; its 100 entries hold at
     * most 97 line starts besides the count, end and marker.
     */
    private static short[] breakBuffer;
    /**
     * Loaded text bytes and string offsets per slot; slot 0 holds the header strings of every
     * locale.
     */
    private static byte[][] textData;
    private static short[][] offsets;
    /**
     * Slot each table loads into; several tables may share one slot.
     */
    private static byte[] tableIndex;
    /**
     * Top two bits of each table's descriptor byte; with bit 64 set the table is read from locale
     * 0's data whatever the current locale, and any set bit makes getCharSource use encoding 0.
     */
    private static byte[] flags;
    /**
     * 0 reads every table from one resource per locale, 1 from one resource per locale and table.
     */
    private static byte formatType;
    /**
     * Text size in bytes of each table for each locale, indexed [locale][table].
     */
    private static short[][] byteSizes;
    /**
     * Number of strings in each table; each table stores one more offset than strings.
     */
    private static short[] stringCounts;
    /**
     * Indexed by slot, like tableSizes below: the largest byte size and offset count of any table
     * and locale using that slot, so one buffer fits any of them.
     */
    private static short[] slotByteSizes;
    private static short[] tableSizes;
    /**
     * Table whose data the slot currently holds.
     */
    private static byte[] slotOwner;
    /**
     * -1 until setLocale accepts an index.
     */
    private static byte currentLocale = -1;
    /**
     * Encoding of each locale, which getCharSource puts on the text and drawRun uses as the
     * codeTables index.
     */
    private static byte[] localeEncodings;
    private static String[] localeNames;
    private static byte[] localeExtra;
    private static Graphics graphics;
    private static MIDlet midlet;
     
    public static Object decodeTable(Image imgSet, byte[] data) {
        short glyphCount = 0;
        short partCount = 0;
        byte[] fontHeader = new byte[10];
        int tableMask;
        short[][] tables = null;
        short[] glyphOffsets = null;
        byte[] glyphs = null;

        Object[] ret = null;
        // Any other first byte makes the method return null.
        if (data[0] == 32) {
            // 24-bit mask, one bit per optional 256-entry code table.
            tableMask = (data[1] & 0xFF) << 16 |
                        (data[2] & 0xFF) << 8 |
                        (data[3] & 0xFF);
            System.arraycopy(data, 4, fontHeader, 0, 5);
            // The copied byte 0 is replaced: the base text direction is 1 (+x), the base line
            // direction 2 (+y), and the masks [8] and [9] start equal to them, as setAnchor(0)
            // would leave them; [5] stays 0.
            fontHeader[0] = 1;
            fontHeader[6] = 2;
            fontHeader[8] = fontHeader[0];
            fontHeader[9] = fontHeader[6];
            // The two 16-bit counts follow the five header bytes, at offset 9.
            int ptr = 9;
            glyphCount = readShort(data, ptr); ptr += 2;
            partCount = readShort(data, ptr); ptr += 2;
            tables = new short[19][];
            tables[0] = new short[glyphCount];
            for (int i = 0; i < glyphCount; i++) {
                tables[0][i] = readShort(data, ptr); ptr += 2;
            }
            // One extra entry holds -1 so the not-found key from binarySearch maps to no glyph.
            glyphOffsets = new short[glyphCount + 1];
            for (int i = 0; i < glyphCount; i++) {
                glyphOffsets[i] = readShort(data, ptr); ptr += 2;
            }
            glyphOffsets[glyphCount] = -1;

            // Each glyph record is 2 bytes plus 6 per part, so the block is 2 * glyphCount + 6 *
            // partCount bytes; 3 glyphs with 4 parts in all take 30 bytes.
            int sz = glyphCount * 2 + partCount * 6;
            glyphs = new byte[sz];
            System.arraycopy(data, ptr, glyphs, 0, sz);
            ptr += sz;

            // Bit 0 of the mask is never tested; entry 0 is always the sorted code list.
            for (int i = 1; i < tables.length; i++) {
                if ((tableMask & 1 << i) != 0) {
                    tables[i] = new short[256];
                    for (int j = 0; j < 256; j++) {
                        tables[i][j] = readShort(data, ptr); ptr += 2;
                    }
                }
            }
            ret = new Object[] {fontHeader, tables, glyphOffsets, glyphs};
        }
        if (ret == null) {
            return null;
        } else {
            // Order is image, header, code tables, glyph offsets, glyph data, current index, the
            // layout restoreState reads.
            return new Object[] {imgSet, ret[0], ret[1], ret[2], ret[3], new Integer(-1)};
        }
    }

    /**
     * Installs img as the font image, sets currentIndex to -1 and returns the current font state
     * in decodeTable's layout; the arrays are the same objects as the static fields, so a later
     * setAnchor change also shows in the returned state.
     */
    public static Object saveState(Image img) {
        image = null;
        image = img;
        currentIndex = -1;
        return new Object[] {image, header, codeTables, glyphIndex, data, new Integer(currentIndex)};
    }

    /**
     * Passing null leaves every font field null; otherwise glyphCount is recomputed because
     * binarySearch and getGlyph depend on it.
     */
    public static void restoreState(Object o) {
        header = null;
        image = null;
        codeTables = null;
        glyphIndex = null;
        data = null;
        if (o != null) {
            header = (byte[]) ((Object[]) o)[1];
            image = ((Object[]) o)[0];
            currentIndex = ((Integer) ((Object[]) o)[5]).intValue();
            codeTables = (short[][]) ((Object[]) o)[2];
            glyphIndex = (short[]) ((Object[]) o)[3];
            data = (byte[]) ((Object[]) o)[4];
            glyphCount = glyphIndex.length;
        }
    }

    /**
     * Takes a drawRegion transform and rotates the base directions to match: bits of anchor give
     * shift counts, and shifting the one-bit base mask then folding bits above bit 3 back ((v &
     * 0xF) | v >> 4) rotates it within four bits. Anchor 5 gives shifts 1 and 1, so [8] becomes 2
     * (+y) and [9] becomes 4 (-x); anchor 6 gives shifts 3 and 3, so [8] is 8 and [9] is 2 << 3 =
     * 16, folded to 1.
     */
    public static void setAnchor(int anchor) {
        byte hSrc = (byte) ((anchor & 2) + (anchor >> 2 & 1));
        byte vSrc = (byte) (((anchor >> 2 ^ anchor & 1) << 1) + (anchor >> 2 & 1));
        byte hAnchor = (byte) (header[0] << hSrc);
        header[8] = (byte) (hAnchor & 0xF | hAnchor >> 4);
        byte vAnchor = (byte) (header[6] << vSrc);
        header[9] = (byte) (vAnchor & 0xF | vAnchor >> 4);
        header[7] = (byte) anchor;
    }

    /**
     * Cell height: ascent [2] plus unsigned [3] plus signed [1]; drawLines steps lines by it and
     * drawRun uses it for BOTTOM and the missing-glyph box.
     */
    public static int getLineHeight() {
        return (header[2] & 0xFF) + (header[3] & 0xFF) + header[1];
    }

    /**
     * Draws or measures the characters of the current span, moving a cursor along the text
     * direction header[8]. In a drawing pass it first calls itself with drawing false to get the
     * run's width into advance, then shifts the start point for the anchor before drawing.
     */
    private static void drawRun(EncodedText text, int x, int y, int anchor) {
        int ascent = header[2] & 0xFF;
        int cellHeight = getLineHeight();
        byte hmask = header[8];
        byte vmask = header[9];
        boolean noImage = currentIndex != -1;
        if (drawing) {
            drawing = false;
            drawRun(text, 0, 0, 0);
            drawing = true;
            int w = advance;
            int ex = 0;
            int ey = 0;
            // Horizontal anchoring uses the measured width and vertical anchoring the ascent or
            // cell height: width 40 with RIGHT gives ex = -40, BASELINE with ascent 10 gives ey =
            // -10; TOP, LEFT and VCENTER leave them 0, and drawLines handles VCENTER.
            if ((anchor & Graphics.RIGHT) != 0) {
                ex = 0 - w;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                ex = 0 - (w >> 1);
            }
            if ((anchor & Graphics.BASELINE) != 0) {
                ey = 0 - ascent;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                ey = 0 - cellHeight;
            }

            // The offsets are in text space, so they turn with the direction: for text running -x
            // both are negated, and for +y or -y the horizontal offset moves y and the vertical
            // one moves x.
            if (hmask == 1) {
                x += ex;
                y += ey;
            } else if (hmask == 4) {
                x -= ex;
                y -= ey;
            } else if (hmask == 2) {
                x -= ey;
                y += ex;
            } else if (hmask == 8) {
                x -= ey;
                y -= ex;
            }
        }
        int[] coord = {x, y};

        // Encoding 1 falls back to the sorted code list when its table is absent; any other absent
        // table returns without walking the run.
        int localeIndex = text.getEncoding();
        if (codeTables[localeIndex] == null) {
            if (localeIndex != 1) {
                return;
            } else {
                localeIndex = 0;
            }
        }

        int keyMin = lineStart;
        int keyMax = lineLength + lineStart;
        // A negative lineLength means no range was set, so the run covers the whole text from
        // lineStart.
        if (keyMax < 0) {
            keyMax = text.length;
        }

        advance = 0;

        // hID and vID choose which ref entry offsets x and which offsets y. Unrotated (hmask 1,
        // vmask 2) they are 0 and 3, placing a part at (x + left, y + ascent - top - dh); with
        // hmask 2 or 8, x takes a vertical entry (1 or 3) and y a horizontal one (0 or 2).
        byte hID = (byte) ((hmask & 5) != 0 ? (hmask & 4) >> 1 : ((vmask & 1) << 1) + ((~vmask & 2) >> 1));
        byte vID = (byte) ((hmask & 0xA) != 0 ? (hmask & 8) >> 2 : (vmask & 2) + (~vmask & 1));
        for (int i = keyMin; i < keyMax; i++) {
            short c = text.charAt(i);
            // Soft hyphens (173) are skipped and add no width, unless they end the run, where they
            // are handled like any other character.
            if (c != 173 || i == keyMax - 1) { // hyphenation point
                short glyph;
                // glyph is the byte offset of the glyph record in data, or -1 when the code has no
                // glyph.
                int cadv = getCharAdvance(glyph = getGlyph(c, localeIndex));
                int partCount = 0;
                if (drawing) {
                    if (glyph == -1) {
                        // An unmapped character other than a space is shown as a green box with a
                        // red cross the size of its advance cell; the previous colour is restored
                        // afterwards.
                        if (c != 32) {
                            int oldc = graphics.getColor();
                            graphics.setColor(0, 255, 0);
                            graphics.fillRect(coord[0], coord[1], cadv, cellHeight);
                            graphics.setColor(255, 0, 0);
                            graphics.drawLine(coord[0], coord[1], coord[0] + cadv, coord[1] + cellHeight);
                            graphics.drawLine(coord[0], coord[1] + cellHeight, coord[0] + cadv, coord[1]);
                            graphics.setColor(oldc);
                        }
                        // a missing glyph only moves the cursor
                        advanceCursor(coord, cadv);
                        continue;
                    } else {
                        int dw = 0;
                        int dh = 0;
                        byte left = 0;
                        byte top = 0;
                        int srcx = 0;
                        int srcy = 0;
                        // Skip the advance byte; the index then walks the part count and the six
                        // bytes of each part.
                        glyph++;
                        partCount = data[glyph++] & 0xFF;
                        for (int j = 0; j < partCount; j++) {
                            srcx = data[glyph++] & 0xFF;
                            srcy = data[glyph++] & 0xFF;
                            left = data[glyph++];
                            top = data[glyph++];
                            dw = data[glyph++] & 0xFF;
                            dh = data[glyph++] & 0xFF;
                            int dx = 0;
                            int dy = 0;

                            // Entries 0 and 2 are the horizontal offset and its mirror (-left -
                            // dw), entries 1 and 3 the vertical offset and its mirror (ascent -
                            // top - dh).
                            int[] ref = {left, top - ascent, -left - dw, ascent - top - dh};
                            dx = coord[0] + ref[hID];
                            dy = coord[1] + ref[vID];
                            if (!noImage) {
                                // Each part is blitted with the transform in header[7], so rotated
                                // text rotates the glyph pixels too.
                                graphics.drawRegion((Image) image, srcx, srcy, dw, dh, header[7], dx, dy, 0);
                            }
                        }
                    }
                }
                advanceCursor(coord, cadv);
                advance += cadv;
            }
        }
    }

    /**
     * Moves the pen one advance along the text direction; any other value in header[8] leaves
     * coord unchanged.
     */
    private static void advanceCursor(int[] coord, int cadv) {
        // header[8] holds the text direction: 1 = +x, 4 = -x, 2 = +y, 8 = -y
        if (header[8] == 1) {
            coord[0] += cadv;
        } else if (header[8] == 4) {
            coord[0] -= cadv;
        } else if (header[8] == 2) {
            coord[1] += cadv;
        } else if (header[8] == 8) {
            coord[1] -= cadv;
        }
    }

    /**
     * Draws len characters from offset; the span is reset to (0, -1) afterwards so later calls
     * that set none cover the whole text.
     */
    public static void drawText(EncodedText text, int offset, int len, int x, int y, int anchor) {
        setRange(offset, len);
        drawRun(text, x, y, anchor);
        setRange(0, -1);
    }

    /**
     * Draws lines offset to offset + len - 1 of a break table from computeLineBreaks, where entry
     * i is a line start and entry i + 1 its end, so the first line is at index 1 because entry 0
     * is the count. Each line goes through drawRun with the same anchor, and the pen steps one
     * line height along header[9].
     */
    public static void drawLines(EncodedText text, short[] lines, int offset, int len, int x, int y, int anchor) {
        int end = offset + len;
        int lineHeight = getLineHeight();
        int xcmp = 0;
        int ycmp = 0;
        // Step per line along the line direction; any value other than 1, 4 or 2 steps -y.
        if (header[9] == 1) {
            xcmp = lineHeight;
        } else if (header[9] == 4) {
            xcmp = -lineHeight;
        } else if (header[9] == 2) {
            ycmp = lineHeight;
        } else {
            ycmp = -lineHeight;
        }

        // VCENTER centres the whole block: half of all lines' height less one trailing spacing
        // header[1]. Three lines of height 12 with spacing 2 give (36 - 2) >> 1 = 17, moved back
        // against the line direction.
        if ((anchor & Graphics.VCENTER) != 0) {
            int ndist = lines[0] * lineHeight - header[1] >> 1;
            if (header[9] == 1) {
                x -= ndist;
            } else if (header[9] == 4) {
                x += ndist;
            } else if (header[9] == 2) {
                y -= ndist;
            } else {
                y += ndist;
            }
        }

        // Marker stored after the end entry; computeLineBreaks writes 92, the backslash it treats
        // as a forced break.
        short nmark = lines[(lines[0] & 0xFFFF) + 2];

        for (int i = offset; i < end; i++) {
            int start = lines[i] & 0xFFFF;
            int length = (lines[i + 1] & 0xFFFF) - start;
            // A line ended by a forced break still contains the backslash, which is dropped from
            // the drawn length.
            if (text.charAt((lines[i + 1] & 0xFFFF) - 1) == nmark) {
                --length;
            }
            setRange(start, length);
            drawRun(text, x, y, anchor);
            x += xcmp;
            y += ycmp;
        }
        setRange(0, -1);
    }

    /**
     * Advance of a glyph: header[5] plus the record's first byte, or plus header[4] for a missing
     * glyph.
     */
    private static int getCharAdvance(short glyph) {
        int cadv = header[5] & 0xFF;
        if (glyph == -1) {
            return cadv + (header[4] & 0xFF);
        } else {
            return cadv + (data[(glyph & 0xFFFF)] & 0xFF);
        }
    }

    /**
     * Encoding 0 searches the sorted code list, where a miss gives the key of the trailing -1;
     * other encodings index their 256-entry table directly by c, so c must lie in 0 to 255 there.
     */
    private static short getGlyph(short c, int localeIndex) {
        int key;
        if (localeIndex == 0) {
            key = binarySearch(c, 0, glyphCount - 2);
        } else {
            key = codeTables[localeIndex][c] & 0xFFFF;
        }
        return glyphIndex[key];
    }

    /**
     * Greedy word wrap of the span into lines whose summed advance stays within width, returning
     * {count, starts..., end, 92}. With width 25 and four characters of advance 10 and no space,
     * the third overflows, so lines start at 0 and 2 and the result is {2, 0, 2, 4, 92}.
     */
    public static short[] computeLineBreaks(EncodedText text, int offset, int len, short[] map, int width, short cr) {
        setRange(offset, len);

        boolean inSharedBuffer = false;
        int x = 0;
        int ptr = 1;
        int word = -1;
        int cnt = 0;
        short[] breaks = map;
        // With no caller array the shared breakBuffer is filled and then copied into an array of
        // exactly count + 3 entries, so the result never aliases the buffer; a caller array is
        // returned as given.
        if (breaks == null) {
            inSharedBuffer = true;
            if (breakBuffer == null) {
                breakBuffer = new short[100];
            }
            breaks = breakBuffer;
        }
        int localeIndex = text.getEncoding();
        if (lineLength < 0) {
            cnt = text.length;
        } else {
            cnt = lineLength;
        }
        int wordWidth = 0;
        int lineBegin = lineStart;
        for (int i = lineStart; i < cnt + lineStart; i++) {
            short c = 0;
            c = text.charAt(i);
            // A backslash forces a break: it stays at the end of the current line (drawLines drops
            // it) and the next line starts after it.
            if (c == 92) {
                breaks[(ptr++)] = (short) lineBegin;
                lineBegin = i + 1;
                wordWidth = 0;
                x = 0;
                word = -1;
            } else {
                // Spaces and soft hyphens are break points; wordWidth sums the advance since the
                // latest one.
                if (c == 32 || c == 173) {
                    word = i;
                    wordWidth = 0;
                }
                int let = getCharAdvance(getGlyph(c, localeIndex));
                x += let;
                wordWidth += let;
                // On overflow the line restarts after the last space or soft hyphen, carrying that
                // word's width; with no break point it restarts at i.
                if (x > width) {
                    breaks[(ptr++)] = (short) lineBegin;
                    if (word == -1) {
                        lineBegin = i;
                        x = let;
                        wordWidth = 0;
                    } else {
                        lineBegin = word + 1;
                        x = wordWidth;
                        wordWidth = 0;
                        word = -1;
                    }
                }
            }
        }
        // A last line is added only if characters remain after the last break, so text ending in a
        // backslash gets no empty final line.
        if (lineBegin <= cnt + lineStart - 1) {
            breaks[(ptr++)] = (short) lineBegin;
        }
        breaks[ptr] = (short) (cnt + lineStart);
        breaks[0] = (short) (ptr - 1);
        breaks[((breaks[0] & 0xFFFF) + 2)] = 92;
        if (inSharedBuffer) {
            short[] trimmed = new short[(breaks[0] & 0xFFFF) + 3];
            System.arraycopy(breaks, 0, trimmed, 0, trimmed.length);
            breaks = trimmed;
        }
        setRange(0, -1);
        return breaks;
    }

    /**
     * Runs drawRun as a measuring pass and returns the summed advance of len characters from
     * start; with drawing false drawRun skips its anchor step.
     */
    public static int measureText(EncodedText text, int start, int len) {
        setRange(start, len);
        drawing = false;
        drawRun(text, 0, 0, 0);
        drawing = true;
        setRange(0, -1);
        return advance;
    }

    /**
     * Reads the table's offsets and text for the current locale, or locale 0 for tables flagged
     * 64, into the table's slot and marks the slot as owned by it. Resource names are "/t_" plus
     * the locale name, with the table number appended in format 1; an IOException is caught and
     * ignored.
     */
    public static void loadLocale(int table) {
        InputStream fin = null;
        try {
            byte src = (flags[table] & 64) == 0 ? currentLocale : 0;
            if (formatType == 0) {
                // "".getClass() gives the String class, and a name with a leading slash is
                // resolved from the root of the application's resources.
                Class lc = "".getClass();
                fin = lc.getResourceAsStream("/t_" + localeNames[src]);
                // In the single-file format the earlier tables are skipped: each one has (count +
                // 1) two-byte offsets followed by its text for this locale.
                for (int i = 1; i < table; i++) {
                    // Tables flagged 64 are only present in locale 0's file, so they are skipped
                    // only when reading that file.
                    if ((flags[i] & 64) == 0 || src == 0) {
                        fin.skip((stringCounts[i] + 1) << 1);
                        fin.skip(byteSizes[src][i] & 0xFFFF);
                    }
                }
            } else if (formatType == 1) {
                Class lc = "".getClass();
                fin = lc.getResourceAsStream("/t_" + localeNames[src] + table);
            }
            int count = stringCounts[table] + 1;
            byte slot = tableIndex[table];
            // Slot buffers are allocated once at the slot's largest size and reused by every table
            // sharing the slot.
            if (offsets[slot] == null) {
                offsets[slot] = new short[tableSizes[slot]];
            }
            // Offsets are big-endian 16-bit values read two bytes at a time.
            for (int i = 0; i < count; i++) {
                byte[] ofs = new byte[2];
                ofs[0] = (byte) fin.read();
                ofs[1] = (byte) fin.read();
                offsets[slot][i] = readShort(ofs, 0);
            }
            if (textData[slot] == null) {
                textData[slot] = new byte[slotByteSizes[slot] & 0xFFFF];
            }
            for (int i = 0; i < (byteSizes[src][table] & 0xFFFF); i++) {
                textData[slot][i] = (byte) fin.read();
            }
            // setLocale uses slotOwner to reload only tables still present in their slot.
            slotOwner[slot] = (byte) table;
            fin.close();
        } catch (IOException e) {
        }
    }

    /**
     * Parses the string-table header and sizes every table and slot array, returning the locale
     * count, or 0 when the first byte is not version 0. Layout: format, header string count,
     * locale, slot and table counts, then per locale a 5-byte name, encoding, extra byte and
     * header string offsets, then the header text, then one descriptor per table.
     */
    public static int loadHeader(byte[] data) {
        int ptr = 0;
        byte version = data[ptr++];
        if (version != 0) return 0;
        formatType = data[ptr++];
        short headerStringCount = readShort(data, ptr); ptr += 2;
        byte localeCount = data[ptr++];
        int slotCount = data[ptr++];
        int tableCount = data[ptr++];
        // The stored counts leave out entry 0, used for the header strings, so one is added to
        // each.
        slotCount++;
        tableCount++;
        localeEncodings = new byte[localeCount];
        localeNames = new String[localeCount];
        localeExtra = new byte[localeCount];
        stringCounts = new short[tableCount];
        flags = new byte[tableCount];
        tableIndex = new byte[tableCount];
        byteSizes = new short[localeCount][tableCount];
        slotByteSizes = new short[tableCount];
        tableSizes = new short[tableCount];
        slotOwner = new byte[tableCount];
        textData = new byte[slotCount][];
        offsets = new short[slotCount][];

        stringCounts[0] = headerStringCount;
        // Each locale has headerStringCount + 1 offsets in offsets[0], so the last one of the last
        // locale is the size of textData[0].
        short stride = (short) (headerStringCount + 1);
        for (int i = 0; i < localeCount; i++) {
            // Names are padded to 5 bytes; trim removes the padding, and the bytes are decoded
            // with the platform default encoding.
            localeNames[i] = new String(data, ptr, 5).trim(); ptr += 5;
            localeEncodings[i] = data[ptr++];
            localeExtra[i] = data[ptr++];
            if (headerStringCount > 0) {
                if (offsets[0] == null) {
                    offsets[0] = new short[localeCount * stride];
                }
                for (int j = 0; j < stride; j++) {
                    offsets[0][i * stride + j] = readShort(data, ptr); ptr += 2;
                }
            }
        }
        if (headerStringCount > 0) {
            short sz = offsets[0][localeCount * stride - 1];
            textData[0] = new byte[sz];
            System.arraycopy(data, ptr, textData[0], 0, sz); ptr += sz;
        }

        for (int i = 1; i < tableCount; i++) {
            // Descriptor byte: top two bits are flags, low six bits the slot.
            flags[i] = (byte) (data[ptr] & 192);
            tableIndex[i] = (byte) (data[ptr++] & 63);
            stringCounts[i] = readShort(data, ptr); ptr += 2;
            // Keep per-slot maxima of offset count and byte size over all tables and locales, so a
            // buffer allocated in loadLocale fits any table assigned to that slot.
            if (stringCounts[i] + 1 > tableSizes[tableIndex[i]]) {
                tableSizes[tableIndex[i]] = (short) (stringCounts[i] + 1);
            }
            for (int j = 0; j < localeCount; j++) {
                byteSizes[j][i] = readShort(data, ptr);
                if (((byteSizes[j][i]) & 0xFFFF) > (slotByteSizes[tableIndex[i]] & 0xFFFF)) {
                    slotByteSizes[tableIndex[i]] = byteSizes[j][i];
                }
                ptr += 2;
            }
        }

        return localeCount;
    }

    /**
     * Points text at header string stringIndex of locale localeIndex without copying; header
     * strings use encoding 0, two bytes per character, so the byte length is halved: offsets 10
     * and 18 give 4 characters.
     */
    public static EncodedText getTextSource(int localeIndex, int stringIndex, EncodedText text) {
        // Offsets in table 0 are laid out in blocks of stringCounts[0] + 1 per locale.
        int index = stringIndex + (stringCounts[0] + 1) * localeIndex;
        if (text == null) {
            text = new EncodedText();
        }
        text.bytes = textData[0];
        text.offset = offsets[0][index];
        text.length = (short) ((offsets[0][index + 1] - offsets[0][index]) >> 1);
        text.encoding = 0;
        return text;
    }

    /**
     * c is a string number counted across all tables in order; the loop finds the first table
     * whose running total exceeds c, and i is the index within it. With stringCounts {3, 5, ...},
     * c = 4 passes table 0 (total 3) and lands in table 1 (total 8) at i = 4 - (8 - 5) = 1. The
     * slot must hold that table, as loadLocale leaves it.
     */
    public static EncodedText getCharSource(int c, EncodedText text) {
        int tableindex = -1;
        int total = 0;
        for (int i = 0; i < stringCounts.length; i++) {
            total += stringCounts[i];
            if (c < total) {
                tableindex = i;
                break;
            }
        }
        int i = c - (total - stringCounts[tableindex]);
        byte slot = tableIndex[tableindex];
        if (text == null) {
            text = new EncodedText();
        }
        text.bytes = textData[slot];
        text.offset = offsets[slot][i] & 0xFFFF;
        text.length = (short) ((offsets[slot][i + 1] & 0xFFFF) - (offsets[slot][i] & 0xFFFF));
        byte encoding = localeEncodings[currentLocale];
        // A flagged table uses encoding 0 whatever the locale's encoding; for encoding 0 the byte
        // length is halved because each character takes two bytes.
        if ((flags[tableindex] & ~63) != 0) {
            encoding = 0;
        }
        if (encoding == 0) {
            text.length = (short) (text.length >> 1);
        }
        text.encoding = encoding;
        return text;
    }

    public static int getCurrentLocale() {
        return currentLocale;
    }

    /**
     * An index out of range, or a call before loadHeader, leaves the locale unchanged. After a
     * change every loaded, locale-dependent table still owning its slot is reloaded. Returns true
     * exactly when the current locale equals the request, including when it already did.
     */
    public static boolean setLocale(int localeIndex) {
        byte oldLocale = currentLocale;
        if (localeNames != null && localeIndex >= 0 && localeIndex < localeNames.length) {
            currentLocale = (byte) localeIndex;
        }
        if (currentLocale != oldLocale) {
            for (int i = 1; i < tableIndex.length; i++) {
                byte slot = tableIndex[i];
                if (textData[slot] != null && slotOwner[slot] == i && (flags[i] & 64) == 0) {
                    loadLocale(i);
                }
            }
        }
        if (currentLocale == localeIndex) {
            return true;
        } else {
            return false;
        }
    }

    public static void setMidlet(MIDlet midlet) {
        BitmapFont.midlet = midlet;
    }

    /**
     * Returns p unchanged unless it is -1. Otherwise Force-Locale picks the method: absent or
     * under two characters detects from the device locale; "menu" detects and returns -1 - index
     * (index 2 gives -3); "auto-xx" detects and falls back to matching xx; anything else is
     * matched against the names first, falling back to detection. -1 means no locale was found.
     */
    public static int selectLocale(int p) {
        if (localeNames.length == 1) {
            return 0;
        }
        int LOCALE_PROP = 0;
        int LOCALE_MENU = 1;
        int LOCALE_PROP_EXCLASS = 2;
        int LOCALE_PROP_INPROP = 3;
        int LOCALE_FORCE = 4;
        String forced = midlet.getAppProperty("Force-Locale");
        String[] names = new String[localeNames.length];
        System.arraycopy(localeNames, 0, names, 0, names.length);
        int localeIndex = p;
        if (localeIndex == -1) {
            int method = LOCALE_PROP;
            if (forced == null) {
                method = LOCALE_PROP_EXCLASS;
            } else {
                forced = forced.toLowerCase().trim();
                if (forced.length() < 2) {
                    method = LOCALE_PROP_EXCLASS;
                } else if (forced.equals("menu")) {
                    method = LOCALE_MENU;
                } else if (forced.startsWith("auto-")) {
                    method = LOCALE_PROP_INPROP;
                    forced = forced.substring(5);
                } else {
                    method = LOCALE_FORCE;
                }
            }
            // Names longer than two characters are cut to their first two when no other name
            // starts with those two, so "en-gb" alongside "de" becomes "en" and matches a device
            // locale "en-us".
            for (int i = 0; i < names.length; i++) {
                if (names[i].length() > 2) { // mozno da se trimne
                    String sub = names[i].substring(0, 2);
                    boolean ok = true;
                    for (int j = 0; j < names.length; j++) {
                        if (i != j && names[j].startsWith(sub)) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        names[i] = sub;
                    }
                }
            }
            if (method == LOCALE_PROP_EXCLASS || method == LOCALE_PROP_INPROP || method == LOCALE_MENU) {
                localeIndex = detectLocale(names);
                if (method == LOCALE_MENU && localeIndex > -1) {
                    localeIndex = -1 - localeIndex;
                }
            }
            // The forced value matches a name it starts with, so "de-at" matches "de".
            if (method == LOCALE_FORCE || (method == LOCALE_PROP_INPROP && localeIndex == -1)) {

                for (int i = 0; i < names.length; i++) {
                    if (forced.startsWith(names[i])) {
                        localeIndex = i;
                        break;
                    }
                }
            }
            if (method == LOCALE_FORCE && localeIndex == -1) {
                localeIndex = detectLocale(names);
            }
        }
        return localeIndex;
    }

    /**
     * Target of every draw call; must be set before drawing.
     */
    public static void setGraphics(Graphics g) {
        graphics = null;
        graphics = g;
    }

    /**
     * Big-endian signed 16-bit read; callers mask with 0xFFFF where the value is unsigned.
     */
    private static short readShort(byte[] data, int ptr) {
        return (short) (((data[ptr] & 0xFF) << 8) | (data[ptr + 1] & 0xFF));
    }

    /**
     * Converts a character code in one encoding to the code with the same glyph key in another, or
     * -1 when there is none.
     */
    public static short mapGlyph(short c, int fromLocale, int toLocale) {
        int key;
        if (fromLocale == 0) {
            key = binarySearch(c, 0, glyphCount - 2);
        } else {
            key = codeTables[fromLocale][c] & 0xFFFF;
        }
        if (toLocale == 0) {
            // The key past locale 0's codes is the no-glyph key.
            return key < codeTables[0].length ? codeTables[0][key] : -1;
        } else {
            // Other locales map through a 256-entry table, so a reverse lookup scans it for the
            // same glyph key; -1 if none.
            for (short i = 0; i < 256; i++) {
                if ((codeTables[toLocale][i] & 0xFFFF) == key) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Compares the lower-cased microedition.locale property with the names in order: the first
     * name that is a prefix of it wins, but meeting first a longer name that begins with the
     * device locale gives -1. Device "en-us" with names {"en", "de"} gives 0; device "en" with
     * names {"en-us", "en-gb"} gives -1.
     */
    private static byte detectLocale(String[] names) {
        byte unsupp = -1;
        String localeStr = System.getProperty("microedition.locale");
        if (localeStr != null) {
            localeStr = localeStr.toLowerCase().trim();
            if (localeStr.length() < 2) {
                return unsupp;
            }
            for (int i = 0; i < names.length; i++) {
                if (names[i].length() > localeStr.length() && names[i].startsWith(localeStr)) {
                    return unsupp;
                }
                if (localeStr.startsWith(names[i])) {
                    return (byte) i;
                }
            }
        }
        return unsupp;
    }

    /**
     * Recursive search of the ascending code list between the bounds, comparing unsigned; a miss
     * returns glyphCount - 1, whose glyphIndex entry is -1. With codes {32, 65, 66} (glyphCount
     * 4), 66 tests index 1 (65) then index 2 and returns 2; 67 runs past the end and returns 3.
     */
    private static int binarySearch(int key, int lowerBound, int upperBound) {
        if (lowerBound > upperBound) {
            return (glyphCount - 1);
        } else {
            int i = (lowerBound + upperBound) >> 1;
            int value = codeTables[0][i] & 0xFFFF;
            if (key == value) {
                return i;
            } else {
                if (key < value) {
                    return binarySearch(key, lowerBound, i - 1);
                } else {
                    return binarySearch(key, i + 1, upperBound);
                }
            }
        }
    }

    /**
     * Callers reset to (0, -1), the whole-text span, once they are done.
     */
    private static void setRange(int start, int length) {
        lineStart = start;
        lineLength = length;
    }

}
