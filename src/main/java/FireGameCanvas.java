/*
 * Drives a MIDP canvas through splash, intro, main menu, settings, legend and high-score screens,
 * chosen by the static state value, and hands control to a PlayScreen for play. run() does one
 * step for the current state and, on the animated screens, requeues itself with
 * Display.callSerially, so each pass does one repaint and schedules the next. keyPressed changes
 * state and requeues run(), while paint draws whatever the state selects. Settings, the top five
 * scores and the saved-game check live in record stores "A", "B" and "C". Scores sit in two
 * parallel vectors that sortScores orders and trims, and the score screen can send them over HTTP
 * from a separate thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * compare() orders records by a leading int, highest first. run() is the state machine's step and
 * runs on the event thread through callSerially, except for score sending, which gets its own
 * Thread.
 */
final class FireGameCanvas extends Canvas implements Runnable, RecordComparator
{
	/**
	 * Screen selector shared by run, paint, showNotify and keyPressed: 0 splash loading, 1 intro,
	 * 2 new game loading, 3 saved game loading, 4 and 11 returning from play, 6 menu, 8 settings,
	 * 9 legend, 10 scores, 12 sending scores, 13 handed to the play screen.
	 */
	static int state;	
	
	/**
	 * Index into menuItems of the selected entry; index 0 can only be reached when
	 * GameMidlet.canContinue is true.
	 */
	static int menuIndex;
	/**
	 * The entry that was selected before the latest move; it is drawn as the outgoing text while a
	 * slide runs.
	 */
	private static int neighborIndex;
	/**
	 * Selected row on the settings screen, 0 to 3, wrapping at both ends.
	 */
	private static int settingsIndex;
	
	private GameMidlet midlet;
	private Image	logoImage;
	private Image	subtitleImage;
	private Vector	menuItems = null;
	/**
	 * Bobbing state of the left fireman: 0 still, 1 moving out until its offset reaches 3, 2
	 * moving back to 0. The right fireman uses moveDirRight and moveOffsetRight the same way.
	 */
	private int 	moveDirLeft;
	private int 	moveOffsetLeft;
	private int 	moveDirRight;
	private int 	moveOffsetRight;
	/**
	 * Slide step from 1 to 10 while a menu entry scrolls across, 0 when idle; slideRight is
	 * started by the left key and slideLeft by the right key.
	 */
	private int		slideRight;
	private int		slideLeft;
	private static TileAnimation	firemen;

	/**
	 * These are static, so loadSettings can fill them without a canvas. The constructor resets
	 * them, so loaded values survive only if loadSettings runs after construction.
	 */
	static boolean musicOn;
	static int musicVolume;
	static boolean vibrationOn;

	/**
	 * Parallel vectors: index i of scoreNames belongs to index i of scoreValues, and every method
	 * that reorders or trims one does the same to the other.
	 */
	private Vector scoreNames = new Vector();
	private Vector scoreValues = new Vector();
	static String lastName = "";
	
	//Legend screen
	private int	legendScroll = 5;
	/**
	 * Extra height that wrapText adds after the last line; paint sets it to 12 before wrapping the
	 * legend.
	 */
	private int paragraphGap = 15;
	/**
	 * Legend height in text areas, computed on the first legend paint and kept afterwards; 0 means
	 * not yet computed.
	 */
	private int pageCount = 0;	
	private int lineHeight = 9;
	/**
	 * Height usable for text, rounded down to whole lines: 184/9 is 20, so 180 pixels.
	 */
	private int textAreaHeight;
	/**
	 * Set by wrapText: true when the text's last line was drawn above textBottom, which is what
	 * stops the down key from scrolling further.
	 */
	private boolean textFits = false;
	/**
	 * Whether the legend shows the power-up box over the text; the left key toggles it.
	 */
	private boolean showPowerups = false;
		
	//Intro vars
	private int textBottom = 184;
	/**
	 * Intro reveal step from 0 to 25; at 25, run() moves on to the menu.
	 */
	private int introFrame = 0;
	/**
	 * Counts down the paints so that introFrame advances on every second paint.
	 */
	private int introTick = 1;
	/**
	 * Asks paint to redraw the full background of the menu or legend; it is set whenever a screen
	 * is entered or shown again.
	 */
	private boolean needsRedraw = true;
	
	public FireGameCanvas()
	{	
		textAreaHeight = (184/lineHeight)*lineHeight;
		
		setFullScreenMode(true);
		
		midlet = GameMidlet.instance;

		// Decided once here: the menu offers continue only if store "C" held a record when the
		// canvas was built.
		GameMidlet.canContinue = hasStoredProgress();

		//Setup menu
		menuIndex = 1;
		neighborIndex = 1;
		settingsIndex = 0;
		
		menuItems = new Vector();
		
		// Order matters: keyPressed dispatches fire by index, from 0 continue to 5 exit.
		menuItems.addElement("continue");		
		menuItems.addElement("new game");
		menuItems.addElement("settings");
		menuItems.addElement("instructions");
		menuItems.addElement("top score");
		menuItems.addElement("exit");
		
		musicOn = true;
		musicVolume = 50;
		vibrationOn = true;
		
		//Load intro screen
		state = 0;
	}

