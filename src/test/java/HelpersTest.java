/*
 * Exercises the launcher helpers against the real WRAPPER running in the headless emulator that
 * Phone.start boots. Tests run in name order and share the static controller and menu that t1 sets
 * up, so later tests rely on t1 having run first in the same JVM. Task tests call run() directly
 * on the test thread and then watch the emulator's current screen, while the record, closer and
 * stream tests check what was stored or recorded once the work ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The launcher helpers, as their callers use them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpersTest {
	private static Controller controller;
	/**
	 * The screen the controller showed in t1, read from its private field; dismissError expects
	 * the display to come back to it after every alert.
	 */
	private static Displayable menu;

	/**
	 * Its runTask always throws, so the listener takes its error path; the message "offline" is
	 * what dismissError expects on the alert.
	 */
	private static final class FailingTask extends TaskRunner {
		FailingTask() {
			super(HelpersTest.controller);
		}

		protected void runTask() {
			throw new IllegalStateException("offline");
		}
	}

	/**
	 * The alert text is the exception's toString, class name then message; showError set the alert
	 * over the menu, so dismissing it as a user would must land back on the menu.
	 */
	private static void dismissError() {
		Phone.waitFor("error alert", () -> Phone.current() instanceof Alert);
		assertEquals("java.lang.IllegalStateException: offline", ((Alert) Phone.current()).getString());
		Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
		Phone.waitFor("the menu under the alert", () -> Phone.current() == menu);
	}

	@Test
	public void t1_taskRunnerShowsProgressAroundTheTaskAndTheErrorAfterIt() {
		Phone.start();
		WRAPPER midlet = (WRAPPER) MIDletBridge.getCurrentMIDlet();
		controller = new Controller(midlet, midlet);
		controller.showMenu(new MenuCommand[] { new MenuCommand(null, Command.SCREEN, 1, "cmd:exit", null, "Exit") });
		menu = Phone.get(controller, "menu");
		Phone.waitFor("menu", () -> Phone.current() == menu);
		Displayable[] during = new Displayable[1];
		// runTask runs on the test thread inside task.run(), waiting there until the progress
		// screen has replaced the menu and keeping it for the check below.
		TaskRunner task = new TaskRunner(controller) {
			protected void runTask() {
				Phone.waitFor("progress", () -> Phone.current() != menu);
				during[0] = Phone.current();
			}
		};
		task.setListener(new ChainedListener(controller, null));
		task.run();
		assertTrue(during[0] instanceof Form);
		Phone.waitFor("progress hidden", () -> Phone.current() == menu);

		TaskRunner failing = new FailingTask();
		failing.setListener(new ChainedListener(controller, null));
		failing.run();
		dismissError();
	}

	@Test
	public void t2_commandTaskAddsItsCommandWhenTheTaskEndsAndItRunsLikeARow() throws Exception {
		MenuCommand start = new MenuCommand(null, Command.SCREEN, 1, "cmd:start", null, "Start");
		MenuCommand never = new MenuCommand(null, Command.SCREEN, 1, "cmd:exit", null, "Exit");
		TaskRunner failing = new FailingTask();
		// This task fails, so once its error is dismissed the never row must not have been added
		// to the menu.
		failing.setListener(new CommandTask(controller, never));
		failing.run();
		dismissError();
		TaskRunner task = new TaskRunner(controller);
		task.setListener(new CommandTask(controller, start));
		task.run();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector<?> added = (Vector<?>) commands.invoke(menu);
		assertTrue(added.contains(start));
		assertFalse(added.contains(never));
		// Firing the added row goes through Controller.commandAction and executeCommand to
		// wrapper.restart, which leads to the game's main menu, state 6.
		Phone.display().commandAction(start, menu);
		Phone.waitFor("game menu", () -> FireGameCanvas.state == 6);
	}

	@Test
	public void t3_saveRecordThreadWritesRecordsOneToSevenSkipsFlagZeroAndKeepsItsError() throws Exception {
		// The second save, under "ann", runs over records that already exist, so it must replace
		// them: record 2 holds "ann" and there are still only seven records.
		for (String name : new String[] { "zed", "ann" }) {
			SaveRecordThread save = new SaveRecordThread("S", "url", name, "120", "1", "4", "extra", new byte[] { 7, 8 });
			save.start();
			save.join();
			assertNull(save.getError());
		}
		RecordStore store = RecordStore.openRecordStore("S", false);
		String[] fields = { "url", "ann", "120", "1", "4", "extra" };
		for (int id = 1; id <= 6; id++) {
			assertEquals(fields[id - 1], new String(store.getRecord(id), "UTF-8"));
		}
		assertArrayEquals(new byte[] { 7, 8 }, store.getRecord(7));
		assertEquals(7, store.getNumRecords());
		store.closeRecordStore();

		// With the fifth argument "0" nothing is written, the store "N" is not even created, and
		// no error is kept.
		SaveRecordThread none = new SaveRecordThread("N", "url", "zed", "120", "0", "4", "extra", new byte[0]);
		none.run();
		assertFalse(List.of(RecordStore.listRecordStores()).contains("N"));
		assertNull(none.getError());

		// Null data fails only at the seventh record, so the six string records before it are
		// already stored when the error is kept.
		SaveRecordThread failing = new SaveRecordThread("F", "url", "zed", "120", "1", "4", "extra", null);
		failing.run();
		assertNotNull(failing.getError());
		assertEquals(6, Phone.records("F"));
	}

	@Test
	public void t4_connectionCloserClosesEachPartEvenWhenOneFails() throws Exception {
		List<String> closed = new ArrayList<>();
		ConnectionCloser closer = new ConnectionCloser();
		// The proxy adds the name of every method called on it and returns null; the expected list
		// shows that only close was called.
		closer.connection = (HttpConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpConnection.class }, (proxy, method, args) -> closed.add(method.getName()) ? null : null);
		closer.output = new OutputStream() {
			public void write(int b) {
			}

			public void close() throws IOException {
				throw new IOException("broken");
			}
		};
		closer.input = new ByteArrayInputStream(new byte[0]) {
			public void close() {
				closed.add("input");
			}
		};
		closer.start();
		closer.join();
		assertEquals(List.of("close", "input"), closed);
	}

	@Test
	public void t5_exposedByteStreamHandsOutItsOwnBuffer() throws Exception {
		ExposedByteStream stream = new ExposedByteStream(8);
		stream.write(new byte[] { 1, 2, 3 });
		// Both calls give the same array, the stream's own buffer; after 3 bytes the count is 3
		// and index 2 holds the last byte.
		assertSame(stream.getBuffer(), stream.getBuffer());
		assertEquals(3, stream.getCount());
		assertEquals(3, stream.getBuffer()[2]);
	}

	@Test
	public void t6_menuColoursAndFlagsFallBackToTheirDefaults() {
		// Built with no rows, the canvas keeps its default title colour and showUser flag;
		// parseInt falls back on "red", parseBoolean reads "FALSE" in any case and falls back on
		// "maybe".
		MainMenuCanvas canvas = new MainMenuCanvas(controller, new MenuCommand[0]);
		assertEquals(2631720, (int) Phone.get(canvas, "menuTitleBackgroundColor"));
		assertTrue(Phone.get(canvas, "showUser"));
		assertEquals(255, Controller.parseInt("255", 0));
		assertEquals(7, Controller.parseInt("red", 7));
		assertFalse(Controller.parseBoolean("FALSE", true));
		assertTrue(Controller.parseBoolean("maybe", true));
	}
}
