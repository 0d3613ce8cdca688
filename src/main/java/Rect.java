/**
 * Mutable rectangle with inclusive edges, so contains treats points on any edge as inside; the
 * constructor sets left and top to 0 and uses only its right and bottom arguments.
 */
public final class Rect
	 {
	public int left;
	public int top;
	public int right;
	public int bottom;

	Rect(int left, int top, int right, int bottom) {
		this.set(0, 0, right, bottom);
	}

	public final void set(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public final boolean contains(int x, int y) {
		if (x >= this.left && x <= this.right) {
			if (y >= this.top && y <= this.bottom) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}
}