	/**
	 * Reads the three settings from the first record of store "A". If the store is missing or
	 * unreadable, it forces vibration on and, when the store is empty, creates one record of the
	 * current values, so later saves through setRecord have a record to overwrite. Every failure
	 * is swallowed.
	 */
	static void loadSettings()
	{
		try
		{
			RecordStore	rs = RecordStore.openRecordStore("A", false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			DataInputStream dstream = null;
			// Takes whichever record the unordered enumeration yields first; the code relies on
			// the store holding a single record.
			byte[] data = rs.getRecord(re.nextRecordId());
			dstream = new DataInputStream(new ByteArrayInputStream(data));

			musicOn = dstream.readBoolean();
			musicVolume = dstream.readInt();
			vibrationOn = dstream.readBoolean();
			rs.closeRecordStore();

			// Returning here keeps the fallback below from running after a successful read.
			return;
		}
		catch (Exception ex)
		{;}
		
		vibrationOn = true;
		
		try
		{
			RecordStore	rs = RecordStore.openRecordStore("A", true);
			
			// Writes only when the store is new or empty, so an existing but unreadable record is
			// left as it is.
			if (rs.getNumRecords() == 0)
			{
				ByteArrayOutputStream bs = new ByteArrayOutputStream();

				//Add new record
				DataOutputStream os = new DataOutputStream(bs);
				os.writeBoolean(musicOn);
				os.writeInt(musicVolume);
				os.writeBoolean(vibrationOn);
				// The layout written here, boolean then int then boolean, must match the reads
				// above and the save in keyPressed.
				rs.addRecord(bs.toByteArray(), 0, bs.toByteArray().length);
			}	
			rs.closeRecordStore();
			return;
		}
		catch (Exception ex)
		{;}
	}	
	
	//Utility functions
	private static boolean hasStoredProgress()
	{
		// Stays false when store "C" does not exist, because openRecordStore with false throws and
		// the catch leaves the result unchanged.
		boolean res = false;
		RecordStore rs = null;
		
		try 
		{
			rs = RecordStore.openRecordStore("C", false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			res = (re.numRecords() > 0);
		} 
		catch (Exception ex) 
		{;}
		finally 
		{
			if (rs != null) 
			{
				try 
				{
					rs.closeRecordStore();
				} 
				catch (Exception ex) 
				{;}
			}
		}
		
		System.gc();
		return res;
	}

	/**
	 * Orders both vectors by score, highest first, using an exchange sort: each slot is compared
	 * with every later slot and swapped whenever the later score is larger. Everything past the
	 * fifth entry is then dropped. Example: scores 50,100,150,200,250 become 250,200,150,100,50.
	 */
	public final void sortScores()
	{
		Integer checkedValue, comparingValue;

		Vector values = scoreValues;
		Vector names = scoreNames;
		
		// sort descending by score
		for (int sorted = 0; sorted < values.size() - 1; sorted++)
		{
			for (int unchecked = sorted + 1; unchecked < values.size(); unchecked++)
			{
				checkedValue = (Integer)values.elementAt(sorted);
				comparingValue = (Integer)values.elementAt(unchecked);

				if (comparingValue.intValue() > checkedValue.intValue())
				{
					// swap with current max value
					checkedValue = (Integer)values.elementAt(sorted);
					// Copies the entry being moved out before both slots are overwritten, so the
					// swap keeps the two vectors in step.
					Integer score = new Integer(checkedValue.intValue());
					String name = new String((String)names.elementAt(sorted));

					comparingValue = (Integer)values.elementAt(unchecked);
					String comparingName = (String)names.elementAt(unchecked);

					values.setElementAt(comparingValue, sorted);
					names.setElementAt(comparingName, sorted);
					values.setElementAt(score, unchecked);
					names.setElementAt(name, unchecked);
				}
			}
		}
		
		//Shorten vectors
		if (values.size() > 5)
		{
			// Keeps only the top five; anything added beyond that falls off once sorted.
			do
			{
				values.removeElementAt(5);
				names.removeElementAt(5);
			}
			while (values.size() > 5);
		}
	}

	private void clearScores()
	{
		scoreNames.removeAllElements();
		scoreValues.removeAllElements();
	}

	/**
	 * Appends without sorting or trimming; callers run sortScores afterwards to restore the order
	 * and the five-entry limit.
	 */
	public final void addScore(String name, int score)
	{
		scoreNames.addElement(name);
		scoreValues.addElement(new Integer(score));
	}

	/**
	 * Compares against the last entry, which after sortScores is the lowest kept score; a tie
	 * qualifies. Needs at least one entry, because an empty vector has no last element.
	 */
	public final boolean qualifiesForTop(int score)
	{
		Integer min = (Integer)scoreValues.elementAt(scoreNames.size()-1);
		if (min.intValue() <= score)
		{
			return true;
		}
		return false;
	}
	
	private String scoreNameAt(int index)
	{
		return (String)scoreNames.elementAt(index);
	}

	private int scoreAt(int index)
	{
		Integer i = null;
		i = (Integer)scoreValues.elementAt(index);
		return i.intValue();
	}

	/**
	 * Replaces the whole content of store "B": it deletes every record, then writes one record per
	 * entry as a UTF name followed by an int score, in current vector order. Errors stop the write
	 * silently, and the store is closed in finally.
	 */
	public final void saveScores()
	{
		RecordStore rs = null;
		byte[] data;
		ByteArrayOutputStream bs = null;
		DataOutputStream os = null;
		
		try
		{
			rs = RecordStore.openRecordStore("B", true);

			//Remove old records first
			if (rs.getNumRecords() > 0)
			{
				do 
				{
					// A fresh enumeration on each pass yields a record id that still exists after
					// the previous deletion.
					RecordEnumeration re = rs.enumerateRecords(null, null, false);
					rs.deleteRecord(re.nextRecordId());
				} while (rs.getNumRecords() > 0);
			}

			//Write new records
			int j = scoreNames.size();
			for(int i = 0; i < j; i++)
			{
				bs = new ByteArrayOutputStream();

				os = new DataOutputStream(bs);
				os.writeUTF(scoreNameAt(i));
				// Name comes before score; run() reads records back in this same order.
				os.writeInt(scoreAt(i));

				data = bs.toByteArray();    
				rs.addRecord(data, 0, data.length);
			}
		}
		catch (IOException io)
		{;}
		catch (RecordStoreException e)
		{;}
		finally
		{
			// Close buffers
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch(IOException e)
				{;}    
			}
			if (bs != null)
			{
				try
				{
					bs.close();
				}
				catch(IOException e)
				{;}    
			}
			
			//Close record store last
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch(RecordStoreException e)
				{;}
			}      
		}
	}
	
