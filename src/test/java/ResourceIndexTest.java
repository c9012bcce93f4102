/*
 * Copies the game's JAR with extra resources added, writes a JAD for the copy, starts the MIDlet
 * from it and calls ResourceIndex's static lookups by reflection. flen.txt in the JAR lists names
 * with their sizes; the setup adds three archives to that list, one of them absent from the JAR,
 * and adds a plain file that is not listed. The archives use the layout that archive writes, so
 * the tests check both name lookup and reading data back out of an archive.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Plain resources and .cat archive entries, looked up in the running MIDlet. */
public class ResourceIndexTest {
	private static final String[] NAMES = {"/a.txt", "/b.txt"};
	private static final String[] DATA = {"the first entry", "second"};
	private Emulator e;

	/**
	 * Writes the value low byte first, one byte per step; le(out, 258, 2) writes 2 and then 1.
	 */
	private static void le(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >> 8 * i);
		}
	}

	/** An archive of the names; its header lists the lengths, followed by the data given. */
	private static ByteArrayOutputStream archive(String[] names, int[] lengths, String data) throws Exception {
		ByteArrayOutputStream cat = new ByteArrayOutputStream();
		cat.write('D');
		cat.write('!');
		le(cat, names.length, 2);
		for (int i = 0; i < names.length; i++) {
			int h = 5381;
			for (int k = 1; k < names[i].length(); k++) {
				h = h * 33 + names[i].charAt(k);
			}
			le(cat, h, 4);
			le(cat, lengths[i], 2);
		}
		cat.write(data.getBytes("US-ASCII"));
		return cat;
	}

	/**
	 * target/cat.jar: the built JAR with /pack.cat holding NAMES, a /short.cat whose first entry
	 * ends early and a /gone.cat that is missing, all listed in flen.txt, and an unlisted
	 * /plain.bin.
	 */
	@Before
	public void start() throws Exception {
		ByteArrayOutputStream cat = archive(NAMES, new int[] {DATA[0].length(), DATA[1].length()}, DATA[0] + DATA[1]);
		// The first entry claims 50 bytes but only 10 follow, so /e.txt, which starts after it,
		// lies wholly past the end of the data.
		ByteArrayOutputStream shortCat = archive(new String[] {"/d.txt", "/e.txt"}, new int[] {50, 4}, "0123456789");
		ZipInputStream in = new ZipInputStream(new FileInputStream("target/Football.jar"));
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream("target/cat.jar"));
		byte[] buf = new byte[4096];
		for (ZipEntry z; (z = in.getNextEntry()) != null;) {
			out.putNextEntry(new ZipEntry(z.getName()));
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			// Adds lines to flen.txt after its copied content: the two archives with their real
			// sizes, and /gone.cat with a size but no entry in the JAR.
			if (z.getName().equals("flen.txt")) {
				out.write(("/pack.cat " + cat.size() + "\r\n/gone.cat 10\r\n/short.cat " + shortCat.size() + "\r\n")
						.getBytes("US-ASCII"));
			}
		}
		out.putNextEntry(new ZipEntry("pack.cat"));
		cat.writeTo(out);
		out.putNextEntry(new ZipEntry("short.cat"));
		shortCat.writeTo(out);
		out.putNextEntry(new ZipEntry("plain.bin"));
		out.write(new byte[] {1, 0, 2, 0, 3, 0, 4, 0});
		in.close();
		out.close();
		// The JAD's MIDlet-Jar-Size must match the new JAR, so the size is read from the file once
		// it has been written.
		String size = String.valueOf(new File("target/cat.jar").length());
		e = Emulator.start(Emulator.jad("cat", "cat.jar", new String[] {"MIDlet-Jar-Size", size}), null);
	}

	@After
	public void stop() throws Exception {
		if (e != null) {
			e.stop();
		}
	}

	private Object call(String method, String name) throws Exception {
		return e.call("ResourceIndex", method, new Class[] {String.class}, new Object[] {name});
	}

	@Test
	public void listedFilesMatchIgnoringCaseAndArchiveEntriesReadBack() throws Exception {
		// hdr is found as /HDR, so the lookup in the list ignores case, and its length matches the
		// file's; /b.txt reads back from pack.cat as "second".
		assertEquals((int) new File("target/classes/hdr").length(), call("lookupLength", "/HDR"));
		assertArrayEquals(DATA[1].getBytes("US-ASCII"), (byte[]) call("readEntry", NAMES[1]));
		// an unknown name is in neither the list nor the archive
		assertEquals(-1, call("lookupLength", "/c.txt"));
		assertNull(call("readEntry", "/c.txt"));
	}

	@Test(timeout = 10000)
	public void anArchiveEndingEarlyGivesZerosAndAnUnlistedFileIsReadToItsEnd() throws Exception {
		// The four bytes of /e.txt lie past the archive's end and come back as zeros.
		assertArrayEquals(new byte[4], (byte[]) call("readEntry", "/e.txt"));
		// The bytes 1 0 2 0 3 0 4 0, read low byte first, give the shorts 1 to 4, or the ints
		// 0x00020001 and 0x00040003.
		assertArrayEquals(new short[] {1, 2, 3, 4}, (short[]) call("readShorts", "/plain.bin"));
		assertArrayEquals(new int[] {0x20001, 0x40003}, (int[]) call("readInts", "/plain.bin"));
	}
}
