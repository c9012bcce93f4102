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

	private static void le(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >> 8 * i);
		}
	}

	/** target/cat.jar: the built JAR with /pack.cat holding NAMES, listed in flen.txt. */
	@Before
	public void start() throws Exception {
		ByteArrayOutputStream cat = new ByteArrayOutputStream();
		cat.write('D');
		cat.write('!');
		le(cat, NAMES.length, 2);
		for (int i = 0; i < NAMES.length; i++) {
			int h = 5381;
			for (int k = 1; k < NAMES[i].length(); k++) {
				h = h * 33 + NAMES[i].charAt(k);
			}
			le(cat, h, 4);
			le(cat, DATA[i].length(), 2);
		}
		for (int i = 0; i < NAMES.length; i++) {
			cat.write(DATA[i].getBytes("US-ASCII"));
		}
		ZipInputStream in = new ZipInputStream(new FileInputStream("target/Football.jar"));
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream("target/cat.jar"));
		byte[] buf = new byte[4096];
		for (ZipEntry z; (z = in.getNextEntry()) != null;) {
			out.putNextEntry(new ZipEntry(z.getName()));
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			if (z.getName().equals("flen.txt")) {
				out.write(("/pack.cat " + cat.size() + "\r\n").getBytes("US-ASCII"));
			}
		}
		out.putNextEntry(new ZipEntry("pack.cat"));
		cat.writeTo(out);
		in.close();
		out.close();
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
		assertEquals((int) new File("target/classes/hdr").length(), call("lookupLength", "/HDR"));
		assertArrayEquals(DATA[1].getBytes("US-ASCII"), (byte[]) call("readEntry", NAMES[1]));
		// an unknown name is in neither the list nor the archive
		assertEquals(-1, call("lookupLength", "/c.txt"));
		assertNull(call("readEntry", "/c.txt"));
	}
}
