/**
 * A grid position; the no-argument form marks "no cell" with -1,-1.
 */
public final class Cell
	 {
	public int col;
	public int row;

	Cell() {
		this.col = -1;
		this.row = -1;
	}

	Cell(int col, int row) {
		this.col = col;
		this.row = row;
	}

	/**
	 * other must not be null.
	 */
	final boolean isSame(Cell other) {
		if (other.col == this.col && other.row == this.row) {
			return true;
		}

		return false;
	}
}
