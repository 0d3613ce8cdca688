/**
 * Listener wrapper that shows the controller's progress display on start and hides it on end or
 * error, then forwards each event to an optional next listener; when there is no next listener,
 * errors go to controller.showError.
 */
final class ChainedListener implements TaskListener
	 {
	private final Controller controller;
	private final TaskListener nextListener;

	public ChainedListener(Controller controller, TaskListener nextListener) {
		this.controller = controller;
		this.nextListener = nextListener;
	}

	public final void onEnd() {
		this.controller.hideProgress();
		if (this.nextListener != null) {
			this.nextListener.onEnd();
		}

	}

	public final void onError(Exception e) {
		this.controller.hideProgress();
		if (this.nextListener != null) {
			this.nextListener.onError(e);
		} else {
			this.controller.showError(e);
		}

	}

	public final void onStart() {
		this.controller.showProgress();
		if (this.nextListener != null) {
			this.nextListener.onStart();
		}

	}
}
