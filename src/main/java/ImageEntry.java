import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One image of an ImageBank, read from the bank's stream as an int length followed by that many
 * bytes of PNG data. The last constructor argument is not used.
 */
final class ImageEntry
	 {
	Image image;

	ImageEntry(ImageBank bank, DataInputStream data, int unused) throws IOException {
		// A negative length throws NegativeArraySizeException. A stream shorter than the length
		// makes readFully throw EOFException.
		byte[] bytes = new byte[data.readInt()];
		data.readFully(bytes);
		this.image = Image.createImage(bytes, 0, bytes.length);
	}
}
