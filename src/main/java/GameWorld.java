import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Menu music, sound effects and vibration, as the settings that FireGameCanvas keeps say. Media
 * errors are caught, so the game goes on without sound, as on a phone that has none.
 */
final class GameWorld
{
	private Player music;

	/**
	 * Prepares the looping menu music from "/m.mid"; with no player the game stays silent.
	 */
	final void load()
	{
		try
		{
			music = Manager.createPlayer(getClass().getResourceAsStream("/m.mid"), "audio/midi");
			music.realize();
			music.prefetch();
			// A loop count of -1 repeats until stopped.
			music.setLoopCount(-1);
		}
		catch (Exception e)
		{
			// A failure at any of the four steps leaves no player, and every method checks for
			// null.
			music = null;
		}
	}

	final void release()
	{
		if (music != null)
		{
			music.close();
			music = null;
		}
	}

	/**
	 * Called on every menu frame, so it only starts music that is not already playing.
	 */
	final void playMusic()
	{
		// The state check stops each menu frame from restarting music that is already playing.
		if (FireGameCanvas.musicOn && music != null && music.getState() != Player.STARTED)
		{
			// Volume is applied on every start, so a changed setting takes effect the next time
			// music starts.
			setVolume(FireGameCanvas.musicVolume);
			try
			{
				music.start();
			}
			catch (Exception e)
			{;}
		}
	}

	final void stopMusic()
	{
		if (music != null)
		{
			try
			{
				music.stop();
			}
			catch (Exception e)
			{;}
		}
	}

	final void setVolume(int level)
	{
		if (music != null)
		{
			// A player may offer no VolumeControl; the level is then left as it is.
			VolumeControl volume = (VolumeControl)music.getControl("VolumeControl");
			if (volume != null)
			{
				volume.setLevel(level);
			}
		}
	}

	final void vibrate()
	{
		if (FireGameCanvas.vibrationOn)
		{
			// Vibrates for 200 ms.
			Display.getDisplay(GameMidlet.instance).vibrate(200);
		}
	}

	final void onCatch()
	{
		tone(72);
	}

	final void onHit()
	{
		tone(48);
		vibrate();
	}

	final void onPickup()
	{
		tone(84);
	}

	final void onGameOver()
	{
		tone(36);
	}

	/**
	 * After a finished game the menu music comes back when the settings have it on.
	 */
	final void refresh()
	{
		playMusic();
	}

	/**
	 * A short tone while music is on, the only sound setting the game has.
	 */
	private void tone(int note)
	{
		if (FireGameCanvas.musicOn)
		{
			try
			{
				// Plays the MIDI note number for 100 ms at the music volume, which the settings
				// keep in 0 to 100.
				Manager.playTone(note, 100, FireGameCanvas.musicVolume);
			}
			catch (Exception e)
			{;}
		}
	}
}