	/**
	 * Orders records by the int at the start of each, higher values first: the first record
	 * follows the second when its value is smaller. A value that cannot be read stays 0.
	 */
	public final int compare(byte[] rec1, byte[] rec2)
	{
			int t1 = 0, t2 = 0;
			try
			{
					DataInputStream dstream = new DataInputStream(new ByteArrayInputStream(rec1));
					t1 = dstream.readInt();
					dstream.close();
					DataInputStream dstream2 = new DataInputStream(new ByteArrayInputStream(rec2));
					t2 = dstream2.readInt();
					dstream2.close();
			}
			catch (Exception e) {;}
		if(t1 == t2)
		{
			return 0;
		}
		else if(t1 < t2)
		{
			return RecordComparator.FOLLOWS;
		}
		return RecordComparator.PRECEDES;
	}
	
	//Helpers
	private static String xorEncode(char[] data)
	{
		// Each output char is the input char XORed with the previous input char, and the first one
		// with the length. Example: "ab" has length 2, so 'a' (0x61) becomes 0x63, and 'b' (0x62)
		// becomes 0x62^0x61 = 0x03.
		char lastXor = (char)data.length;
		String result = "";
		char temp;
		
		for (int i = 0; i < data.length; i++)
		{
			temp = data[i];
			result += (char)( data[i] ^ lastXor );
			// Keeps the plain char, not the encoded one, as the key for the next position.
			lastXor = temp;
		}
	
		return result;
	}

	/**
	 * Writes two uppercase hex digits per char after a "0x" prefix, using only the char's low
	 * eight bits. Example: chars 0x63 and 0x03 give "0x6303".
	 */
	private static String toHex(char[] input)
	{					 
		String output = "0x";
		byte tmp;
   
		for(int i = 0; i < input.length; i++)
		{
			tmp = (byte)((input[i]>>4) & 0xf);
			// Values 0 to 9 map to '0'..'9' by adding 0x30; values 10 to 15 map to 'A'..'F' by
			// adding 0x41 minus 10.
			if (tmp < 10)
				tmp += 0x30;
			else
				tmp += 0x41 - 10;
	    
			output += (char)tmp;
	    
			tmp = (byte)(input[i] & 0xf);
			if( tmp < 10 )
				tmp += 0x30;
			else
				tmp += 0x41 - 10;
	    
			output += (char)tmp;
		}
	    
		return output;
	}
	
	/**
	 * Sends one score as a GET request. The query value is the parameter string, encoded by
	 * xorEncode and then by toHex. Returns the response body as a string, or an empty string when
	 * none was read. Connection and read failures propagate as IOException after the stream and
	 * connection are closed.
	 */
	private static String submitScore(String name, int score) throws IOException
	{				
			char[]  my_web_string = {    'h', 't', 't', 'p', ':', '/', '/', 'w', 'w', 'w', '.', 's', 'c', 'o', 'r', 'e', 's', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 's', 'c', 'o', 'r', 'e', '.', 'p', 'h', 'p', '?', 'a', '=', };

			//params to be encoded
			String params = "Firescue;" + name + ";" + score + ";" + "motorola" + ";" + "en";
			
			//encode params string
			char[] params_buf = params.toCharArray();
			char[] enc_buf = xorEncode(params_buf).toCharArray();

			//convert encoded buffer to hex
			String hex_params = toHex(enc_buf);
		
			//construct the final url
			String url = new String(my_web_string) + hex_params;
		
			HttpConnection c = null;
			InputStream is = null;
			String rv = null;
		
			try
			{
				c = (HttpConnection)Connector.open(url);
				c.setRequestMethod(HttpConnection.GET);
				is = c.openInputStream();

				// When the server reports a positive length, the body is read into one buffer of
				// that size. Otherwise, for an unknown length of -1 or for 0, bytes are read one
				// at a time until end of stream.
				int len = (int)c.getLength();
				if (len > 0)
				{
					byte[] data = new byte[len];
					is.read(data);
					rv = new String(data);
				}
				else
				{
					int ch;
					StringBuffer b = new StringBuffer();
					while((ch = is.read()) != -1)
					{
						b.append ((char) ch);
					}
					rv = b.toString();
				}
			}
			finally
			{
				if (is != null)
				is.close();
				if (c != null)
				c.close();
			}
			
			if (rv == null)
			{
				rv = "";
			}
			
		return rv;
	}
	
