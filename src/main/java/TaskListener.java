/**
 * Callbacks for a background task's start, successful end and failure.
 */
interface TaskListener
	 {

	void onStart();

	void onEnd();

	void onError(Exception e);
}
