/*
 * Static helpers for games on a 176-pixel-wide screen: resource loading, fixed-point maths and
 * drawing of sprite frames packed in byte arrays. The constructor stores the MIDlet statically, so
 * an instance must exist before readResource, loadAtanTable or loadSinTable run, and loadAtanTable
 * must run before atan2Approx. buildFrameOffsets fills a frame array's offset slots once, and
 * drawFrame then reads those slots on each draw. drawRegionFlipped and drawFrame turn the picture
 * a quarter turn when their boolean flag is true.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameUtil {


  public GameUtil(MIDlet midlet) {
    this.midlet = midlet;
  }
  private static void readFully(InputStream in, byte abyte0[], int i, int j) throws Exception {
    try {
      while (j > 0) {
        int k = in.read(abyte0, i, j);
        if (k < 0) {
          break;
        }
        i += k;
        j -= k;
      }
    }catch (Exception e) {

    }
  }

  /**
   * Returns exactly i bytes, zero-padded if the resource is shorter; for a missing resource the
   * close call fails, so null is returned.
   */
  public static final byte[] readResource(String s, int i) {
    byte abyte0[]=null;
    try {
      InputStream inputstream = midlet.getClass().getResourceAsStream(s);
      abyte0 = new byte[i];
      readFully(inputstream, abyte0, 0, i);
      inputstream.close();
    }catch (Exception exception) {
      abyte0 = null;
    }
    return abyte0;
  }
  public static final Image loadImage(String s, int i) {

    Image image = null;
    try {
      return Image.createImage(s);
    } catch (Exception e) {   }
    return image;
  }

  /**
   * When flag is true the scene turns a quarter turn: (i1, j1) goes to (176 - j1 - l1, i1), and
   * transforms NONE, ROT180 and MIRROR become ROT90, ROT270 and MIRROR_ROT90, with any other value
   * becoming NONE. For j1 = 30 and l1 = 16 the region lands at x = 130.
   */
  public static final void drawRegionFlipped(Graphics g, Image i, int i1, int j1, int k1, int l1,
      int i2, int j2, int k2, boolean flag) {
    if (!flag) {
      g.drawRegion(i, i2, j2, k1, l1, k2, i1, j1, 20);
    } else {
      int i3 = 0;
      if (k2 == 0) {
        i3 = 5;
      } else if (k2 == 3) {
        i3 = 6;
      } else if (k2 == 2) {
        i3 = 7;
      }
        g.drawRegion(i, i2, j2, k1, l1, i3, 176 - j1 - l1, i1, 20);
    }
  }
  public static final void seedRandom() {
    randomSeed = -739132197L;
    for (int i = (int) System.currentTimeMillis() & 0xff; i > 0; i--) {
      nextRandom();
    }

  }
  /**
   * The 64-bit product wraps modulo 2^64; bits 16 to 47 are returned, so results may be negative.
   */
  public static final int nextRandom() {
    randomSeed = 1103515245L * randomSeed + 12345L;
    return (int) (randomSeed >> 16);
  }
  /**
   * Newton's method started from i stops once the estimate no longer falls, giving the floor root:
   * for 10 the estimates are 10, 5, 3, 3, so 3 is returned. Inputs of zero or less return 1.
   */
  public static final int sqrt(int i) {
    if (i <= 0) {
      return 1;
    }
    int j = i;
    do {
      int k = j;
      j = j + i / j >> 1;
      if (j >= k || j <= 0) {
        break;
      }
    } while (true);

    return j;
  }  
  /**
   * Builds eight 64-entry segments, then eight diagonal bytes copied from file bytes 24 to 31.
   * File bytes 0 to 15 give each segment a start value and a step; the 64 bits of bytes 16 to 23,
   * most significant first, mark after which entries the step is added, the same pattern for every
   * segment.
   */
  public static final void loadAtanTable() {
    atanTable = new byte[520];
    byte abyte0[] = readResource("/atan.bin", 32);
    System.arraycopy(abyte0, 24, atanTable, 512, 8);
    for (int i = 0, j = 0; i < 16; i += 2, j += 64) {
      int j1 = abyte0[i];
      int k1 = abyte0[i + 1];
      int l1 = 16;
      int j2 = 7;
      for (int k3 = 0; k3 < 64; k3++) {
        atanTable[k3 + j] = (byte) j1;
        if ((abyte0[l1] & 1 << j2) != 0) {
          j1 += k1;
        }
        j2--;
        if (j2 < 0) {
          j2 = 7;
          l1++;
        }
      }

    }
    System.gc();
  }
  /**
   * The sign of i, the sign of j and |j| < |i| set bits 256, 128 and 64, choosing a segment; the
   * index within it is 64 times the smaller magnitude over the larger. For (-3, 5): 256 + 192 / 5
   * = 294. Equal magnitudes use the diagonal bytes at 512, and any exception gives 0.
   */
  public static final int atan2Approx(int i, int j) {
    int i1 = 0;
    try {
      int octant = 0;
      if (i < 0) {
        octant = 256;
        i = -i;
      }
      if (j < 0) {
        octant |= 128;
        j = -j;
      }
      if (i == j) {
        i1 = atanTable[512 + (octant >> 6)] & 0xff;
      } else {
        if (j < i) {
          octant |= 64;
          int j1 = i;
          i = j;
          j = j1;
        }
        if (j == 0) {
          i1 = atanTable[octant] & 0xff;
        } else {
          i1 = atanTable[((i << 6) / j) + octant] & 0xff;
        }
      }
    } catch (Exception exception) {
    }
    return i1;
  }
  public static final int[] loadSinTable() {
    int ai[] = new int[256];
    // The file holds one quarter wave; it is read forward, then backward, and negated for the second half
    byte abyte0[] = readResource("/sintab.bin", 128);
    int i=0;
    for (int k1 = 0; k1 < 2; k1++) {
      int j=2;
      // k is a byte: after entry 63 it wraps to -128, and the -2 step taken at entry 64, where
      // nothing is read, wraps it back to 126.
      byte k=0;
      for (int l1 = 0; l1 < 128; l1++) {
        int l;
        // 65536 does not fit the file's unsigned 16-bit values, so the peak is set here; stepping
        // backward afterwards makes entries 65 to 127 mirror entries 63 down to 1.
        if (l1 == 64) {
          l = 65536;
          j = -j;
        } else {
          int a0 = (abyte0[k+0]&255);
          int a1 = (abyte0[k+1]&255)<<8;          
          int a=a0|a1;         
          l = a;
        }
        if (k1 == 1) {
          l = -l;
        }
        ai[i++] = l;
        k += j;
      }
    }
   System.gc();
    return ai;
  }
  /**
   * Meets the line through ai[0] and ai[1] with the line through ai[2] and ai[3], keeping the
   * position along the first line with 8 fraction bits. For (0,0)-(10,0) and (5,-5)-(5,5): denom
   * 50, num 100, factor 128/256, point (5, 0).
   */
  public static final boolean intersectLines(int ai[][], int ai1[]) {
    int x2 = ai[2][0];
    int x1 = ai[0][0];
    int x4 = ai[3][0];
    int x3 = ai[1][0];

    int y2 = ai[2][1];
    int y1 = ai[0][1];
    int y4 = ai[3][1];
    int y3 = ai[1][1];

    int denom = ((x4-x2)*(y1-y2))-((y4-y2)*(x1-x2));
    int num = ((y4-y2)*(x3-x1))-((x4-x2)*(y3-y1));

    // If the two line are exact parallel or coinside
    if (num==0)return false;



    int sfp = 8;
    int numhsfp = (denom << sfp)/num;
    // x = x1 + u*(x3-x1)
    // y = y1 + u*(y3-y1)
    int ix = x1 + ((numhsfp*(x3-x1))>>sfp);
    int iy = y1 + ((numhsfp*(y3-y1))>>sfp);

    ai1[0] = ix;
    ai1[1] = iy;    
    return true;
  }
  /**
   * Copies the j-th block of i3 bytes, counted from byte 8 of abyte1, into abyte0 at the offset
   * held in abyte1 bytes 0 and 1, then decodes the first i bytes; abyte0 is changed in place.
   */
  public static final Image decodePaletteImage(byte abyte0[], byte abyte1[], int i, int j) {

    int i3 = (abyte1[4]&255)|((abyte1[5]&255)<<8);
    System.arraycopy(abyte1, 8 + i3 * j, abyte0, (abyte1[0] & 0xff)
        + ((abyte1[1] & 0xff) << 8), i3);
    return Image.createImage(abyte0, 0, i);
  }
  /**
   * With n from bytes 1 and 2, records start at 4 + 2n; a record with bit 0x80 takes 4 bytes, any
   * other takes 2 plus 6 per part counted in its low six bits. Each record's start is stored
   * little-endian in its slot.
   */
  public static final byte[] buildFrameOffsets(byte abyte0[], int i) {

    int j = ((abyte0[1]&255)<< 0)|((abyte0[2]&255)<< 8);
    int j2 = 4 + (j << 1);

    for (int i3 = 0; i3 < j; i3++)
      if ((abyte0[0 + j2] & 0x80) != 0) {
        abyte0[4 + (i3 << 1) + 0] = (byte) (j2 & 0xff);
        abyte0[4 + (i3 << 1) + 1] = (byte) ((j2 >> 8) & 0xff);
        j2 += 4;
      } else {
        abyte0[4 + (i3 << 1) + 0] = (byte) (j2 & 0xff);
        abyte0[4 + (i3 << 1) + 1] = (byte) ((j2 >> 8) & 0xff);
        j2 += 2 + (abyte0[0 + j2] & 0x3f) * 6;
      }

    return abyte0;
  }
  /**
   * A record with bit 0x80 draws the parts of the record named by its bytes 2 and 3, mirrored if
   * bit 0x40 is set, still shifted by the first record's signed byte0. Each part is 6 bytes:
   * source x and y, 7-bit width and height, and signed offsets; the top bits of width and height
   * add 2 and 1 to the image index.
   */
  public static final void drawFrame(Graphics g, Image ai[], byte bi[], int i, int j, int k,
      boolean flag) {
    int i1 = 4 + (i << 1);
    int k1 = ((bi[i1 + 1]&255)<< 8)|((bi[i1 + 0]&255)<< 0);
    int l1 = bi[k1 + 0];
    byte byte0 = bi[k1 + 1];
    boolean flag1 = true;
    if ((l1 & 0x80) != 0) {
      if ((l1 & 0x40) != 0) {
        flag1 = false;
      }
      k1 = ((bi[k1 + 3] & 255)<< 8)|((bi[k1 + 2] & 255));
      l1 = bi[k1 + 0];
    }
    int l2 = l1 & 0x3f;
    k1 += 2;
    for (int i3 = 0; i3 < l2; i3++) {
      int i2 = bi[k1 + 0] & 255;
      int j2 = bi[k1 + 1] & 255;
      int k2 = bi[k1 + 2] & 0x7f;
      int l2_1 = bi[k1 + 3] & 0x7f;
      int i3_1 = bi[k1 + 4];
      int j3 = bi[k1 + 5];
      int k3 = 0;
      if ((bi[k1 + 2] & 0x80) != 0) {
        k3 |= 0x80;
      }
      if ((bi[k1 + 3] & 0x80) != 0) {
        k3 |= 0x40;
      }
      k3 >>= 6;
      // Mirroring negates the offset and subtracts the width: j = 50, width 10 and offset 4 give x
      // = 36 + byte0.
      if (!flag1) {
        g.setClip(0, 0, 176, 220);
        if (flag) {
          g.drawRegion(ai[k3], i2, j2, k2, l2_1, Sprite.TRANS_MIRROR_ROT90, 176 - (k + j3) - l2_1, j - k2 - i3_1 + byte0, 20);
        } else {
           g.drawRegion(ai[k3], i2, j2, k2, l2_1, Sprite.TRANS_MIRROR, j - k2 - i3_1 + byte0, (
            k + j3), 20);
        }
      } else {
        g.setClip(0, 0, 176, 220);
        if (flag) {
          g.drawRegion(ai[k3], i2, j2, k2, l2_1, Sprite.TRANS_ROT90, 176 - (k + j3) - l2_1, j + i3_1 - byte0, 20);
        } else {
          g.drawRegion(ai[k3], i2, j2, k2, l2_1, Sprite.TRANS_NONE, (j + i3_1) - byte0, (k + j3), 20);
        }
      }
      k1 += 6;
    }

  }

  public static final Image createImageFromBytes(byte abyte0[], int i, int j, boolean flag) {
    Image image = Image.createImage(abyte0, i, j);
    return image;
  }
  public static final Image asImage(Image image, boolean flag) {
    Image image1 = image;
    return image1;
  }
  public static final Image loadImageLogged(String s, boolean flag) {
    Image image1 = null;
    try {
      Image image = Image.createImage(s);
      image1 = image;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return image1;
  }
  /**
   * Clips to a k by l rectangle at (k1 - i1, l1 - j1) and shifts the image so its point (i, j)
   * lands on that corner; the clip stays set afterwards.
   */
  public static final void drawClippedImage(Graphics g, Image image, int i, int j, int k,
      int l, int i1, int j1, int k1, int l1, int i2, boolean flag) {
    int j2 = k1 - i1;
    int k2 = l1 - j1;
    g.setClip(j2, k2, k, l);
      g.drawImage(image, j2 - i, k2 - j, i2);
  }  
  public static final void drawFrameAt(Graphics g, Image image, byte abyte0[], int i, int j,
      int k, int l, int i1, boolean flag) {
    // Bytes 4 and 5 supply a position offset only when the record length j is 6.
    if (j == 6) {
      drawClippedImage(g, image, abyte0[i + 2] & 0xff, abyte0[i + 3] & 0xff, abyte0[i + 0],
          abyte0[i + 1], abyte0[i + 4], abyte0[i + 5], k, l, i1, flag);
      return;
    } else {
      drawClippedImage(g, image, abyte0[i + 2] & 0xff, abyte0[i + 3] & 0xff, abyte0[i + 0],
          abyte0[i + 1], 0, 0, k, l, i1, flag);
      return;
    }
  }

  private static MIDlet midlet;
  private static long randomSeed;
  private static byte atanTable[];

}
