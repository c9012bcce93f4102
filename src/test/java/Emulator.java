import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the built MIDlet from its JAD in MicroEmulator without a window, loaded by the emulator's
 * own MIDlet class loader as for a user, and gives the tests its keys and its state.
 */
final class Emulator implements EmulatorContext {
	static final int LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	final List<String> requests = new ArrayList<String>();
	private final DisplayComponent display = new NoUiDisplayComponent();
	private final InputMethod input = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fonts = new J2SEFontManager();
	Common common;
	MIDlet midlet;

	/** Starts the JAD; a store from an earlier run carries the saves over, as on a phone. */
	static Emulator start(String jad, RecordStoreManager store) throws Exception {
		Emulator e = new Emulator();
		e.common = new Common(e);
		e.common.initParams(new ArrayList<String>(Arrays.asList("--device", "org/microemu/device/large/device.xml",
				"--rms", "memory", jad)), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if (store != null) {
			e.common.setRecordStoreManager(store);
		}
		MIDlet earlier = MIDletBridge.getCurrentMIDlet();
		e.common.initMIDlet(true);
		for (int i = 0; i < 100 && (e.midlet == null || e.midlet == earlier); i++) {
			e.midlet = MIDletBridge.getCurrentMIDlet();
			Thread.sleep(50);
		}
		e.waitFor("GameCanvas", "state", 2);
		return e;
	}

	static Emulator start() throws Exception {
		return start("target/Football.jad", null);
	}

	/** Through the start menu as it stands (language, then sound on) to the loaded main menu. */
	void toMainMenu() throws Exception {
		if (getInt("MatchScreen", "pageId") == 1) {
			press(FIRE);
		}
		press(FIRE);
		waitFor("MatchScreen", "screenMode", 1);
		waitFor("GameCanvas", "state", 2);
	}

	/** Writes target/NAME.jad: the built JAD with some properties set, naming the given JAR. */
	static String jad(String name, String jar, String[] properties) throws Exception {
		StringBuffer out = new StringBuffer();
		BufferedReader in = new BufferedReader(new FileReader("target/Football.jad"));
		for (String line; (line = in.readLine()) != null;) {
			String key = line.substring(0, line.indexOf(':'));
			for (int i = 0; i < properties.length; i += 2) {
				if (properties[i].equals(key)) {
					line = null;
					break;
				}
			}
			if (line != null) {
				out.append(line.startsWith("MIDlet-Jar-URL") ? "MIDlet-Jar-URL: " + jar : line).append('\n');
			}
		}
		in.close();
		for (int i = 0; i < properties.length; i += 2) {
			out.append(properties[i]).append(": ").append(properties[i + 1]).append('\n');
		}
		FileWriter w = new FileWriter("target/" + name + ".jad");
		w.write(out.toString());
		w.close();
		return "target/" + name + ".jad";
	}

	/** Ends the MIDlet as the host does when it closes it. */
	void stop() throws Exception {
		if (get("EURO2008", "screen") != null) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
		Thread.sleep(100);
	}

	/** Presses and releases a key: a game action of Canvas, or a soft key code. */
	void press(int key) throws Exception {
		showOneFrame();
		DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		int code = key < 0 ? key : ((Canvas) access.getCurrent()).getKeyCode(key);
		access.keyPressed(code);
		access.keyReleased(code);
		// the host queues key events; a call put behind them runs once the canvas has the key
		final CountDownLatch delivered = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				delivered.countDown();
			}
		});
		delivered.await(10, TimeUnit.SECONDS);
		settle();
	}

	/**
	 * Waits until the loop has finished the step that a key or a call started: it sleeps between
	 * two frames, has taken the keys, and has no state change or menu load to go on with. While the
	 * loop is paused, until it sleeps.
	 */
	void settle() throws Exception {
		for (int i = 0; i < 500; i++) {
			// holding the canvas, the loop cannot take keys, so no frame can end in the checks
			synchronized (get("GameCanvas", "canvas")) {
				if (betweenFrames() && (paused() || getInt("GameCanvas", "keys") == 0
						&& getInt("GameCanvas", "nextState") == 0 && getInt("GameCanvas", "state") != getInt("GameCanvas", "LOADING"))
						&& betweenFrames()) {
					return;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the loop is still in a step");
	}

	/**
	 * Lets the running loop draw one whole frame, as a user sees the page before pressing: the
	 * frame stops where it takes the keys, on the canvas held here, and goes on once let go.
	 */
	private void showOneFrame() throws Exception {
		Thread loop = (Thread) get("GameCanvas", "thread");
		if (loop == null || paused()) {
			return;
		}
		synchronized (get("GameCanvas", "canvas")) {
			for (int i = 0; !(loop.getState() == Thread.State.BLOCKED && loop.getStackTrace()[0].getMethodName().equals("tick")); i++) {
				if (i == 500) {
					throw new AssertionError("the loop starts no frame");
				}
				Thread.sleep(10);
			}
		}
		settle();
	}

	/** The canvas's paused flag, which the host's pauseApp and frames() set. */
	private boolean paused() throws Exception {
		Object canvas = get("GameCanvas", "canvas");
		return canvas.getClass().getField("paused").getBoolean(canvas);
	}

	/** True while the loop's thread sleeps in its run method, or has ended. */
	private boolean betweenFrames() throws Exception {
		Thread loop = (Thread) get("GameCanvas", "thread");
		StackTraceElement[] stack = loop == null ? new StackTraceElement[0] : loop.getStackTrace();
		for (int i = 1; i < stack.length; i++) {
			if (stack[i].getClassName().equals("GameCanvas")) {
				return stack[i].getMethodName().equals("run") && stack[i - 1].getMethodName().startsWith("sleep");
			}
		}
		return loop == null || !loop.isAlive();
	}

	void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	Object get(String cls, String name) throws Exception {
		Field f = midlet.getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	int getInt(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	Object call(String cls, String name, Class[] types, Object[] args) throws Exception {
		Method m = midlet.getClass().getClassLoader().loadClass(cls).getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	/** The text with a global id in the current locale, as BitmapFont gives it to the menus. */
	String text(int id) throws Exception {
		return String.valueOf(call("BitmapFont", "getCharSource", new Class[] {int.class,
				midlet.getClass().getClassLoader().loadClass("EncodedText")}, new Object[] {id, null}));
	}

	/** Waits up to five seconds for a static int to reach a value, read between the loop's steps; fails after that. */
	void waitFor(String cls, String name, int value) throws Exception {
		for (int i = 0; i < 100; i++) {
			settle();
			if (getInt(cls, name) == value) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(cls + "." + name + " = " + getInt(cls, name) + ", not " + value);
	}

	/** Stops the loop's thread and runs frames of it at once, as many as asked. */
	void frames(int count) throws Exception {
		Object canvas = get("EURO2008", "screen");
		Field paused = canvas.getClass().getField("paused");
		paused.setBoolean(canvas, true);
		settle();
		for (int i = 0; i < count; i++) {
			call("GameCanvas", "tick", new Class[0], new Object[0]);
		}
	}

	void set(String cls, String name, Object value) throws Exception {
		Field f = midlet.getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	RecordStoreManager store() {
		return common.getRecordStoreManager();
	}

	public DisplayComponent getDisplayComponent() {
		return display;
	}

	public InputMethod getDeviceInputMethod() {
		return input;
	}

	public DeviceDisplay getDeviceDisplay() {
		return deviceDisplay;
	}

	public FontManager getDeviceFontManager() {
		return fonts;
	}

	public InputStream getResourceAsStream(String name) {
		return Emulator.class.getResourceAsStream(name);
	}

	public boolean platformRequest(String url) {
		requests.add(url);
		return false;
	}
}
