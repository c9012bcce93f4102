/*
 * Locates resources by path, either as standalone files or inside catalog files, and reads them as
 * bytes, images, or little-endian shorts or ints. init must run first: it loads a text index of
 * lines holding a name, a space and a length, then reads the entry table of every listed catalog.
 * A path that cannot be opened directly is read from the catalog whose entry hash matches.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ResourceIndex {

  public ResourceIndex() {
  }

  public static final void init(MIDlet midlet) {
    ResourceIndex.midlet = midlet;
    buffer = new byte[6];
    loadIndexText();
    buildIndex();
  }
  /**
   * Each index line's name, up to its space, is compared with the start of s ignoring case; the
   * length text stops one character before the newline, so lines are expected to end with a
   * carriage return. Unlisted paths fall back to the catalog length, else -1.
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

    int entry = findEntryHash(s);
    if (entry >= 0) {
      return entryTable[entry >> 16][(entry & 0xffff) + 1];
    }
    return -1;
  }
  /**
   * Direct creation is tried first; only when it fails is the length looked up and the bytes read,
   * possibly from a catalog.
   */
  public static final Image loadImage(String s) {
    Image image = null;

    try{
      image = Image.createImage(s);
    }catch(Exception e){


    int i = lookupLength(s);
    if (i > 0) {
      byte bytes[] = readBytes(s, i);
      if (bytes != null) {
        image = Image.createImage(bytes, 0, i);
      }
    }
    }
    return image;
  }
  /**
   * Reads exactly i bytes, zero-padded if the stream ends early; null when no stream can be
   * opened.
   */
  public static final byte[] readBytes(String s, int i) {
    byte bytes[] = null;
    InputStream inputstream;
    if ((inputstream = openResource(s)) != null) {
      bytes = new byte[i];
      readFully(inputstream, bytes, 0, i);
      closeQuietly(inputstream);
    }
    return bytes;
  }
  public static final byte[] readEntry(String s) {
    byte bytes[] = null;
    int i = lookupLength(s);
    if (i > 0) {
      bytes = readBytes(s, i);
    }
    return bytes;
  }
  /**
   * Little-endian 16-bit values; the count is the listed length (or, if unlisted, the bytes
   * available) halved, dropping an odd byte.
   */
  public static final short[] readShorts(String s) {
    short shorts[] = null;
    InputStream inputstream;
    if ((inputstream = openResource(s)) != null) {
      int i = lookupLength(s);
      try {
        // A resource listed nowhere is read to its end.
        i = i < 0 ? inputstream.available() : i;
      } catch (Exception exception) {
      }
      shorts = new short[i >> 1];
      for (int j = 0; j < i >> 1; j++) {
        readFully(inputstream, buffer, 0, 2);
        shorts[j] = (short) ((buffer[0] & 0xff) + ((buffer[1] & 0xff) << 8));
      }

      closeQuietly(inputstream);
    }
    return shorts;
  }
  /**
   * The count is the length over four, dropping up to three trailing bytes.
   */
  public static final int[] readInts(String s) {
    int ints[] = null;
    InputStream inputstream;
    if ((inputstream = openResource(s)) != null) {
      int i = lookupLength(s);
      try {
        // A resource listed nowhere is read to its end.
        i = i < 0 ? inputstream.available() : i;
      } catch (Exception exception) {
      }
      ints = new int[i >> 2];
      for (int j = 0; j < i >> 2; j++) {
        readFully(inputstream, buffer, 0, 4);
        ints[j] = (buffer[0] & 0xff) + ((buffer[1] & 0xff) << 8)
            + ((buffer[2] & 0xff) << 16) + ((buffer[3] & 0xff) << 24);
      }

      closeQuietly(inputstream);
    }
    return ints;
  }



  /**
   * Each byte becomes one char; on failure indexText stays empty, so lookups go straight to the
   * catalogs.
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
  private static void readFully(InputStream inputstream, byte bytes[], int offset, int length) {
    try {
      while (length > 0) {
        int k = inputstream.read(bytes, offset, length);
        if (k < 0) {
          break;
        }
        offset += k;
        length -= k;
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
   * Pass 0 counts lines whose name ends in .cat, ignoring case (the four characters before the
   * space), and sizes names and entryTable; pass 1 fills them in the same order. A catalog starts
   * with a two-byte signature and a 16-bit entry count, then 6 bytes per entry: a 32-bit hash and
   * a 16-bit length, stored as pairs. A wrong signature leaves that catalog's table null.
   */
  private static void buildIndex() {
    String suffix = ".cat";
    for (int pass = 0; pass < 2; pass++) {
      int count = 0;
      int lineStart = 0;
      int space = 0;
      do {
        space = indexText.indexOf(' ', lineStart);
        if (space > 0 && suffix.regionMatches(true, 0, indexText, space - 4, 4)) {
          if (pass == 1) {
            names[count] = indexText.substring(lineStart, space);
            try {
              InputStream inputstream = midlet.getClass().getResourceAsStream(names[count]);
              readFully(inputstream, buffer, 0, 4);
              if (buffer[0] == 68 && buffer[1] == 33) {
                entryTable[count] = new int[(buffer[2] & 255) + ((buffer[3] & 255) << 8)
                    << 1];
                for (int ii = 0; ii < entryTable[count].length >> 1; ii++) {
                  readFully(inputstream, buffer, 0, 6);
                  entryTable[count][(ii << 1) + 0] = (buffer[0] & 0xff)
                      + ((buffer[1] & 0xff) << 8)
                      + ((buffer[2] & 0xff) << 16)
                      + ((buffer[3] & 0xff) << 24);
                  entryTable[count][(ii << 1) + 1] = (buffer[4] & 0xff)
                      + ((buffer[5] & 0xff) << 8);

                }

              }
              inputstream.close();
            } catch (Exception exception1) {
            }
          }
          count++;
        }
        lineStart = indexText.indexOf('\n', lineStart) + 1;
      } while (lineStart > 0);
      if (pass == 0) {
        names = new String[count];
        entryTable = new int[count][];
      }
    }
  }
  /**
   * The entry's data follows the 4-byte header, 6 bytes per entry (pair array length times 3), and
   * the lengths of all earlier entries. With three entries and the second wanted, 22 plus entry
   * 0's length is skipped.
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
        for (; k > 0 && (i1 = (int) inputstream.skip(k)) > 0; k-=i1) {
        }
      } catch (Exception exception) {
      }
    }
    return inputstream;
  }
  /**
   * The hash skips the first character and must match exactly, unlike the case-free text lookup;
   * the result packs the catalog index in the high 16 bits and the pair index in the low bits, or
   * is -1.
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
  /**
   * Per catalog, [hash, length] pairs; null for a catalog whose signature did not match.
   */
  private static int entryTable[][];
  private static MIDlet midlet;
  private static String indexText = "";
  /**
   * Sized for one catalog entry and shared by every read, so reads must not overlap.
   */
  private static byte buffer[];
}