	/**
	 * One step of the state machine. States 0, 1, 4, 6 and 11 requeue this Runnable with
	 * callSerially, so it runs again after the queued repaint. States 2 and 3 make the play screen
	 * current and stop requeuing, and 12 runs once on its own thread. Any other state returns at
	 * once, so the settings, legend and score screens redraw only in answer to keys.
	 */
	public final void run()
	{
		switch (state)
		{
			case 0://Splash loading initial
			{
				Image firemenSheet = null;

				//Load resource bank
				GameMidlet.resources = new ImageBank("g");
				// The firemen sheet must be ready before state 6 paints, because the menu draws it
				// on every frame.
				firemenSheet = GameMidlet.resources.getImage(18);
				firemen = new TileAnimation(firemenSheet, 8, 9);

				try
				{
					logoImage = Image.createImage("/s.png");
					subtitleImage = Image.createImage("/x2.png");
				}
				catch(Exception e)
				{};

				//Default score table
				clearScores();
				// Default table used when store "B" is missing or empty; it is cleared once stored
				// records are found.
				addScore("acme", 50);
				addScore("acme", 100);
				addScore("acme", 150);
				addScore("acme", 200);
				addScore("acme", 250);
				sortScores();

				//Load saved score
				RecordStore rs = null;
				ByteArrayInputStream bs = null;
				DataInputStream ds = null;
		
				try
				{
					//Open existing store
					rs = RecordStore.openRecordStore("B", false);
					if (rs.getNumRecords() > 0)
					{
						clearScores();
						//Records exist
						try
						{
							RecordEnumeration re = rs.enumerateRecords(null, null, false);
							byte[] data;

							// Reads every record as a UTF name then an int score, matching
							// saveScores, and then sorts and trims to five.
							do
							{
								data = rs.getRecord(re.nextRecordId());
								bs = new ByteArrayInputStream(data);
								ds = new DataInputStream(bs);
								ds.reset();
								addScore(ds.readUTF(), ds.readInt());							
							}
							while (re.hasNextElement());
							
							sortScores();
						}
						catch (RecordStoreNotOpenException re)
						{
							//No records yet, no need to worry
						}
					}
				}
				catch (IOException io)
				{;}
				catch (RecordStoreException e)
				{;}
				finally
				{
					// Close buffers
					if (ds != null)
					{
						try
						{
							ds.close();
						}
						catch(IOException e)
						{;}    
					}
					if (bs != null)
					{
						try
						{
							bs.close();
						}
						catch(IOException e)
						{;}    
					}
					
					//Close record store last
					if (rs != null)
					{
						try
						{
							rs.closeRecordStore();
						}
						catch(RecordStoreException e)
						{;}
					}	
				}
				
				System.gc();
				// Moves on to the intro; the callSerially below runs case 1 next.
				state = 1;
				repaint();
				
				Display.getDisplay(midlet).callSerially(this);
			}
			return;
			case 1: //Intro screen
			{
				// introFrame advances only inside paint, once every second paint, so the menu
				// follows after 25 such steps.
				if (introFrame >= 25)
				{
					state = 6;
					needsRedraw = true;
				}
				repaint();
				Display.getDisplay(midlet).callSerially(this);
			}
			return;
			case 11://Loading menu from game
			{
				//Unload game
				GameMidlet.screen.release();
				GameMidlet.screen = null;

				try
				{
					logoImage = Image.createImage("/s.png");
					subtitleImage = Image.createImage("/x2.png");
				}
				catch(Exception e)
				{};
				
				System.gc();
				// Unlike case 4, this path skips saveGame and lands on the score table instead of
				// the menu.
				state = 10;
				repaint();
				
				Display.getDisplay(midlet).callSerially(this);
			}
			return;	
			case 12://Submitting top score
			{
				//Post data
				try
				{
					// Sends every entry in the table, not just the newest; the first failure skips
					// the rest and shows the error alert.
					int j = scoreNames.size();
					for(int i = 0; i < j; i++)
					{
						submitScore(scoreNameAt(i), scoreAt(i));
					}
					
					Alert alert = new Alert("Firescue", "Score sent successfully", null, AlertType.INFO);
					alert.setTimeout(3000);
					Display display = Display.getDisplay(GameMidlet.instance);
					// The alert stays for three seconds and then this canvas returns, and its
					// showNotify repaints it.
					display.setCurrent(alert, this);
				}
				catch (Exception e)
				{
					Alert alert = new Alert("Firescue", "Score send failed!", null, AlertType.ERROR);
					alert.setTimeout(3000);
					Display display = Display.getDisplay(GameMidlet.instance);
					display.setCurrent(alert, this);
				}
				// Back to the score screen; nothing requeues run(), which state 10 does not need.
				state = 10;
			}
			return;	
			case 2://Loading level 1 from main menu
			case 3://Loading integrated action screen
			{
				//Unload menu
				logoImage = null;
				subtitleImage = null;
				System.gc();

				GameMidlet.world.stopMusic();
					
				//Load level
				if (state == 2)
				{
					GameMidlet.screen = new PlayScreen();
				}
				// State 3 builds the same screen and then restores the stored game into it.
				if (state == 3)
				{
					GameMidlet.screen = new PlayScreen();
					GameMidlet.screen.loadGame();
				}

				//Switch to game
				state = 13;
				// With state 13 set and nothing requeued, this canvas goes idle once the play
				// screen is current.
				Display.getDisplay(midlet).setCurrent(GameMidlet.screen);
			}
			return;
			case 4://Loading menu from game
			{
				System.gc();
				//Unload game
				GameMidlet.screen.saveGame(true);
				// The game is saved before release, so that continue can restore it later.
				GameMidlet.screen.release();
				GameMidlet.screen = null;
				System.gc();

				try
				{
					logoImage = Image.createImage("/s.png");
					subtitleImage = Image.createImage("/x2.png");
				}
				catch(Exception e)
				{};

				// Back to the menu with a full redraw, since the menu images were just reloaded.
				state = 6;
				needsRedraw = true;
				repaint();

				Display.getDisplay(midlet).callSerially(this);
			}
			return;
			case 6://Main menu
			{
				//Keep menu music playing
				GameMidlet.world.playMusic();				
				// Each pass repaints and requeues itself, which keeps the menu's slide and fireman
				// animations running.
				repaint();				
				
				Display.getDisplay(midlet).callSerially(this);	

				// If a play screen reference is still held, it is dropped, and the break leads to
				// the System.gc() after the switch.
				if (GameMidlet.screen != null)
				{//Unload game after loading menu
					GameMidlet.screen = null;
					break;
				}
			}
			return;
			case 13://Main MIDlet switch needed
			{
			}
			break;
			default:
			return;
		}
		System.gc();
	}

	/**
	 * Runs when the canvas becomes visible again. It forces a full redraw and, for the loading
	 * states 0, 4 and 11, requeues run() so the loading step continues.
	 */
	protected final void showNotify()
	{
		needsRedraw = true;
		
		switch (state)
		{
			case 0://Splash loading initial
			{
				Display.getDisplay(GameMidlet.instance).callSerially(this);
			}
			break;
			case 1://Intro screen
			{
			}
			break;		
			case 2://Loading level 1 from main menu
			{
			}
			break;
			case 4://Loading menu
			{
				Display.getDisplay(GameMidlet.instance).callSerially(this);
			}
			break;
			case 6://Main menu
			{
			}
			break;
			case 8://Loading settings
			{
			}
			break;
			case 9://Legend screen
			{
			}
			break;
			case 11://Loading menu
			{
				Display.getDisplay(GameMidlet.instance).callSerially(this);
			}
			break;
			case 13://Main MIDlet switch needed
			{
			}
			break;
		}
		
		repaint();
	}
	
	/**
	 * Nothing is paused here; showNotify handles the canvas coming back.
	 */
	protected final void hideNotify()
	{
	
	}
	
