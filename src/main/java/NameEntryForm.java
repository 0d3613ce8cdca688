/*
 * Form that asks for a name after a game, prefilled with FireGameCanvas.lastName and limited to 10
 * characters. OK adds the score under the lowercased name, sorts and saves the table, and stores
 * the name as typed for next time. It then sets FireGameCanvas.state to 11, refreshes
 * GameMidlet.world and shows gameCanvas again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameEntryForm extends Form implements CommandListener
{
	private TextField nameField;
	private int score;
	private boolean submitted = false;
	
	public NameEntryForm(int score)
	{
		super("Firescue");
		nameField = new TextField("Enter name:", FireGameCanvas.lastName, 10, TextField.ANY);
		this.score = score;
		append(nameField);
		addCommand(new Command("OK", Command.OK, 1));
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if(command.getCommandType() == Command.OK)
		{
			// Repeated OK presses are ignored, so each form adds its score once.
			if(submitted)
			{
				return;
			}
			submitted = true;
			GameMidlet midlet = GameMidlet.instance;
			String enteredName = nameField.getString().toLowerCase();
			GameMidlet.gameCanvas.addScore(enteredName, score);
			GameMidlet.gameCanvas.sortScores();
			GameMidlet.gameCanvas.saveScores();
			FireGameCanvas.lastName = nameField.getString();
			FireGameCanvas.state = 11;
			GameMidlet.world.refresh();
			Display.getDisplay(midlet).setCurrent(GameMidlet.gameCanvas);
		}
	}
}
