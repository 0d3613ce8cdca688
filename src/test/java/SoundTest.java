/*
 * Checks that music, volume and vibration follow the settings, with tests in name order sharing
 * one started game. The music player is read through reflection and judged by its state: STARTED
 * while playing, PREFETCHED while stopped. t2 swaps in a proxy player that hands out a recording
 * volume control, and t3 a proxy device that counts vibrate calls; both pass every other call
 * through to the real object.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Music, volume and vibration as the settings say. The host has no sound device and no
 * vibrator, so the volume is read where it reaches the player and vibration where it reaches the
 * device.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
	/**
	 * The first argument of each call made on the proxy volume control, in order.
	 */
	private static final List<Integer> levels = new ArrayList<>();
	private static int vibrations;

	private static int music() {
		return ((Player) Phone.get(GameMidlet.world, "music")).getState();
	}

	/**
	 * Presses DOWN at most four times until the settings cursor reaches the row, then asserts it
	 * got there.
	 */
	private static void settingsRow(int row) {
		for (int i = 0; i < 4 && (int) Phone.get(GameMidlet.gameCanvas, "settingsIndex") != row; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(row, (int) Phone.get(GameMidlet.gameCanvas, "settingsIndex"));
	}

	@Test
	public void t1_musicPlaysInTheMenuStopsForPlayAndComesBackAfter() {
		Phone.startGame();
		Phone.waitFor("menu music", () -> music() == Player.STARTED);
		Phone.newGame();
		Phone.holdOffSpawns();
		// Starting a game stops the menu music but leaves the player prefetched.
		assertEquals(Player.PREFETCHED, music());
		GameMidlet.lives = 1;
		GameMidlet.score = 0;
		Phone.miss();
		Phone.hold(Phone.FIRE, "score screen", () -> FireGameCanvas.state == 10);
		Phone.press(Phone.FIRE);
		Phone.waitFor("menu music again", () -> music() == Player.STARTED);
	}

	@Test
	public void t2_theMusicSettingAndVolumeReachThePlayer() {
		Player player = Phone.get(GameMidlet.world, "music");
		VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { VolumeControl.class }, (proxy, method, args) -> {
					levels.add((Integer) args[0]);
					return 0;
				});
		Phone.set(GameMidlet.world, "music", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Player.class },
				(proxy, method, args) -> method.getName().equals("getControl") ? volume : method.invoke(player, args)));
		// Row 1 toggles music: the first FIRE stops it, the second starts it again.
		Phone.choose(2);
		settingsRow(1);
		Phone.press(Phone.FIRE);
		assertEquals(Player.PREFETCHED, music());
		Phone.press(Phone.FIRE);
		assertEquals(Player.STARTED, music());
		Phone.press(Phone.DOWN, Phone.RIGHT);
		// Two levels reach the player: 50, then 55 after RIGHT on the volume row, a step of 5.
		assertEquals(List.of(50, 55), levels);
		Phone.press(Phone.UP, Phone.FIRE);
		settingsRow(3);
		Phone.press(Phone.FIRE);
		// The empty task waits for UI work queued by the key press before the state is read.
		Phone.onUi(() -> {
		});
		assertEquals(6, FireGameCanvas.state);
		// The menu (state 6) is back with music still off, since UP and FIRE turned it off.
		assertEquals(Player.PREFETCHED, music());
	}

	@Test
	public void t3_vibrationFollowsItsSetting() {
		Device device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Device.class }, (proxy, method, args) -> {
					vibrations += method.getName().equals("vibrate") ? 1 : 0;
					return method.invoke(device, args);
				}));
		Phone.choose(2);
		settingsRow(0);
		Phone.press(Phone.FIRE);
		// Turning vibration off does not vibrate; turning it back on vibrates once.
		assertEquals(0, vibrations);
		Phone.press(Phone.FIRE);
		assertEquals(1, vibrations);
		settingsRow(3);
		Phone.press(Phone.FIRE);

		Phone.newGame();
		Phone.holdOffSpawns();
		Phone.miss();
		assertEquals(2, vibrations);
		Phone.dismissMessage();
		Phone.holdOffSpawns();
		// Switching vibration off directly, with no settings screen, must keep the next miss from
		// vibrating.
		FireGameCanvas.vibrationOn = false;
		Phone.miss();
		assertEquals(2, vibrations);
	}
}
