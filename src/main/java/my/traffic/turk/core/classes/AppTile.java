/*
 * Identifies one cell of a fixed grid of 0.02-degree squares, with x counted from longitude and y
 * from latitude. It converts cells to and from the text form "x#y", and two tiles are equal when
 * both indices match.
 */
package my.traffic.turk.core.classes;

public class AppTile {
	private static final double SMALL_TILE_SIZE = 0.02; // in degrees
	private int x, y;

	public AppTile(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public boolean isEqual(AppTile tile) {
		if (this.x == tile.x && this.y == tile.y) {
			return true;
		}
		return false;
	}

	public static AppTile getTile(double latitude, double longitude) {
		int x, y;

		// Floor, not truncation, puts negative coordinates in the right cell: longitude 101.695
		// gives 5084.75, so x = 5084, while -0.01 gives -0.5, so x = -1 rather than 0.
		x = (int) Math.floor(longitude / SMALL_TILE_SIZE);
		y = (int) Math.floor(latitude / SMALL_TILE_SIZE);

		return new AppTile(x, y);
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj == null)
			return result;
		if (obj == this)
			return true;
		if (obj instanceof AppTile) {
			AppTile tile = (AppTile) obj;
			result = this.isEqual(tile);
		}
		return result;
	}

	@Override
	public String toString() {
		return String.valueOf(x) + "#" + String.valueOf(y);
	}

	/*Static method to get the tile object from the string*/
	/*format: x#y*/
	public static AppTile getTile(String str) {
		// Expects exactly toString's x#y form; a missing "#" or a non-integer part throws.
		String[] arr = str.split("#");
		int x = Integer.parseInt(arr[0]);
		int y = Integer.parseInt(arr[1]);
		return new AppTile(x, y);
	}

	public static String getTileString(AppTile tile) {
		String str = String.valueOf(tile.getX()) + "#"
				+ String.valueOf(tile.getY());
		return str;
	}
}
