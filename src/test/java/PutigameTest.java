/*
 * Runs the game's MIDlet in MicroEmulator's headless launcher and drives its canvas from the test
 * thread. Setup waits for the canvas, then parks the game's loop thread in one very long sleep, so
 * frames advance only when a test asks. Tests then call Frame and paint on CV by reflection, feed
 * keys straight to keyPressed and keyReleased, and assert CV's private fields, arrays, commands
 * and the centre pixel of an offscreen image. hold must finish before any stepping, or both
 * threads would run frames at once.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game's jobs in MicroEmulator's windowless host. CV's state is private:
 * it is read and its frames are stepped by reflection, the game's own thread held asleep.
 */
public class PutigameTest {
	/**
	 * Shared by every test in the JVM: add returns false for a loop thread found by an earlier
	 * test, so hold picks only the newly launched one.
	 */
	private static final Set<Thread> held = new HashSet<Thread>();
	@Rule
	public Timeout limit = Timeout.seconds(10);
	private Canvas cv;
	private Image screen;

	@Before
	public void start() throws Exception {
		Headless.main(new String[] { "--classpath", new File("").toURI().toString(), "--device", "src/main/device/device.xml", "putigame_w" });
		// The MIDlet starts asynchronously, so the current displayable stays null until the game
		// sets its canvas.
		while (cv == null)
			cv = (Canvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		// The image matches the 320x240 canvas that startShowsTitle asserts, and each stepped
		// frame is painted into it.
		screen = Image.createImage(320, 240);
		hold();
	}

	/** Waits until the game loop sleeps frameWait, set here so long that it won't wake. */
	private void hold() throws Exception {
		Thread t = null;
		while (t == null)
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement s : e.getValue())
					if (s.getClassName().equals("CV") && s.getMethodName().equals("run") && held.add(e.getKey()))
						t = e.getKey();
		// The game's own value is saved and put back at the end, so tests see the delay it set.
		int w = get("frameWait");
		set("frameWait", Integer.MAX_VALUE);
		long n;
		int i = 0;
		do {
			// its sleep may have begun before the setting: wake it, the title's frame does nothing
			n = sleeps(t);
			t.interrupt();
			while (sleeps(t) == n)
				Thread.yield();
			Thread.sleep(100);
		} while (sleeps(t) != n + 1 && ++i < 5);
		assertEquals("the loop waits frameWait", n + 1, sleeps(t));
		set("frameWait", w);
	}

	/**
	 * The thread MXBean's waited count grows each time the thread enters a sleep or wait.
	 */
	private static long sleeps(Thread t) {
		return ManagementFactory.getThreadMXBean().getThreadInfo(t.getId()).getWaitedCount();
	}

	private Field f(String n) throws Exception {
		// getDeclaredField looks only at fields declared by CV itself, and setAccessible opens
		// private ones.
		Field x = cv.getClass().getDeclaredField(n);
		x.setAccessible(true);
		return x;
	}

	private int get(String n) throws Exception {
		return f(n).getInt(cv);
	}

	private void set(String n, int v) throws Exception {
		f(n).setInt(cv, v);
	}

	private int[] a(String n) throws Exception {
		return (int[]) f(n).get(cv);
	}

	/**
	 * Matches by name alone and invokes the first declared method found. The arguments must fit
	 * that overload, and int arguments arrive boxed and are unboxed by invoke.
	 */
	private void call(String n, Object... args) throws Exception {
		for (Method m : cv.getClass().getDeclaredMethods())
			if (m.getName().equals(n)) {
				m.setAccessible(true);
				m.invoke(cv, args);
				return;
			}
		fail(n);
	}

	private void key(int action) throws Exception {
		// getKeyCode maps the game action to the device's key code, and the handler runs on the
		// test thread.
		call("keyPressed", cv.getKeyCode(action));
	}

	private void up(int action) throws Exception {
		call("keyReleased", cv.getKeyCode(action));
	}

