import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Finds resources as plain files or as entries in the ".cat" archives listed in flen.txt.
 */
public final class ResourceIndex {

  public ResourceIndex() {
  }

  /**
   * buildIndex parses the text loaded just before and reads archive headers into buffer, so this
   * order is required.
   */
  public static final void init(MIDlet midlet) {
    ResourceIndex.midlet = midlet;
    buffer = new byte[6];
    loadIndexText();
    buildIndex();
  }
  /**
   * Each index line is "name length" and a newline preceded by one more character, which substring
   * drops. Names match ignoring case, compared over the listed name's length.
   */
  public static final int lookupLength(String s) {
    int i = 0;
    do {
      int j = indexText.indexOf(' ', i);
      if (j > 0 && s.regionMatches(true, 0, indexText, i, j - i)) {
        int i1 = j + 1;
        j = indexText.indexOf('\n', i1) - 1;
        return Integer.parseInt(indexText.substring(i1, j));
      }
      i = indexText.indexOf('\n', i) + 1;
    } while (i > 0);

    // Otherwise the archive entry's length is used; -1 when neither knows the name.
    int pairHash = findEntryHash(s);
    if (pairHash >= 0) {
      return entryTable[pairHash >> 16][(pairHash & 0xffff) + 1];
    }
    return -1;
  }
  /**
   * The index is tried only if the direct load threw.
   */
  public static final Image loadImage(String s) {
    Image image = null;

    try{
      image = Image.createImage(s);
    }catch(Exception e){


    int i = lookupLength(s);
    if (i > 0) {
      byte abyte0[] = readBytes(s, i);
      if (abyte0 != null) {
        image = Image.createImage(abyte0, 0, i);
      }
    }
    }
    return image;
  }
  /**
   * The array always has i bytes even if the stream ends early; null when nothing opens.
   */
  public static final byte[] readBytes(String s, int i) {
    byte abyte0[] = null;
    InputStream inputstream;
    if ((inputstream = openResource(s)) != null) {
      abyte0 = new byte[i];
      readFully(inputstream, abyte0, 0, i);
      closeQuietly(inputstream);
    }
    return abyte0;
  }
  public static final byte[] readEntry(String s) {
    byte abyte0[] = null;
    int i = lookupLength(s);
    if (i > 0) {
      abyte0 = readBytes(s, i);
    }
    return abyte0;
  }
  /**
   * Little-endian 16-bit values; the count is the listed length (or, if unlisted, the bytes
   * available) halved, dropping an odd byte.
   */
  public static final short[] readShorts(String s) {
    short aword0[] = null;
    InputStream inputstream;
    if ((inputstream = openResource(s)) != null) {
      int i = lookupLength(s);
      try {
        // A resource listed nowhere is read to its end.
        i = i < 0 ? inputstream.available() : i;
      } catch (Exception exception) {
      }
      aword0 = new short[i >> 1];
      for (int j = 0; j < i >> 1; j++) {
        readFully(inputstream, buffer, 0, 2);
        aword0[j] = (short) ((buffer[0] & 0xff) + ((buffer[1] & 0xff) << 8));
      }

      closeQuietly(inputstream);
    }
    return aword0;
  }
  public static final int[] readInts(String s) {
    int ai[] = null;
    InputStream inputstream;
    if ((inputstream = openResource(s)) != null) {
      int i = lookupLength(s);
      try {
        // A resource listed nowhere is read to its end.
        i = i < 0 ? inputstream.available() : i;
      } catch (Exception exception) {
      }
      ai = new int[i >> 2];
      for (int j = 0; j < i >> 2; j++) {
        readFully(inputstream, buffer, 0, 4);
        ai[j] = (buffer[0] & 0xff) + ((buffer[1] & 0xff) << 8)
            + ((buffer[2] & 0xff) << 16) + ((buffer[3] & 0xff) << 24);
      }

      closeQuietly(inputstream);
    }
    return ai;
  }



  /**
   * Each byte becomes one char without decoding; on failure indexText stays empty.
   */
  private static void loadIndexText() {
    try {
      InputStream inputstream = midlet.getClass().getResourceAsStream("/flen.txt");
      int i = 0;
      int j = 256;
      StringBuffer stringbuffer = new StringBuffer(256);
      int k;
      while ((k = inputstream.read()) >= 0) {
        if (i > j) {
          j += 64;
          stringbuffer.ensureCapacity(j);
        }
        stringbuffer.append((char) k);
        i++;
      }
      indexText = stringbuffer.toString();
      inputstream.close();
    } catch (Exception exception) {
    }
    System.gc();
  }
  private static void readFully(InputStream inputstream, byte abyte0[], int i, int j) {
    try {
      while (j > 0) {
        int k = inputstream.read(abyte0, i, j);
        if (k < 0) {
          break;
        }
        i += k;
        j -= k;
      }
    }catch (Exception e) {

    }
  }

