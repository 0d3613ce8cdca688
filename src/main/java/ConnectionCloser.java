/*
 * Thread that passes an HTTP connection, then its output stream, then its input stream to
 * Controller's close helpers, away from the caller's thread.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class ConnectionCloser extends Thread
	 {
	HttpConnection connection;
	OutputStream output;
	InputStream input;

	public final void run() {
		Controller.closeConnection(this.connection);
		Controller.closeOutput(this.output);
		Controller.closeInput(this.input);
	}

	ConnectionCloser() {
	}
}
