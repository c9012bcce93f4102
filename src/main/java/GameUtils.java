/*
 * Static helpers for a MIDlet game: reading bundled resources, loading and drawing images, a
 * seeded pseudo-random generator, an integer square root, lookup tables for arctangent and sine,
 * line intersection, and decoding of packed sprite frame data. The constructor must run before
 * initAngleTable or buildSineTable, because readResource finds resources through the stored
 * MIDlet's class. initAngleTable fills the shared table that fastAtan2 reads, so it must be called
 * first. buildFrameOffsets rewrites a sprite blob's offset table in place, and drawSpriteFrame
 * then follows those offsets to draw each frame.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

final class GameUtils {
    private static MIDlet midlet;
    private static long randomSeed;
    private static byte[] angleTable;

    /**
     * Stores the MIDlet in a static field, so every static method sees whichever instance was
     * constructed last.
     */
    public GameUtils(MIDlet kernel) {
        midlet = kernel;
    }

    /**
     * Reads up to size bytes. If reading fails partway, it keeps the bytes read so far. If the
     * resource can't be opened or closed, it returns null.
     */
    private static byte[] readResource(String resourceName, int size) {
        byte[] result;
        try {
            InputStream in = midlet.getClass().getResourceAsStream(resourceName);
            result = new byte[size];
            int pos = 0;
            int remaining = size;
            try {
                while (remaining > 0) {
                    int read = in.read(result, pos, remaining);
                    if (read < 0) break;
                    pos += read;
                    remaining -= read;
                }
            } catch (Exception e) {
            }
            in.close();
        } catch (Exception e2) {
            result = null;
        }
        return result;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void drawImageRegion(Graphics graphics, Image image, int destX, int destY, int width, int height, int srcX, int srcY, boolean horizontalFlip) {
        // horizontalFlip 未使用, 始终按常规方向绘制
        graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, destX, destY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Resets to a fixed seed, then advances the generator 0 to 255 times, using the low 8 bits of
     * the clock, so each run starts at a different point.
     */
    public static void seedRandom() {
        randomSeed = -739132197;
        int random = ((int) System.currentTimeMillis()) & 0xff;
        while (random > 0) {
            nextRandom();
            random--;
        }
    }

    public static int nextRandom() {
        // Linear congruential step on a 64-bit long with no explicit modulus; the return value is
        // bits 16 to 47 of the state, so it can be negative.
        randomSeed = 1103515245L * randomSeed + 12345L;
        return (int) (randomSeed >> 16);
    }

    /**
     * Input of 0 or less gives 1. For example, i = 10 goes 10 → 5 → 3, then 3 does not fall, so it
     * returns 3.
     */
    public static int isqrt(int i) {
        if (i <= 0) return 1;
        int next = i;
        while (true) {
            int prev = next;
            // This is a Newton step. The loop stops as soon as the estimate stops falling, with the
            // last one that fell.
            next = (prev + i / prev) >> 1;
            if (next >= prev) {
                return prev;
            }
            if (next <= 0) {
                return next;
            }
        }
    }

    // 从 /atan.bin 构建反正切查找表
    public static void initAngleTable() {
        // Eight octant segments of 64 entries each fill indices 0 to 511. Indices 512 to 519 hold
        // the exact-diagonal values.
        angleTable = new byte[520];
        byte[] data = readResource("/atan.bin", 32);
        System.arraycopy(data, 24, angleTable, 512, 8);
        int bit = 7;
        int pair = 0;
        // Each byte pair in data[0..15] gives a start value and a step for one segment. The 64
        // mask bits in data[16..23] decide, entry by entry, whether the step is added. Each
        // segment uses exactly 64 bits, so bit is back at 7 when the next pair starts.
        while (pair < 16) {
            byte value = data[pair];
            byte step = data[pair + 1];
            int maskIndex = 16;
            for (int j = 0; j < 64; j++) {
                angleTable[j + pair * 32] = value;
                if ((data[maskIndex] & (1 << bit)) != 0) {
                    value = (byte) (value + step);
                }
                if (--bit < 0) {
                    bit = 7;
                    maskIndex++;
                }
            }
            pair += 2;
        }
        System.gc();
    }

    public static int fastAtan2(int y, int x) {
        // Offset bits pick the octant: 256 for negative y, 128 for negative x, and 64 when the
        // axes are swapped so that y < x.
        int offset = 0;
        int result;
        try {
            if (y < 0) {
                offset = 256;
                y = -y;
            }
            if (x < 0) {
                offset |= 128;
                x = -x;
            }
            if (y == x) {
                // Here bit 64 is never set, so offset >> 6 is 0, 2, 4 or 6.
                result = angleTable[512 + (offset >> 6)] & 0xff; // 注意: byte 转 int 需与 0xff
            } else {
                if (x < y) {
                    offset |= 64;
                    int tmp = y;
                    y = x;
                    x = tmp;
                }
                if (x == 0) {
                    result = angleTable[offset] & 0xff;
                } else {
                    // Because y < x, (y << 6) / x falls in 0 to 63. For example, y = 1, x = 2
                    // reads offset + 32.
                    int index = offset + (((y << 6) / x));
                    result = angleTable[index] & 0xff;
                }
            }
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    // 从 /sintab.bin 构建 256 项的正弦表
    public static int[] buildSineTable() {
        int[] tab = new int[256];
        byte[] rawSinTab = readResource("/sintab.bin", 128);
        int index = 0;
        // Pass 0 fills entries 0 to 127 with positive values. Pass 1 repeats them negated for 128
        // to 255.
        for (int i = 0; i < 2; i++) {
            int rawIndex = 0;
            int step = 2;
            for (int j = 0; j < 128; j++) {
                int val;
                // Entry 64 is the peak, 65536, so values are 16.16 fixed point. After it the raw
                // index walks back down, so entry 65 equals entry 63 and entry 127 equals entry 1.
                if (j == 64) {
                    val = 65536;
                    step = -2;
                } else {
                    // Each raw value is two little-endian bytes, so 64 values fill the 128-byte
                    // resource.
                    val = (rawSinTab[rawIndex] & 0xff) | ((rawSinTab[rawIndex + 1] & 0xff) << 8);
                }
                rawIndex += step;
                if (i == 1) {
                    val = -val;
                }
                tab[index++] = val;
            }
        }
        System.gc();
        return tab;
    }

    /**
     * 计算直线 (points[0],points[1]) 与 (points[2],points[3]) 的交点
     */
    public static boolean intersectLines(int[][] points, int[] result) {
        int numerator = (points[3][0] - points[2][0]) * (points[0][1] - points[2][1]) -
                (points[3][1] - points[2][1]) * (points[0][0] - points[2][0]);
        int denominator = (points[3][1] - points[2][1]) * (points[1][0] - points[0][0]) -
                (points[3][0] - points[2][0]) * (points[1][1] - points[0][1]);
        if (denominator == 0) return false; // lines are parallel or coincident
        // ratio is the parameter along points[0] to points[1], in 8.8 fixed point. For example,
        // with (0,0)-(10,0) and (5,-5)-(5,5), numerator 50 and denominator 100 give ratio 128, so
        // the result is (5,0).
        int ratio = (numerator << 8) / denominator;
        result[0] = points[0][0] + ((ratio * (points[1][0] - points[0][0])) >> 8);
        result[1] = points[0][1] + ((ratio * (points[1][1] - points[0][1])) >> 8);
        return true;
    }

    public static Image extractFrame(byte[] outBuf, byte[] resource, int length, int frameIndex) {
        // Header bytes 4-5 give the frame size, and bytes 0-1 give where in outBuf the frame is
        // copied. Frames start at byte 8: with size 100, frame 2 copies resource[208..307].
        int bodySize = (resource[4] & 255) | ((resource[5] & 255) << 8);
        System.arraycopy(resource, 8 + (bodySize * frameIndex), outBuf, (resource[0] & 255) | ((resource[1] & 255) << 8), bodySize);
        return Image.createImage(outBuf, 0, length);
    }

    public static byte[] buildFrameOffsets(byte[] output) {
        // Frame count is little-endian in bytes 1-2, and the 2-byte offset table starts at byte 4.
        // Records follow the table.
        int frameCount = output[1] & 0xff | (output[2] & 0xff) << 8;
        int offset = frameCount * 2 + 4;
        for (int j = 0; j < frameCount; j++) {
            // A record with the high bit set is 4 bytes: header plus a 2-byte link to another
            // record. Otherwise it holds 2 header bytes plus 6 bytes for each of its (low 6 bits)
            // parts.
            if ((output[offset] & 0x80) != 0) {
                output[4 + (j * 2)] = (byte) offset;
                output[4 + (j * 2) + 1] = (byte) (offset >> 8);
                offset += 4;
            } else {
                output[4 + (j * 2)] = (byte) offset;
                output[4 + (j * 2) + 1] = (byte) (offset >> 8);
                offset += 2 + (output[offset] & 63) * 6;
            }
        }
        return output;
    }

    public static void drawSpriteFrame(Graphics g, Image[] atlas, byte[] data, int frameIndex, int dx, int dy, boolean flash) {
        // 通过裁剪逐个绘制精灵的各部件
        int ptr = 4 + (frameIndex << 1);
        ptr = (data[ptr + 1] & 0xff) << 8 | data[ptr] & 0xff;
        byte sp = data[ptr++];
        byte originX = data[ptr++];
        byte mirrored = 0;
        if ((sp & 0x80) != 0) {
            if ((sp & 0x40) != 0) {
                mirrored = 1;
            }
            // A linked record borrows the target's part list, skipping the target's 2-byte header,
            // but keeps this record's originX.
            ptr = (data[ptr + 1] & 0xff) << 8 | data[ptr] & 0xff;
            sp = data[ptr];
            ptr += 2;
        }
        int partCount = sp & 0x3f;
        for (int j = 0; j < partCount; ++j) {
            int part_x = data[ptr++] & 0xff;
            int part_y = data[ptr++] & 0xff;
            int part_w = data[ptr++] & 0x7f;
            int part_h = data[ptr++] & 0x7f;
            byte offset_x = data[ptr++];
            byte offset_y = data[ptr++];
            // The high bits of the width and height bytes select one of four atlas images: width
            // gives 2, height gives 1.
            int imgID = (data[ptr - 4] & 0x80) >> 6 | (data[ptr - 3] & 0x80) >> 7;
            if (mirrored != 0) {  // 额外标志, 自绘层次可用来统一翻转
                g.setClip(0, 0, 240, 300);
                // When mirrored, the part is placed from the right edge by subtracting its width
                // and offset, which mirrors the unmirrored placement about originX.
                g.drawRegion(atlas[imgID], part_x, part_y, part_w, part_h, Sprite.TRANS_MIRROR, dx - part_w - (offset_x) + originX, dy + offset_y, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setClip(0, 0, 240, 300);
                g.drawRegion(atlas[imgID], part_x, part_y, part_w, part_h, Sprite.TRANS_NONE, dx + (offset_x) - originX, dy + offset_y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public static Image createImageFromBytes(byte[] imgData, int len) {
        return Image.createImage(imgData, 0, len);
    }

    public static Image sameImage(Image img) {
        return img;
    }

    public static void drawAnchored(Graphics g, Image atlas, byte[] data, int ptr, int ptr_inc, int dx, int dy, int flashmode, boolean flash) {
        int srcX = data[ptr + 2] & 0xff;
        int srcY = data[ptr + 3] & 0xff;
        byte w = data[ptr];
        byte h = data[ptr + 1];
        // The clip limits drawing to a w×h box at (dx,dy). Shifting the whole atlas by (srcX,srcY)
        // places that region inside it. The clip is not restored afterwards.
        g.setClip(dx, dy, w, h);
        g.drawImage(atlas, (dx)-srcX, (dy)-srcY, Graphics.LEFT | Graphics.TOP);
    }

}
