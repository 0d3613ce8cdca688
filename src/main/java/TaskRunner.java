/**
 * Runnable that calls runTask, which subclasses override, between the listener's onStart and
 * onEnd. Any Exception thrown inside run, including from onStart or onEnd, goes to onError
 * instead; without a listener, failures are dropped.
 */
class TaskRunner implements Runnable
	 {
	protected final Controller controller;
	private TaskListener listener;

	public TaskRunner(Controller controller) {
		this.controller = controller;
	}

	public final void run() {
		try {
			if (this.listener != null) {
				this.listener.onStart();
			}

			this.runTask();
			if (this.listener != null) {
				this.listener.onEnd();
				return;
			}

			return;
		} catch (Exception e) {
			if (this.listener != null) {
				this.listener.onError(e);
			}

		}
	}

	protected void runTask() {
	}

	public final void setListener(TaskListener listener) {
		this.listener = listener;
	}
}
