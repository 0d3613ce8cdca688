/*
 * Listener that adds its Command to the controller when a task ends and passes failures to
 * controller.reportError; task start is ignored.
 */
import javax.microedition.lcdui.Command;

final class CommandTask implements TaskListener
	 {
	private final Controller controller;
	private final Command command;

	public CommandTask(Controller controller, Command command) {
		this.controller = controller;
		this.command = command;
	}

	public final void onEnd() {
		this.controller.addCommand(this.command);
	}

	public final void onStart() {
	}

	public final void onError(Exception e) {
		this.controller.reportError(e);
	}
}
