/*
 * Walks the game's main menu, instructions, top score and settings in one emulator, in name order,
 * each test starting from the main menu (state 6) that the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game's main menu, settings, instructions and top score. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@Test
	public void t1_menuCyclesWithoutContinueWhileNothingIsSaved() {
		Phone.startGame();
		// With nothing saved the menu opens on item 1 and wraps between 1 and 5, so item 0 is
		// never reached.
		assertEquals(1, FireGameCanvas.menuIndex);
		Phone.press(Phone.LEFT);
		assertEquals(5, FireGameCanvas.menuIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(1, FireGameCanvas.menuIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(2, FireGameCanvas.menuIndex);
		// Back on item 1, where the next test's choose starts.
		Phone.press(Phone.LEFT);
	}

	@Test
	public void t2_instructionsScrollUntilTheTextFitsAndToggleThePowerUpBox() {
		FireGameCanvas canvas = GameMidlet.gameCanvas;
		Phone.choose(3);
		assertEquals(9, FireGameCanvas.state);
		Phone.waitFor("legend drawn", () -> !(boolean) Phone.get(canvas, "needsRedraw"));
		assertFalse(Phone.get(canvas, "textFits"));
		Phone.press(Phone.DOWN);
		// One DOWN moves the text up by 9 from its start of 5; the two UPs below show it stops at
		// 5.
		assertEquals(5 - 9, (int) Phone.get(canvas, "legendScroll"));
		Phone.press(Phone.UP, Phone.UP);
		assertEquals(5, (int) Phone.get(canvas, "legendScroll"));
		// Scrolls down, waiting for each redraw, until the text fits; a further DOWN then leaves
		// the scroll where it is.
		for (int i = 0; i < 100 && !(boolean) Phone.get(canvas, "textFits"); i++) {
			Phone.press(Phone.DOWN);
			Phone.waitFor("legend drawn", () -> !(boolean) Phone.get(canvas, "needsRedraw"));
		}
		assertTrue(Phone.get(canvas, "textFits"));
		int end = Phone.get(canvas, "legendScroll");
		Phone.press(Phone.DOWN);
		assertEquals(end, (int) Phone.get(canvas, "legendScroll"));
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.get(canvas, "showPowerups"));
		Phone.press(Phone.SOFT_LEFT);
		assertFalse(Phone.get(canvas, "showPowerups"));
		Phone.press(Phone.FIRE);
		assertEquals(6, FireGameCanvas.state);
	}

	@Test
	public void t3_topScoreShowsTheDefaultTable() {
		Phone.choose(4);
		assertEquals(10, FireGameCanvas.state);
		Vector<?> names = Phone.get(GameMidlet.gameCanvas, "scoreNames");
		Vector<?> values = Phone.get(GameMidlet.gameCanvas, "scoreValues");
		assertEquals("[acme, acme, acme, acme, acme]", names.toString());
		// The default table: five entries, scores falling by 50 from 250.
		assertEquals("[250, 200, 150, 100, 50]", values.toString());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(6, FireGameCanvas.state);
	}

	@Test
	public void t4_settingsAreSavedAndReadBackOnTheNextStart() {
		Phone.choose(2);
		assertEquals(8, FireGameCanvas.state);
		// FIRE switches vibration on the first row, DOWN and FIRE switch music, and the last DOWN
		// reaches the volume row.
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN);
		assertFalse(FireGameCanvas.vibrationOn);
		assertFalse(FireGameCanvas.musicOn);
		for (int i = 0; i < 11; i++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals(100, FireGameCanvas.musicVolume);
		// Eleven RIGHT stop at 100 and 21 LEFT stop at 0; the three RIGHT after them give 15, a
		// step of 5.
		for (int i = 0; i < 21; i++) {
			Phone.press(Phone.LEFT);
		}
		assertEquals(0, FireGameCanvas.musicVolume);
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
		assertEquals(6, FireGameCanvas.state);

		Phone.choose(5);
		Phone.waitFor("launcher exit screen", () -> Phone.current() instanceof MainMenuCanvas);
		// FIRE on the launcher's exit screen starts the game again, which reads back the saved
		// settings.
		Phone.press(Phone.FIRE);
		Phone.waitFor("game menu again", () -> FireGameCanvas.state == 6);
		assertFalse(FireGameCanvas.musicOn);
		assertFalse(FireGameCanvas.vibrationOn);
		assertEquals(15, FireGameCanvas.musicVolume);
	}
}
