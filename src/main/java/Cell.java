/**
 * A position on the screen; the no-argument form marks "no position" with -1,-1.
 */
public final class Cell
	 {
	public int x;
	public int y;

	Cell() {
		this.x = -1;
		this.y = -1;
	}

	Cell(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * other must not be null.
	 */
	final boolean isSame(Cell other) {
		if (other.x == this.x && other.y == this.y) {
			return true;
		}

		return false;
	}
}
