/*
 * ByteArrayOutputStream exposing its internal buffer and count without the copy toByteArray makes;
 * only the first getCount bytes hold data.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteStream extends ByteArrayOutputStream
	 {
	public ExposedByteStream(int initialSize) {
		super(initialSize);
	}

	public final byte[] getBuffer() {
		return this.buf;
	}

	public final int getCount() {
		return this.count;
	}
}