	/**
	 * Draws the current state on a fixed 176 by 204 area. The switch covers the splash, loading,
	 * intro and menu screens; the checks after it draw the settings, legend and score screens.
	 */
	public final void paint(Graphics g)
	{
		if (state == 13)
		{//Just in case
			return;
		}		
		
		switch (state)
		{
		case 0://Initial
			{
				g.setClip(0, 0, 176, 204);
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 204);
				
				g.drawImage(GameMidlet.splashImage, (176 - GameMidlet.splashImage.getWidth()) / 2, (204 - GameMidlet.splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);    	
				
				//Draw loading bar border
				g.setColor(0xFFFFFF);
				// Outline of the loading bar at x 8, y 187, 158 wide and 7 high.
				g.drawRect((176 - 160)/2, 204 - 17, 160 - 2, 8 - 1);
			}
			break;
		case 11://Loading menu (intentional fall through)
		case 4://Loading menu
		case 2://Loading level 1
		case 3://Loading level 1 with collect screen (from integration screen)
			{
				g.setClip(0, 0, 176, 204);
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 204);
				
				GameMidlet.drawTextCentered("wait please...", 190, g, this);
			}
			break;
		case 1://Intro screen
			{
				g.setColor(0x333333);
				g.fillRect(0, 0, 176, 204);
				g.drawImage(logoImage, 88, 68, Graphics.HCENTER|Graphics.VCENTER);

				// Two rectangles in the background colour cover the logo from the top-left and
				// bottom-right corners and shrink as introFrame grows. At frame 0 each is 175 by
				// 200, at frame 20 each is 35 by 40, and at 25 they vanish.
				g.fillRect(0, 0, 
					(25 - introFrame)*7, 
					(25 - introFrame)*8);
				
				g.fillRect(176 - (25 - introFrame)*7, 204 - (25 - introFrame)*8, 
					(25 - introFrame)*7, 
					(25 - introFrame)*8);

				// introTick alternates 1, 0, so introFrame gains one on every second paint.
				if (introTick > 0)
				{
					introTick--;
				}
				else
				{
					introFrame++;
					introTick = 1;
				}
				needsRedraw = true;
			}
			break;
		case 6://Main menu
			{
				
				//Release splash screen image (on first entry this have effect)
				if (GameMidlet.splashImage != null)
				{
					GameMidlet.splashImage = null;
					System.gc();
				}	
				
				//Render full menu screen background (on first run or when refresh needed)
				if (needsRedraw)
				{
					// The logo and subtitle are drawn only after a state change or showNotify;
					// later frames redraw just the bottom strip.
					g.setColor(0x333333);
					g.fillRect(0, 0, 176, 204);
					g.drawImage(logoImage, 88, 68, Graphics.HCENTER|Graphics.VCENTER);
					g.drawImage(subtitleImage, 88, 68 + logoImage.getHeight() + (189 - (68 + logoImage.getHeight()) - subtitleImage.getHeight())/2, Graphics.HCENTER|Graphics.VCENTER);
					needsRedraw = false;
				}
				
				//Set clipping rect
				g.setClip(0, 189, 176, 15);
				//Clear and redraw background behind tiled logo
				g.setColor(0x333333);
				// Clipped to the strip from y 189 to 204, so the fill and logo only clear that
				// strip before the tiled pattern is laid over it.
				g.fillRect(0, 0, 176, 204);
				g.drawImage(logoImage, 88, 102, Graphics.HCENTER|Graphics.VCENTER);
				GameMidlet.fillTiled(g, 0, 189, 176, 15);
				//Restore full clipping area
				g.setClip(0, 0, 176, 204);
					
				//Checks before sliding
				if (slideLeft > 0)
				{
					//New item
					int x = ((getWidth() / 10) * slideLeft);
					// Slide after a right key: x grows by a tenth of the width on each paint. The
					// previous entry moves right off the screen while the selected one enters from
					// the left. With a width of 176, step 5 gives x = 85.
					int drawX = ((getWidth() - GameMidlet.textWidth(menuItems.elementAt(menuIndex).toString()))/2) + x;
					GameMidlet.drawBitmapText(menuItems.elementAt(neighborIndex).toString(), drawX, 190, g);
					//Old item
					drawX = ((getWidth() - GameMidlet.textWidth(menuItems.elementAt(neighborIndex).toString()))/2) - getWidth() + x;
					GameMidlet.drawBitmapText(menuItems.elementAt(menuIndex).toString(), drawX, 190, g);
					
					// Step 10 is drawn once more, then the slide ends and the next paint shows the
					// entry centred.
					if (slideLeft < 10)
					{
						slideLeft++;
					}
					else
					{						
						slideLeft = 0;
					}
				}
				if (slideRight > 0)
				{
					//New item
					int x = ((getWidth() / 10) * slideRight);
					// Mirror of the slide above, for the left key: x moves the previous entry left
					// and brings the selected one in from the right.
					int drawX = ((getWidth() - GameMidlet.textWidth(menuItems.elementAt(menuIndex).toString()))/2) - x;
					GameMidlet.drawBitmapText(menuItems.elementAt(neighborIndex).toString(), drawX, 190, g);
					//Old item
					drawX = ((getWidth() - GameMidlet.textWidth(menuItems.elementAt(neighborIndex).toString()))/2) + getWidth() - x;
					GameMidlet.drawBitmapText(menuItems.elementAt(menuIndex).toString(), drawX, 190, g);
					
					if (slideRight < 10)
					{
						slideRight++;
					}
					else
					{						
						slideRight = 0;
					}
				}
				
				//Draw item text
				if (slideRight == 0 && slideLeft == 0)
				{
					// Centred text is drawn only when no slide is running, so the entry is not
					// drawn twice.
					GameMidlet.drawTextCentered(menuItems.elementAt(menuIndex).toString(), 190, g, this);
				}				
				
				//Render firemen
				firemen.setFrame(0);
				// The left fireman shifts left by up to 3 pixels and back after a left key, driven
				// by moveDirLeft.
				firemen.setPosition(10 - moveOffsetLeft, 204 - 8);
				firemen.draw(g);
				if (moveDirLeft == 1)
				{
					if (moveOffsetLeft < 3)	
					{
						moveOffsetLeft++;
					}
					else
					{
						moveDirLeft = 2;
					}
				}
				else if (moveDirLeft == 2)
				{
					if (moveOffsetLeft > 0)
					{
						moveOffsetLeft--;
					}
					else
					{
						moveDirLeft = 0;
					}
				}
				firemen.draw(g);
				
				firemen.setFrame(1);
				// The right fireman mirrors this, shifting right after a right key.
				firemen.setPosition(166 + moveOffsetRight, 204 - 8);
				if (moveDirRight == 1)
				{
					if (moveOffsetRight < 3)	
					{
						moveOffsetRight++;
					}
					else
					{
						moveDirRight = 2;
					}
				}
				else if (moveDirRight == 2)
				{
					if (moveOffsetRight > 0)
					{
						moveOffsetRight--;
					}
					else
					{
						moveDirRight = 0;
					}
				}
				firemen.draw(g);
				
				System.gc();
			}
			break;
		}
		
