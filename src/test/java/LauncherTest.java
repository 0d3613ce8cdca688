/*
 * Runs the launcher and the game in one emulator, in name order: t1 starts from the launcher's
 * two-row menu, and t2 carries on from the game menu that t1 reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The launcher's start screen, the game's start, and exit to the launcher. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {

	@Test
	public void t1_startRowRunsTheGameThroughSplashAndIntro() {
		Phone.start();
		MainMenuCanvas menu = (MainMenuCanvas) Phone.current();
		assertEquals(2, ((MenuCommand[]) Phone.get(menu, "commands")).length);
		Phone.press(Phone.DOWN);
		assertEquals(1, (int) Phone.get(menu, "selectedIndex"));
		// UP brings the selection back to the start row, which FIRE then runs.
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.waitFor("game menu", () -> FireGameCanvas.state == 6);
		assertTrue(Phone.current() instanceof FireGameCanvas);
		assertTrue((int) Phone.get(GameMidlet.gameCanvas, "introFrame") >= 25);
		// Exactly one call of the game canvas waits in the event queue, so starting did not queue
		// it twice.
		assertEquals(1, Phone.queued(GameMidlet.gameCanvas));
		for (int i = 0; i < 28; i++) {
			assertNotNull("image " + i, GameMidlet.resources.getImage(i));
		}
	}

	@Test
	public void t2_exitShowsTheLauncherWhereStartPlaysAgainAndExitQuits() {
		Phone.choose(5);
		Phone.waitFor("launcher exit screen", () -> Phone.current() instanceof MainMenuCanvas);
		assertEquals(13, FireGameCanvas.state);
		Phone.press(Phone.FIRE);
		// fire during the intro skips it to the game menu
		int[] intro = new int[1];
		// The state is read on the event thread just before fire, so it shows the intro, state 1,
		// that fire then skips.
		Phone.onUi(() -> {
			intro[0] = FireGameCanvas.state;
			Phone.display().keyPressed(Phone.FIRE);
			Phone.display().keyReleased(Phone.FIRE);
		});
		assertEquals(1, intro[0]);
		Phone.waitFor("game menu again", () -> FireGameCanvas.state == 6);
		assertEquals(1, Phone.queued(GameMidlet.gameCanvas));
		Phone.choose(5);
		Phone.waitFor("launcher exit screen", () -> Phone.current() instanceof MainMenuCanvas);
		Phone.press(Phone.DOWN);
		Phone.display().keyPressed(Phone.FIRE);
		// DOWN selects the exit row, and firing it quits, so the current MIDlet stops being a
		// WRAPPER.
		Phone.waitFor("the MIDlet to quit", () -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
	}
}