  private static InputStream openResource(String s) {
    InputStream inputstream = null;
    try {
      inputstream = midlet.getClass().getResourceAsStream(s);
    } catch (Exception exception) {
    }
    if (inputstream == null) {
      inputstream = openSkippingEntry(s);
    }
    return inputstream;
  }
  private static void closeQuietly(InputStream inputstream) {
    try {
      inputstream.close();
    } catch (Exception exception) {
      // nothing to do...
    }
  }
  /**
   * The first pass counts lines whose name ends in ".cat" to size names and entryTable; the second
   * loads each archive header.
   */
  private static void buildIndex() {
    String a = ".cat";
    for (int j1 = 0; j1 < 2; j1++) {
      int k1 = 0;
      int l1 = 0;
      int i2 = 0;
      do {
        i2 = indexText.indexOf(' ', l1);
        if (i2 > 0 && a.regionMatches(true, 0, indexText, i2 - 4, 4)) {
          if (j1 == 1) {
            names[k1] = indexText.substring(l1, i2);
            try {
              InputStream inputstream = midlet.getClass().getResourceAsStream(names[k1]);
              readFully(inputstream, buffer, 0, 4);
              if (buffer[0] == 68 && buffer[1] == 33) {
                // After two check bytes comes a little-endian entry count; each 6-byte entry is a
                // 32-bit hash and 16-bit length, stored as a pair.
                entryTable[k1] = new int[(buffer[2] & 255) + ((buffer[3] & 255) << 8)
                    << 1];
                for (int ii = 0; ii < entryTable[k1].length >> 1; ii++) {
                  readFully(inputstream, buffer, 0, 6);
                  entryTable[k1][(ii << 1) + 0] = (buffer[0] & 0xff)
                      + ((buffer[1] & 0xff) << 8)
                      + ((buffer[2] & 0xff) << 16)
                      + ((buffer[3] & 0xff) << 24);
                  entryTable[k1][(ii << 1) + 1] = (buffer[4] & 0xff)
                      + ((buffer[5] & 0xff) << 8);

                }

              }
              inputstream.close();
            } catch (Exception exception1) {
            }
          }
          k1++;
        }
        l1 = indexText.indexOf('\n', l1) + 1;
      } while (l1 > 0);
      if (j1 == 0) {
        names = new String[k1];
        entryTable = new int[k1][];
      }
    }
  }
  /**
   * Data follows the 4-byte header and 6 bytes per entry, in entry order. E.g. three entries, pair
   * index 4: skip 22 + len0 + len1.
   */
  private static InputStream openSkippingEntry(String s) {
    InputStream inputstream = null;
    int i = findEntryHash(s);
    if (i >= 0) {
      int j = i & 0xffff;
      i >>= 16;
      try {
        inputstream = midlet.getClass().getResourceAsStream(names[i]);
        int k = 4 + entryTable[i].length * 3;
        for (int l = 0; l < j; l += 2) {
          k += entryTable[i][l + 1];
        }

        int i1;
        // skip may skip fewer bytes than asked, so it repeats until the stream ends.
        for (k = (int)k; k > 0 && (i1 = (int) inputstream.skip(k)) > 0; k-=i1) {
        }
      } catch (Exception exception) {
      }
    }
    return inputstream;
  }
  /**
   * h * 33 + c, wrapping in int, over all characters but the first; "/ab" gives 5863208. Returns
   * archive << 16 | pair index; first match wins.
   */
  private static int findEntryHash(String s) {
    int result = 5381; //DJB constant
    for (int k=1;k<s.length();k++){
      result = result*33 + s.charAt(k);
    }
    for (int i = 0; i < entryTable.length; i++) {
      for (int j = 0; entryTable[i] != null && j < entryTable[i].length; j += 2) {
        if (entryTable[i][j + 0] == result) {
          return i << 16 | j;
        }
      }

    }

    return -1;
  }

  private static String names[];
  private static int entryTable[][];
  private static MIDlet midlet;
  private static String indexText = "";
  private static byte buffer[];
}