		//Settings screen
		if (state == 8)
		{
			g.setColor(0x333333);
			g.fillRect(0, 0, 176, 204);
			g.drawImage(logoImage, 88, 102, Graphics.HCENTER|Graphics.VCENTER);
			GameMidlet.fillTiled(g, 0, 0, 176, 204);
			
			//Render settings menu
			g.setColor(0xFF3344);
			// The highlight bar sits under the selected row. Rows start at y 20 and are 15 apart,
			// so index 3, save, puts it at y 65.
			g.fillRect(2, 20 + settingsIndex * 15, getWidth() - 2, 12);
			GameMidlet.drawTextLeft("vibration", 20, g);
			GameMidlet.drawTextRight( (vibrationOn ? "on" : "off"), 20, g, this);
			GameMidlet.drawTextLeft("music", 35, g);
			GameMidlet.drawTextRight( (musicOn ? "on" : "off"), 35, g, this);
			GameMidlet.drawTextLeft("music vol.", 50, g);
			GameMidlet.drawTextRight( (musicVolume + "%"), 50, g, this);
			GameMidlet.drawTextLeft("save", 65, g);
		}		
		
		//Legend screen
		if (state == 9)
		{
			// The legend is redrawn only when a key or showNotify sets needsRedraw.
			if (needsRedraw)
			{//To save cpu time
				g.setColor(0x333333);
				g.fillRect(0, 0, 176, 204);
				
				//Draw labels
				g.setClip(0, 189, 176, 15);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				g.setColor(0x000000);
				g.fillRect(0, 189, 176, 15);
				GameMidlet.drawTextLeft("legend", 190, g);
				GameMidlet.drawTextRight("back", 190, g, this);
				
				// Text is clipped to the area above the bottom bar; wrapText takes its left edge
				// and width from this clip.
				g.setClip(5, 5, 166, 184);
			
				paragraphGap = 12;
				// legendScroll is the y of the first line. It starts at 5 and each down key
				// subtracts 9, and wrapText skips lines that end up above y 0.
				int textHeight = wrapText(g, legendScroll, 
					"control firemen moves with cursor keys. your task is to catch all people jumping out of windows in current level. number of people you need to catch in each level is displayed on right side of screen. below this information is displayed number of your lives. also common objects as tv or stereo can be falling out of windows. if you catch them your score will raise. but beware of falling them on firemen heads which will cause them to react slower. there are also premium objects which can help you in your task. you can get wider sail, faster moves or extra lives. prepare yourself! fire is on!");
				if (pageCount == 0)
				{
					// Computed only on the first legend paint and never reset.
					pageCount = textHeight / textAreaHeight;
				}
				if (showPowerups)
				{	
					// Box for the three power-up icons, drawn over the text with the full clip
					// restored.
					g.setClip(0, 0, 176, 204);
					g.setColor(0x000000);
					g.fillRect(28, 72, 120, 60);
					g.setColor(0xDDDDDD);
					g.drawRect(28, 72, 120, 60);
				
					g.drawImage(GameMidlet.resources.getImage(20), 33, 82, Graphics.TOP | Graphics.LEFT);
					g.drawImage(GameMidlet.resources.getImage(21), 33, 97, Graphics.TOP | Graphics.LEFT);
					g.drawImage(GameMidlet.resources.getImage(22), 33, 112, Graphics.TOP | Graphics.LEFT);
					
					GameMidlet.drawBitmapText("extra life", 48, 82, g);
					GameMidlet.drawBitmapText("wide sail", 48, 97, g);
					GameMidlet.drawBitmapText("faster moves", 48, 112, g);
				}

				needsRedraw = false;
			}
		}
		
