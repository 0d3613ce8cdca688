/*
 * Enters a qualifying score through the name form and checks it is stored once, then presses send
 * on the score screen and checks the request results. The tests run in name order because t1
 * leaves the game at the score screen that t2 and t3 press send from. HTTP traffic is steered
 * through the JVM proxy settings to a local port: in t2 a score server run as a separate process,
 * in t3 a socket that never answers.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A qualifying score entered and stored, then the table sent to the score server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest {

	private static String table() {
		return Phone.get(GameMidlet.gameCanvas, "scoreNames") + " " + Phone.get(GameMidlet.gameCanvas, "scoreValues");
	}

	/**
	 * Binding port 0 picks a free port; closing it at once leaves it for the server process to
	 * bind.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Presses the left soft key on the score screen, the requests going to the port. */
	private static void pressSend(int proxyPort) {
		// These standard Java proxy properties send the game's HTTP requests to the local port,
		// whatever host the URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxyPort));
		Phone.waitFor("score screen", () -> Phone.current() instanceof FireGameCanvas && FireGameCanvas.state == 10);
		Phone.press(Phone.SOFT_LEFT);
	}

	private static String alertText() {
		Phone.waitFor("an alert", () -> Phone.current() instanceof Alert);
		return ((Alert) Phone.current()).getString();
	}

	private static String send(int proxyPort) {
		pressSend(proxyPort);
		return alertText();
	}

	@Test
	public void t1_aQualifyingScoreIsEnteredOnceAndStored() throws Exception {
		Phone.startGame();
		Phone.newGame();
		// With one life left and a score of 120, a miss ends the game, and 120 beats the lowest
		// row of 100.
		Phone.holdOffSpawns();
		GameMidlet.lives = 1;
		GameMidlet.score = 120;
		Phone.miss();
		Phone.hold(Phone.FIRE, "name entry", () -> Phone.current() instanceof NameEntryForm);
		NameEntryForm form = (NameEntryForm) Phone.current();
		((TextField) form.get(0)).setString("Zed");
		Command ok = new Command("OK", Command.OK, 1);
		Phone.display().commandAction(ok, form);
		Phone.waitFor("score screen", () -> FireGameCanvas.state == 10);
		String expected = "[acme, acme, acme, zed, acme] [250, 200, 150, 120, 100]";
		assertEquals(expected, table());
		// A second OK on the same form must not add the score again.
		Phone.display().commandAction(ok, form);
		assertEquals(expected, table());
		// Record store "B" holds five records, one per table row.
		assertEquals(5, Phone.records("B"));

		// Exits to the launcher and starts again, so the table check below shows the scores
		// survive a restart; item 4 is left open for the next tests.
		Phone.press(Phone.FIRE);
		Phone.choose(5);
		Phone.waitFor("launcher exit screen", () -> Phone.current() instanceof MainMenuCanvas);
		Phone.press(Phone.FIRE);
		Phone.waitFor("game menu again", () -> FireGameCanvas.state == 6);
		assertEquals(expected, table());
		Phone.choose(4);
	}

	@Test
	public void t2_sendingReachesTheScoreServerOnceARow() throws Exception {
		// A fresh temp directory as the server's working directory keeps received-scores.txt empty
		// to start.
		File dir = Files.createTempDirectory("scores").toFile();
		int port = freePort();
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				new File("stubs/ScoreServer.java").getAbsolutePath(), String.valueOf(port)).directory(dir).inheritIO().start();
		try {
			// Polls until a connection succeeds, so send is not pressed before the server listens.
			Phone.waitFor("score server", () -> {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
			assertEquals("Score sent successfully", send(port));
			// Five lines means one request was made for each table row.
			assertEquals(5, Files.readAllLines(new File(dir, "received-scores.txt").toPath()).size());
		} finally {
			server.destroy();
		}
	}

	@Test
	public void t3_sendingLeavesTheScreenResponsiveAndFailsWithNoAnswer() throws Exception {
		// This socket accepts the request but never writes a reply; the 15-second timeout fails
		// the test if no request comes at all.
		try (ServerSocket silent = new ServerSocket(0)) {
			silent.setSoTimeout(15000);
			pressSend(silent.getLocalPort());
			try (Socket request = silent.accept()) {
				int[] sending = new int[1];
				// Running a task on the UI thread while the request is held open shows the screen
				// still responds, and the state reads 12 while sending.
				Phone.onUi(() -> sending[0] = FireGameCanvas.state);
				assertEquals(12, sending[0]);
			}
		}
		// Once the socket closes with no answer, the game shows the failure alert.
		assertEquals("Score send failed!", alertText());
	}
}
