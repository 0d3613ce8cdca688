/*
 * Loads a set of images from the resource "/" + name + ".bin": the first byte gives the count,
 * then each ImageEntry reads its own part from the same DataInputStream in sequence.
 * GameMidlet.counter is reset and then increased once per entry read. An exception stops loading
 * silently; if it happens after the array is created, the unread entries stay null and getImage
 * returns null for them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class ImageBank
	 {
	private StringBuffer pathBuffer;
	private ImageEntry[] entries;

	ImageBank(String name) {
		try {
			this.pathBuffer = new StringBuffer();
			this.pathBuffer.append("/");
			this.pathBuffer.append(name);
			this.pathBuffer.append(".bin");
			InputStream input = this
					 .getClass()
					 .getResourceAsStream(pathBuffer.toString());
			DataInputStream data = new DataInputStream(input);
			// the first byte holds the number of images in the file
			int count = data.readUnsignedByte();
			GameMidlet.counter = 0;
			entries = new ImageEntry[count];

			for (int index = 0; index < count; ++index) {
				entries[index] = new ImageEntry(this, data, -1);
				++GameMidlet.counter;
			}

			input.close();
		} catch (Exception e) {
		}
	}

	final void release() {
		// Drops each entry's image reference and its slot, so getImage returns null for every
		// index afterwards.
		for (int index = 0; index < this.entries.length; ++index) {
			if (this.entries[index] != null) {
				this.entries[index].image = null;
				this.entries[index] = null;
			}
		}

		this.pathBuffer = null;
		System.gc();
	}

	final Image getImage(int index) {
		if (entries[index] == null) {
			return null;
		} else {
			return entries[index].image;
		}
	}
}
