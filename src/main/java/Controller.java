import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the outside launcher service's controller: its server and further screens are not
 * rebuilt. It runs the menu rows, shows progress and errors over the current screen, and holds the
 * close and property helpers that the launcher classes call.
 */
final class Controller implements CommandListener
	 {
	private final MIDlet midlet;
	private final WRAPPER wrapper;
	private Displayable menu;
	/**
	 * The screen that showProgress covered, put back by hideProgress. A second showProgress before
	 * hideProgress records the wait form itself, so hideProgress then returns to a wait form.
	 */
	private Displayable underProgress;

	Controller(MIDlet midlet, WRAPPER wrapper) {
		this.midlet = midlet;
		this.wrapper = wrapper;
	}

	final MIDlet getMidlet() {
		return this.midlet;
	}

	/**
	 * Replaces the menu that addCommand adds to, so showMenu must run before any addCommand.
	 */
	final void showMenu(MenuCommand[] rows) {
		this.menu = new MainMenuCanvas(this, rows);
		this.menu.setCommandListener(this);
		Display.getDisplay(this.midlet).setCurrent(this.menu);
	}

	final void executeCommand(MenuCommand command) {
		// Primary data other than these two values does nothing.
		String action = command.getPrimaryData();
		if ("cmd:start".equals(action)) {
			this.wrapper.restart();
		} else if ("cmd:exit".equals(action)) {
			this.wrapper.quit();
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Only MenuCommand rows act. Any other command that reaches this listener is ignored.
		if (command instanceof MenuCommand) {
			this.executeCommand((MenuCommand) command);
		}
	}

	final void addCommand(Command command) {
		this.menu.addCommand(command);
	}

	final void showProgress() {
		Display display = Display.getDisplay(this.midlet);
		this.underProgress = display.getCurrent();
		Form wait = new Form(Strings.menuTitle);
		wait.append("please wait...");
		display.setCurrent(wait);
	}

	final void hideProgress() {
		Display.getDisplay(this.midlet).setCurrent(this.underProgress);
	}

	final void reportError(Exception e) {
		this.showError(e);
	}

	/**
	 * Queued behind any screen change still pending, such as hideProgress's, so the alert stays on
	 * top and returns to the screen under it.
	 */
	final void showError(Exception e) {
		final Alert alert = new Alert(Strings.menuTitle, e.toString(), null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		final Display display = Display.getDisplay(this.midlet);
		display.callSerially(new Runnable() {
			public void run() {
				// getCurrent is read when the runnable runs, not when the alert is built, so it
				// sees the screen left by earlier queued changes.
				display.setCurrent(alert, display.getCurrent());
			}
		});
	}

	/**
	 * These close helpers skip null and swallow any failure, so callers can close several parts
	 * one after another and a failing one does not stop the rest.
	 */
	static void closeConnection(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		}
	}

	static void closeOutput(OutputStream output) {
		try {
			if (output != null) {
				output.close();
			}
		} catch (Exception e) {
		}
	}

	static void closeInput(InputStream input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (Exception e) {
		}
	}

	static void closeRecordStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The property's value as a decimal number, or defaultValue when it is missing or unreadable.
	 */
	static int parseInt(String value, int defaultValue) {
		try {
			// A null value fails in trim and gives defaultValue. Surrounding spaces are allowed,
			// so " 42 " gives 42.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * "true" or "false" in any case, or defaultValue for anything else.
	 */
	static boolean parseBoolean(String value, boolean defaultValue) {
		// A null value matches neither word and gives defaultValue.
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}

		if ("false".equalsIgnoreCase(value)) {
			return false;
		}

		return defaultValue;
	}
}
