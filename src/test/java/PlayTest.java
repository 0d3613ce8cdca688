/*
 * Plays one game screen through movement, catches, pickups, hits, misses, pausing, saving and
 * continuing. Tests run in name order and share the static screen, each starting where the last
 * one ended. Most changes the loop reads are made on the event thread through Phone.onUi, so they
 * fall between frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing, the soft keys in game, and continuing a saved game. The spawn timers are
 * held off, so only the jumpers, pickups and objects that a test lets the loop spawn take part.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	private static PlayScreen screen;

	private static AnimatedSprite part(String name) {
		return Phone.get(screen, name);
	}

	/**
	 * Puts the sprite on the target's position on the event thread, so the next frame sees the two
	 * overlap.
	 */
	private static void placeOn(AnimatedSprite sprite, AnimatedSprite target) {
		Phone.onUi(() -> sprite.setPosition(target.posX, target.posY));
	}

	/**
	 * A change of speedTimer is taken as proof that a game frame has run.
	 */
	private static void assertRunning() {
		int speedTimer = Phone.get(screen, "speedTimer");
		Phone.waitFor("a game frame", () -> (int) Phone.get(screen, "speedTimer") != speedTimer);
	}

	@Test
	public void t1_firemenMoveLeftAndRight() {
		Phone.startGame();
		screen = Phone.newGame();
		Phone.holdOffSpawns();
		AnimatedSprite player = part("player");
		Phone.hold(Phone.LEFT, "move left", () -> player.posX < 80);
		// The wings follow the player 12 pixels to each side.
		assertEquals(player.posX - 12, part("leftWing").posX);
		Phone.hold(Phone.RIGHT, "move right", () -> player.posX > 96);
		assertEquals(player.posX + 12, part("rightWing").posX);
	}

	@Test
	public void t2_catchesScoreAndTheLastOneWinsTheLevel() {
		AnimatedSprite jumper = Phone.spawn(0);
		placeOn(jumper, part("player"));
		Phone.waitFor("catch", () -> !jumper.visible);
		assertEquals(1, GameMidlet.score);
		assertEquals(4, (int) Phone.get(screen, "enemiesLeft"));

		Phone.onUi(() -> {
			GameMidlet.level = 3;
			Phone.set(screen, "enemiesLeft", 1);
		});
		AnimatedSprite last = Phone.spawn(0);
		placeOn(last, part("player"));
		Phone.waitFor("level won", () -> Phone.get(screen, "levelWon"));
		// Each catch scores the level number: 1 at level 1 above and 3 at level 3 here, giving 1 +
		// 3.
		assertEquals(1 + 3, GameMidlet.score);
		assertEquals("success!", Phone.get(screen, "messageText").toString());
		Phone.dismissMessage();
		Phone.holdOffSpawns();
		// The won level leads to level 4 with 20 jumpers, 17 slots and background index 1.
		assertEquals(4, GameMidlet.level);
		assertEquals(20, (int) Phone.get(screen, "enemiesLeft"));
		assertEquals(17, ((Cell[]) Phone.get(screen, "slots")).length);
		assertEquals(1, (int) Phone.get(screen, "bgIndex"));
	}

	@Test
	public void t3_pickupsGiveSpeedShieldAndLivesUpToFive() {
		AnimatedSprite player = part("player");
		AnimatedSprite speed = Phone.spawn(1);
		Phone.onUi(() -> speed.action = 0);
		placeOn(speed, player);
		Phone.waitFor("speed pickup", () -> !speed.visible);
		// The speed pickup, action 0, sets the move speed to 7.
		assertEquals(7, (int) Phone.get(screen, "moveSpeed"));

		AnimatedSprite shield = Phone.spawn(1);
		Phone.onUi(() -> shield.action = 1);
		placeOn(shield, player);
		Phone.waitFor("shield pickup", () -> !shield.visible);
		assertTrue((int) Phone.get(screen, "shieldTimer") > 0);
		// While shielded the wings sit 24 pixels out instead of 12.
		assertEquals(part("player").posX - 24, part("leftWing").posX);

		// Starting from four lives, two life pickups stop at five.
		GameMidlet.lives = 4;
		for (int i = 0; i < 2; i++) {
			AnimatedSprite life = Phone.spawn(1);
			Phone.onUi(() -> life.action = 2);
			placeOn(life, part("player"));
			Phone.waitFor("life pickup", () -> !life.visible);
		}
		assertEquals(5, GameMidlet.lives);
	}

	@Test
	public void t4_objectsFallingOnAWingFreezeTheFiremen() {
		AnimatedSprite object = Phone.spawn(2);
		Phone.onUi(() -> object.action = 2);
		placeOn(object, part("leftWing"));
		Phone.waitFor("hit", () -> !object.visible);
		assertTrue(part("hitEffect").visible);
		int x = part("player").posX;
		// While hitTimer is above zero the player must not move although LEFT is held; once it
		// reaches zero, LEFT moves him again.
		Phone.hold(Phone.LEFT, "freeze over", () -> {
			int frozen = Phone.get(screen, "hitTimer");
			if (frozen > 0) {
				assertEquals(x, part("player").posX);
			}
			return frozen == 0;
		});
		Phone.hold(Phone.LEFT, "moving again", () -> part("player").posX != x);
	}

	@Test
	public void t5_jumpersMissedCostLivesUntilTheGameIsOver() {
		GameMidlet.lives = 2;
		GameMidlet.score = 0;
		// Each miss costs a life: two lives give "life lost!" then "game over!", and only the
		// first message is dismissed, since after game over holding FIRE leads to the score
		// screen.
		for (String message : new String[] { "life lost!", "game over!" }) {
			Phone.miss();
			assertEquals(message, Phone.get(screen, "messageText").toString());
			if (GameMidlet.lives > 0) {
				Phone.dismissMessage();
				Phone.holdOffSpawns();
			}
		}
		assertEquals(0, GameMidlet.lives);
		Phone.hold(Phone.FIRE, "score screen", () -> FireGameCanvas.state == 10);
		assertTrue(Phone.current() instanceof FireGameCanvas);
		// FIRE leaves the score screen for the main menu that t6 checks.
		Phone.press(Phone.FIRE);
	}

	@Test
	public void t6_softKeysPauseAndSaveToTheMenuWhereContinueIsOffered() throws Exception {
		assertEquals(6, FireGameCanvas.state);
		screen = Phone.newGame();
		Phone.holdOffSpawns();
		for (boolean paused : new boolean[] { true, false }) {
			Phone.press(Phone.SOFT_RIGHT);
			// lastKey back at 0 shows the loop has taken the key; each SOFT_RIGHT flips pause, on
			// then off.
			Phone.waitFor("pause key handled", () -> (int) Phone.get(screen, "lastKey") == 0);
			assertEquals(paused, Phone.get(screen, "paused"));
		}

		int saves = Phone.records("C");
		Phone.onUi(() -> {
			GameMidlet.level = 5;
			GameMidlet.score = 42;
		});
		// SOFT_LEFT saves to store "C" and returns to the menu, which now opens on item 0 and
		// wraps between 0 and 5.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("menu", () -> FireGameCanvas.state == 6);
		assertEquals(saves + 1, Phone.records("C"));
		assertEquals(0, FireGameCanvas.menuIndex);
		Phone.press(Phone.LEFT);
		assertEquals(5, FireGameCanvas.menuIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(0, FireGameCanvas.menuIndex);
	}

	@Test
	public void t7_continueLoadsTheNewestSaveWithItsDrift() throws Exception {
		Phone.choose(0);
		Phone.waitFor("game screen", () -> Phone.current() instanceof PlayScreen);
		screen = GameMidlet.screen;
		assertEquals(5, GameMidlet.level);
		assertEquals(42, GameMidlet.score);
		assertEquals(17, ((Cell[]) Phone.get(screen, "slots")).length);
		int decorations = 0;
		for (AnimatedSprite decoration : (AnimatedSprite[]) Phone.get(screen, "decorations")) {
			decorations += decoration.visible ? 1 : 0;
		}
		assertEquals(3, decorations);
		// The save from level 5 comes back with 17 slots, three visible decorations and no drift.
		assertFalse(Phone.get(screen, "drifting"));
		Cell[][] layout = new Cell[1][];
		// buildPoints hands back the screen's own slots array, not a new one.
		Phone.onUi(() -> layout[0] = GameMidlet.instance.buildPoints());
		assertSame(Phone.get(screen, "slots"), layout[0]);
		assertRunning();

		Phone.onUi(() -> GameMidlet.level = 8);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("menu", () -> FireGameCanvas.state == 6);
		// The store holds a single record after this second save.
		assertEquals(1, Phone.records("C"));
		Phone.choose(0);
		Phone.waitFor("game screen", () -> Phone.current() instanceof PlayScreen);
		screen = GameMidlet.screen;
		assertEquals(8, GameMidlet.level);
		// The save from level 8 comes back drifting.
		assertTrue(Phone.get(screen, "drifting"));
		assertRunning();
	}

	@Test
	public void t8_anUnreadableSaveStartsAFreshGame() throws Exception {
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("menu", () -> FireGameCanvas.state == 6);
		RecordStore store = RecordStore.openRecordStore("C", false);
		// A two-byte record is added after the real save; continue reads it as the newest, cannot
		// use it, and starts a fresh game: level 1, three lives, no score, ten slots.
		store.addRecord(new byte[] { 1, 2 }, 0, 2);
		store.closeRecordStore();
		Phone.choose(0);
		Phone.waitFor("game screen", () -> Phone.current() instanceof PlayScreen);
		screen = GameMidlet.screen;
		assertEquals(1, GameMidlet.level);
		assertEquals(3, GameMidlet.lives);
		assertEquals(0, GameMidlet.score);
		assertEquals(10, ((Cell[]) Phone.get(screen, "slots")).length);
		assertFalse(Phone.get(screen, "showingMessage"));
		assertRunning();
	}
}
