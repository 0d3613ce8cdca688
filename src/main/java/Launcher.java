import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside community service's launcher: its sign-in, server and further screens
 * are not rebuilt. The start and the exit screen are both a menu with a start and an exit row.
 */
final class Launcher
	 {
	private final MIDlet midlet;
	private String appId;
	private WRAPPER wrapper;

	Launcher(MIDlet midlet) {
		this.midlet = midlet;
	}

	final void setAppId(String appId) {
		this.appId = appId;
	}

	final void setMidlet(WRAPPER wrapper) {
		this.wrapper = wrapper;
	}

	final void showStart() {
		this.show();
	}

	final void showExit() {
		this.show();
	}

	private void show() {
		// A new Controller is built on each call with the wrapper set at that moment, so setMidlet
		// must come first or the rows have no wrapper to act on.
		new Controller(this.midlet, this.wrapper).showMenu(new MenuCommand[] {
				new MenuCommand(null, Command.SCREEN, 1, "cmd:start", null, "Start"),
				new MenuCommand(null, Command.SCREEN, 2, "cmd:exit", null, "Exit") });
	}
}