		//Score screen
		if (state == 10 || state == 12)
		{
			// State 12 draws the same table with the sending label while the submit thread runs.
			drawScoreScreen(g, (state == 12));
		}
	}
	
	/**
	 * Draws text word-wrapped to the current clip's width, starting at y offsetTop, one 9 pixel
	 * line at a time. It sums char widths, and when the next char would overflow, or at an 'N',
	 * which forces a break, it cuts the buffer back to the last space, period, comma or 'N' and
	 * resumes just after it. Stops once a line would pass textBottom, and returns the y after the
	 * last line plus paragraphGap.
	 */
	private int wrapText(Graphics g, int offsetTop, String text)
	{
		StringBuffer lineBuffer = new StringBuffer();
		int textLength = text.length();
		int pixelWidth = 0;
		int lastWord = 0;
		int lineStart = 0;
		int offsetLeft = g.getClipX();
		int areaWidth = g.getClipWidth();
		
		for (int i = 0; i < textLength && offsetTop + lineHeight <= textBottom; ++i) 
		{	
			char c = text.charAt(i);
			int charWidth = GameMidlet.textWidth(String.valueOf(c));
	
			if (c == ' ' || c == '.' || c == ',' || c == 'N') 
			{
				lastWord = i;
			}
			
			if (pixelWidth + charWidth > areaWidth || c == 'N') 
			{
				//Restart buffer with number of characters
				int diff = lastWord - lineStart;
				
				int currentLength = lineBuffer.length();
				
				if (diff > currentLength)
				{
					diff = currentLength;
				}
				
				// Drops the chars after the last break, so the partial word moves to the next
				// line; diff is capped at the buffer length.
				lineBuffer.delete(diff, currentLength);
				i = lastWord;
				//Do visual stuff
				
				if (offsetTop + lineHeight <= textBottom && offsetTop > 0)
				{
					// Lines scrolled above y 0 still advance offsetTop but are not drawn.
					GameMidlet.drawBitmapText(lineBuffer.toString().trim(), offsetLeft, offsetTop, g);
				}
				lineBuffer.setLength(0);	
				offsetTop += lineHeight;
				lineStart = i;
				pixelWidth = 0;
			} 
			else 
			{
				lineBuffer.append(c);
				pixelWidth += charWidth;
			}
		}
		// textFits ends true only when the loop reached the end of the text with room left for the
		// last line.
		textFits = false;
		if (offsetTop + lineHeight <= textBottom)
		{
			GameMidlet.drawBitmapText(lineBuffer.toString(), offsetLeft, offsetTop, g);
			textFits = true;
		}
		lineBuffer.setLength(0);
		return (offsetTop += paragraphGap);
	}
	
	/**
	 * Draws the tiled background, up to five name and score rows 13 pixels apart from y 16, and
	 * the bottom bar. With wait set, as in state 12, the bar shows a sending message instead of
	 * the two key labels. Example: entry 4 is drawn at y 68.
	 */
	private void drawScoreScreen(Graphics g, boolean wait)
	{		
		g.setColor(0x333333);
		g.fillRect(0, 0, 176, 204);
		g.drawImage(logoImage, 88, 102, Graphics.HCENTER|Graphics.VCENTER);
		GameMidlet.fillTiled(g, 0, 0, 176, 204);
		
		//Draw scores
		int j = scoreNames.size();
		for(int i = 0; i < j; i++)
		{
			int row = i*13;
			GameMidlet.drawTextLeft(scoreNameAt(i), 15 + row + 1, g);
			GameMidlet.drawTextRight(String.valueOf(scoreAt(i)), 15 + row + 1, g, this);
		}
		
		//Draw labels
		g.setClip(0, 0, 176, 204);
		g.setColor(0x000000);
		g.fillRect(0, 189, 176, 15);
		if (wait)
		{
			GameMidlet.drawTextCentered("sending...", 190, g, this);
		}
		else
		{
			GameMidlet.drawTextLeft("send", 190, g);
			GameMidlet.drawTextRight("back", 190, g, this);
		}
	}

	/**
	 * Turns the key into flags, then acts on the current state. Raw codes 21 and 22, with either
	 * sign, set leftKey and rightKey, which trigger the actions labelled on the left and right of
	 * the bottom bar. Other keys go through getGameAction and the number keys 2, 4, 5, 6 and 8.
	 */
	protected final void keyPressed(int keyCode)
	{
		int leftKey = (Math.abs(keyCode) == 21) ? 1 : 0;
		int rightKey = (Math.abs(keyCode) == 22) ? 1 : 0;
		
		// Left at 9999, which equals no Canvas game action, so codes 21 and 22 never also count as
		// directions.
		int mappedKey = 9999;
		if (Math.abs(keyCode) != 21 && Math.abs(keyCode) != 22)
		{
			mappedKey = getGameAction(keyCode);
		}
		
		int fire = ((keyCode == KEY_NUM5 || mappedKey == Canvas.FIRE) ? 1 : 0);
		int up = ((keyCode == KEY_NUM2 || mappedKey == Canvas.UP) ? 1 : 0);
		int down = ((keyCode == KEY_NUM8 || mappedKey == Canvas.DOWN) ? 1 : 0);
		int left = ((keyCode == KEY_NUM4 || mappedKey == Canvas.LEFT) ? 1 : 0);
		int right = ((keyCode == KEY_NUM6 || mappedKey == Canvas.RIGHT) ? 1 : 0);
		
		switch (state)
		{
			case 1://Intro screen
			{
				repaint();
				if (fire == 1 || leftKey == 1)
				{
					state = 6;
					needsRedraw = true;
					// The intro's run() is still queued and goes on as the menu loop.
				}
			}
			break;				
			case 6://Main menu
			{
				if (left != 0)
				{//Prev
					neighborIndex = menuIndex;
					// Wraps at the lowest valid entry: with canContinue false the minimum is 1, so
					// left from new game jumps to 5, exit.
					if (menuIndex > ((GameMidlet.canContinue) ? 0 : 1))
					{
						menuIndex--;
					}
					else
					{
						menuIndex = menuItems.size() - 1;
					}
					
					// Starts the left fireman's bob and stops the right one.
					moveDirLeft = 1;
					moveOffsetLeft = 0;
					moveDirRight = 0;
					moveOffsetRight = 0;	
					
					slideRight = 1;
					repaint();
				}
				if (right != 0)
				{//Next
					neighborIndex = menuIndex;
					if (menuIndex < menuItems.size() - 1)
					{
						menuIndex++;
					}
					else
					{
						// Next wraps from exit back to 0 or 1, using the same lower bound as
						// above.
						menuIndex = ((GameMidlet.canContinue) ? 0 : 1);
					}
					
					moveDirLeft = 0;
					moveOffsetLeft = 0;
					moveDirRight = 1;
					moveOffsetRight = 0;
					
					slideLeft = 1;
					repaint();
				}
				if (fire != 0)
				{
					switch (menuIndex)
					{
						case 0:
						{//Resume game
							//Set menu to idle
							GameMidlet.counter = 0;
							// run(), queued below, handles states 2 and 3 while paint shows the
							// waiting text.
							state = 3;
							repaint();
							Display.getDisplay(GameMidlet.instance).callSerially(this);
						}
						break;
						case 1:
						{//New game
							//Set menu to idle
							GameMidlet.counter = 0;
							state = 2;
							repaint();
							Display.getDisplay(GameMidlet.instance).callSerially(this);
						}
						break;
						case 2:
						{//Settings
							//Set menu to idle
							state = 8;
							repaint();
							Display.getDisplay(GameMidlet.instance).callSerially(this);
						}
						break;
						case 3:
						{//Legend
							//Set menu to idle
							state = 9;
							needsRedraw = true;
							showPowerups = false;
							legendScroll = 5;
							repaint();
							Display.getDisplay(GameMidlet.instance).callSerially(this);
						}
						break;
						case 4:
						{//Top score
							textAreaHeight = 184;
							
							state = 10;
							repaint();
							Display.getDisplay(GameMidlet.instance).callSerially(this);														
						}
						break;
						case 5:
						{//Exit game
							state = 13;
							// State 13 is set first, so paint draws nothing during shutdown.
							GameMidlet.shutdown();
						}
						break;
					}
					repaint();
					return;
				}
			}
			break;
			case 8://Settings
			{
				//Navigate around
				if (up != 0)
				{
					if (settingsIndex > 0)
					{
						settingsIndex--;
					}
					else
					{
						// Four rows, 0 to 3, wrapping in both directions.
						settingsIndex = 3;
					}					
				}
				if (down != 0)
				{
					if (settingsIndex < 3)
					{
						settingsIndex++;
					}
					else
					{
						settingsIndex = 0;
					}					
				}
				// Left and right both toggle music and vibration; only the volume row uses the
				// direction.
				if (right != 0)
				{
					if (settingsIndex == 1)
					{//Toggle music and check state
						musicOn = !musicOn;
						if (!musicOn)
						{
							GameMidlet.world.stopMusic();
						}
						else
						{
							GameMidlet.world.playMusic();
						}
					}
					if (settingsIndex == 2)
					{//Music volume
						// Volume moves in steps of 5 within 0 to 100; from the default 50, ten
						// presses reach 100.
						if (musicVolume < 100)
						{
							musicVolume += 5;
						}
						GameMidlet.world.setVolume(musicVolume);
					}
					if (settingsIndex == 0)
					{//Toggle vibration
						vibrationOn = !vibrationOn;
						if (vibrationOn)
						{	
							GameMidlet.world.vibrate();
						}
					}
				}
				if (left != 0)
				{
					if (settingsIndex == 1)
					{//Toggle music and check state
						musicOn = !musicOn;
						if (!musicOn)
						{
							GameMidlet.world.stopMusic();
						}
						else
						{
							GameMidlet.world.playMusic();
						}
					}
					if (settingsIndex == 2)
					{//Music volume
						if (musicVolume > 0)
						{
							musicVolume -= 5;
						}
						GameMidlet.world.setVolume(musicVolume);
					}
					if (settingsIndex == 0)
					{//Toggle vibration
						vibrationOn = !vibrationOn;
						if (vibrationOn)
						{	
							GameMidlet.world.vibrate();
						}
					}
				}
				if (fire != 0)
				{
					// Fire toggles the same two rows and saves on row 3; it does nothing on the
					// volume row.
					if (settingsIndex == 0)
					{//Toggle vibration and check state
						vibrationOn = !vibrationOn;
						if (vibrationOn)
						{	
							GameMidlet.world.vibrate();
						}
					}
					if (settingsIndex == 1)
					{//Toggle music and check state
						musicOn = !musicOn;
						if (!musicOn)
						{
							GameMidlet.world.stopMusic();
						}
						else
						{
							GameMidlet.world.playMusic();
						}
					}
					if (settingsIndex == 3)
					{//Store settings
						RecordStore rs = null;
						ByteArrayOutputStream bs = null;
						DataOutputStream os = null;			
						
						//Save settings
						try
						{	
							// Opens without creating, so the save works only when loadSettings has
							// already made store "A"; otherwise the exception is swallowed and
							// nothing is stored.
							rs = RecordStore.openRecordStore("A", false);
							
							bs = new ByteArrayOutputStream();
			
							//Overwrite the settings record
							os = new DataOutputStream(bs);
							os.writeBoolean(musicOn);
							os.writeInt(musicVolume);
							os.writeBoolean(vibrationOn);
							// Overwrites record id 1, the first record added to a fresh store,
							// keeping the boolean, int, boolean layout that loadSettings reads.
							rs.setRecord(1, bs.toByteArray(), 0, bs.toByteArray().length);
							rs.closeRecordStore();
						}
						catch (Exception ex)
						{;}
						
						state = 6;
						needsRedraw = true;
						repaint();
						
						Display.getDisplay(GameMidlet.instance).callSerially(this);
					}
				}		
				repaint();
			}
			break;
			case 9://Legend
			{	
				//Navigate text
				if (up != 0)
				{
					// Up works only while scrolled, that is while legendScroll is below 0; one
					// step from -4 brings it back to 5.
					if (legendScroll < 0)
					{
						legendScroll += lineHeight;
						needsRedraw = true;
					}
				}
				if (down != 0)
				{
					// Down stops once the previous paint found the end of the text inside the
					// area.
					if (textFits == false)
					{
						legendScroll -= lineHeight;
						needsRedraw = true;
					}
				}
				if (leftKey != 0)
				{
					// The left key toggles the power-up box and redraws the whole legend.
					showPowerups = !showPowerups;
					needsRedraw = true;
					repaint();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
				}
				if (fire != 0 || rightKey != 0)
				{
					// Fire or the right key returns to the menu and requeues run(), which restarts
					// the menu loop.
					state = 6;
					needsRedraw = true;
					repaint();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
				}
				repaint();
			}
			break;	
			case 10://Score
			{
				if (leftKey != 0)
				{
					// State 12 draws "sending..." and run() then submits the scores on a thread of
					// its own, so the network calls do not hold up the event thread.
					state = 12;
					needsRedraw = true;
					repaint();
					new Thread(this).start();
					return;
				}
				if (fire != 0 || rightKey != 0)
				{
					// Returns to the menu and requeues run(), so the menu animation loop starts
					// again.
					state = 6;
					needsRedraw = true;
					repaint();
					Display.getDisplay(GameMidlet.instance).callSerially(this);
				}
				repaint();
			}
			break;
		}
	}

	/**
	 * Nothing happens on release; every action fires on key press.
	 */
	protected final void keyReleased(int keyCode)
	{
	}
}