	private void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			call("Frame");
			call("paint", screen.getGraphics());
		}
	}

	/** Steps frames, each painted, until c holds, at most 4000. */
	private boolean until(Callable<Boolean> c) throws Exception {
		// The condition is checked before each step, and its final value is returned for the
		// caller to assert.
		for (int i = 0; i < 4000 && !c.call(); i++)
			frames(1);
		return c.call();
	}

	private int grey() {
		int[] p = new int[1];
		screen.getRGB(p, 0, 1, 160, 120, 1, 1);
		// The mask drops the alpha byte. Tests expect 0xC8C8C8, an RGB of 200,200,200.
		return p[0] & 0xFFFFFF;
	}

	private Vector commands() throws Exception {
		// getCommands is not accessible to the test, so it is reached by reflection and returns
		// the raw Vector searched with contains.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(cv);
	}

	/** FIRE on the title, then through PLEASE WAIT. */
	private void begin() throws Exception {
		key(Canvas.FIRE);
		assertTrue(until(() -> get("wait_frame") == 0));
	}

	/** The girl stands still at x. */
	private void stand(int x) throws Exception {
		a("obj_x")[0] = x;
		a("obj_state")[0] = 10;
		set("fuko_timer", 10000);
	}

	private void drop() throws Exception {
		// DOWN is held for exactly one frame.
		key(Canvas.DOWN);
		frames(1);
		up(Canvas.DOWN);
	}

	private void catchHer() throws Exception {
		begin();
		// Nine pixels right of the helicopter in slot 1 makes a catch. The miss test uses 29
		// instead.
		stand(a("obj_x")[1] + 9);
		drop();
		assertTrue(until(() -> get("ctrl_state") == 3));
	}

	@Test
	public void startShowsTitle() throws Exception {
		assertEquals("CV", cv.getClass().getName());
		assertEquals(320, cv.getWidth());
		assertEquals(240, cv.getHeight());
		assertEquals(0, get("scene"));
		frames(1);
		assertEquals(0xC8C8C8, grey());
	}

	@Test
	public void titleMenu() throws Exception {
		for (int i = 0; i < 3; i++)
			key(Canvas.DOWN);
		assertEquals(2, get("sl"));
		for (int i = 0; i < 3; i++)
			key(Canvas.UP);
		assertEquals(0, get("sl"));
		key(Canvas.RIGHT);
		assertEquals(33, get("frameWait"));
		// frameWait moves in steps of 5 and stops at 13: 33, 28, 23, 18, 13, 13.
		for (int i = 0; i < 5; i++)
			key(Canvas.LEFT);
		assertEquals(13, get("frameWait"));
		key(Canvas.RIGHT);
		assertEquals(18, get("frameWait"));
		key(Canvas.DOWN);
		// With the second menu item chosen, FIRE starts at stage 11.
		key(Canvas.FIRE);
		assertEquals(1, get("scene"));
		assertEquals(11, get("stage"));
		assertEquals(45, get("wait_frame"));
		assertEquals(770, get("feint_range"));
		assertEquals(720, get("run_range"));
		assertEquals(60, get("wait_range"));
		frames(1);
		assertEquals(0xC8C8C8, grey());
	}

	@Test
	public void playCatchCarryDropNextStage() throws Exception {
		catchHer();
		int[] s = a("obj_state");
		assertEquals(1, s[5]);
		assertEquals(110, s[0]);
		assertTrue(commands().contains(f("softKey").get(cv)));
		assertTrue(until(() -> get("ctrl_state") == 4));
		assertTrue(until(() -> get("ctrl_state") == 5));
		assertEquals(10, s[1]);
		assertTrue(until(() -> s[6] == 1));
		assertEquals(176, a("obj_y")[0]);
		assertEquals(101, s[0]);
		assertTrue(until(() -> get("stage") == 2));
		assertNull(f("softKey").get(cv));
		assertEquals(45, get("wait_frame"));
	}

	@Test
	public void dropThatMissesOrLandsOnHerWalkingClimbsBack() throws Exception {
		begin();
		int hx = a("obj_x")[1];
		for (int walk = 0; walk < 2; walk++) {
			// The first pass stands her 29 px off so the drop misses. The second sets her walking
			// 72 px to the left so she moves under the drop.
			stand(walk == 0 ? hx + 29 : hx + 9 - 72);
			a("obj_state")[0] = walk == 0 ? 10 : 11;
			drop();
			assertTrue(until(() -> get("ctrl_state") != 1));
			assertEquals(2, get("ctrl_state"));
			assertTrue(until(() -> get("ctrl_state") == 0));
			assertEquals(10, a("obj_y")[1]);
			assertNull(f("softKey").get(cv));
		}
	}

	@Test
	public void skipGoesToNextStage() throws Exception {
		catchHer();
		Command k = (Command) f("softKey").get(cv);
		assertEquals("SKIP", k.getLabel());
		call("commandAction", k, cv);
		assertEquals(2, get("stage"));
		assertEquals(45, get("wait_frame"));
		assertNull(f("softKey").get(cv));
		assertFalse(commands().contains(k));
	}

	@Test
	public void batteryOutIsGameOverAnyKeyTitle() throws Exception {
		begin();
		// With no input, frames run until the battery goes below zero.
		assertTrue(until(() -> get("scene") == 2));
		assertTrue(get("battery") < 0);
		assertEquals(0xC8C8C8, grey());
		key(Canvas.UP);
		assertEquals(0, get("scene"));
	}

	@Test
	public void nextStageClampsRanges() throws Exception {
		set("stage", 32);
		call("NextStage");
		assertEquals(33, get("stage"));
		assertEquals(300, get("feint_range"));
		assertEquals(1, get("wait_range"));
		assertEquals(104, get("run_range"));
	}

	@Test
	public void heliTurnsInPlaceAndCarriesStraightWhenFacingRight() throws Exception {
		begin();
		int[] x = a("obj_x"), s = a("obj_state");
		key(Canvas.LEFT);
		frames(5);
		up(Canvas.LEFT);
		assertEquals(110, x[1]);
		key(Canvas.RIGHT);
		frames(3);
		assertEquals(1, s[1]);
		assertEquals(110, x[1]);
		assertTrue(until(() -> s[1] == 10));
		int x0 = x[1];
		frames(5);
		up(Canvas.RIGHT);
		// Facing right, it moves 10 px in 5 frames, which is 2 px per frame.
		assertEquals(x0 + 10, x[1]);
		key(Canvas.LEFT);
		assertTrue(until(() -> s[1] == 0));
		up(Canvas.LEFT);
		assertEquals(33, a("obj_img")[1]);
		key(Canvas.RIGHT);
		assertTrue(until(() -> s[1] == 10));
		up(Canvas.RIGHT);
		stand(x[1] + 13);
		drop();
		assertTrue(until(() -> get("ctrl_state") == 3));
		assertTrue(until(() -> get("ctrl_state") != 3));
		// Facing right, a catch goes straight from state 3 to 5, skipping 4.
		assertEquals(5, get("ctrl_state"));
	}
}
