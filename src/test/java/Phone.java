import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the real WRAPPER started in MicroEmulator headless in this JVM (one per test class,
 * each class runs in a JVM of its own), keys pressed as a user presses them.
 */
final class Phone
	 {
	/**
	 * Key codes the emulated device sends for these keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	static void start() {
		// Must be set before the emulator starts, so that no window opens.
		System.setProperty("java.awt.headless", "true");
		// Loads WRAPPER through the test's own class loader, so that static fields such as
		// FireGameCanvas.state are the same ones the tests read.
		Headless.main(new String[] { "--usesystemclassloader", "WRAPPER" });
		waitFor("launcher menu", () -> current() instanceof MainMenuCanvas);
	}

	/** Starts the emulator and runs the launcher's start row, up to the game's main menu. */
	static void startGame() {
		start();
		press(FIRE);
		waitFor("game menu", () -> FireGameCanvas.state == 6);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases each key, then waits until the emulator's event thread has run them. */
	static void press(int... keys) {
		for (int key : keys) {
			display().keyPressed(key);
			display().keyReleased(key);
			// The empty call runs only after the events already queued, so the next key and the
			// caller's checks see the state after this key.
			onUi(() -> {
			});
		}
	}

	/** Runs the work on the emulator's event thread, between two frames of the game. */
	static void onUi(Runnable work) {
		CountDownLatch done = new CountDownLatch(1);
		// countDown is in finally, so work that throws still releases the test thread. The wait is
		// capped at 10 seconds.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				work.run();
			} finally {
				done.countDown();
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				fail("event thread did not run the work");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Holds the key down until the condition holds, as the game reads held keys frame by frame. */
	static void hold(int key, String what, BooleanSupplier condition) {
		// The key stays down until the condition holds, because the game checks held keys on each
		// frame.
		display().keyPressed(key);
		try {
			waitFor(what, condition);
		} finally {
			// Released even when waitFor fails, so no key stays down for later tests.
			display().keyReleased(key);
			onUi(() -> {
			});
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 10 ms for up to 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** From the game's main menu: moves to the item and fires it. */
	static void choose(int menuIndex) {
		// Six RIGHT presses reach any of the items 0 to 5.
		for (int i = 0; FireGameCanvas.menuIndex != menuIndex; i++) {
			if (i == 6) {
				fail("menu item " + menuIndex + " not reached");
			}
			press(RIGHT);
		}
		press(FIRE);
	}

	/** From the game's main menu: starts a new game and waits for its loop to run. */
	static PlayScreen newGame() {
		choose(1);
		waitFor("game screen", () -> current() instanceof PlayScreen);
		return GameMidlet.screen;
	}

	/** Holds off the running game's spawn timers, so only the spawns a test lets happen take part. */
	static void holdOffSpawns() {
		// Timers of 1000000 frames do not run out during a test.
		onUi(() -> {
			set(GameMidlet.screen, "spawnTimer", 1000000);
			set(GameMidlet.screen, "pickupTimer", 1000000);
			set(GameMidlet.screen, "bombTimer", 1000000);
		});
	}

	/** Lets the game loop spawn one sprite of the phase by running down that phase's timer. */
	static AnimatedSprite spawn(int phase) {
		PlayScreen screen = GameMidlet.screen;
		String timer = phase == 0 ? "spawnTimer" : phase == 1 ? "pickupTimer" : "bombTimer";
		// Set on the event thread, so the next frame spawns one sprite of the phase.
		onUi(() -> set(screen, timer, 0));
		AnimatedSprite[] enemies = get(screen, "enemies");
		AnimatedSprite[] found = new AnimatedSprite[1];
		waitFor("a spawn of phase " + phase, () -> {
			for (AnimatedSprite enemy : enemies) {
				// When several visible sprites match, the last one found is returned.
				if (enemy.visible && enemy.phase == phase) {
					found[0] = enemy;
				}
			}
			return found[0] != null;
		});
		// Holds the timers off again, so only this one sprite spawns.
		holdOffSpawns();
		return found[0];
	}

	/** Lets a jumper fall past the firemen. */
	static void miss() {
		AnimatedSprite jumper = spawn(0);
		onUi(() -> jumper.setPosition(jumper.posX, 204 + jumper.sprite.getHeight()));
		waitFor("a message", () -> get(GameMidlet.screen, "showingMessage"));
	}

	static void dismissMessage() {
		hold(FIRE, "message dismissed", () -> !(boolean) get(GameMidlet.screen, "showingMessage"));
	}

	/** How many calls of the runnable wait in the emulator's event queue, counted on its event thread. */
	static int queued(Runnable runnable) {
		int[] count = new int[1];
		onUi(() -> {
			// Walks the emulator's own event queue on its event thread, so the queue cannot change
			// during the walk.
			Object event = get(get(Display.getDisplay(MIDletBridge.getCurrentMIDlet()), "eventDispatcher"), "head");
			for (; event != null; event = get(event, "next")) {
				if (event.getClass().getSimpleName().equals("RunnableEvent") && get(event, "runnable") == runnable) {
					count[0]++;
				}
			}
		});
		return count[0];
	}

	static int records(String store) throws Exception {
		// Opening with true creates a store that is missing, so a missing store counts as 0
		// records and exists afterwards.
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			return rs.getNumRecords();
		} finally {
			rs.closeRecordStore();
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object target, String name) {
		try {
			Class<?> type = target.getClass();
			// Searches superclasses as well. The name must exist somewhere in the chain.
			while (Arrays.stream(type.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) {
				type = type.getSuperclass();
			}
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			// Unlike get, set looks only in the exact class, so an inherited field fails with
			// AssertionError.
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
