package my.traffic.turk.shared;

/**
 * A server map tile of 0.1 degrees, i.e. 5x5 AppTiles of 0.02 degrees. grid_x is the longitude
 * and grid_y the latitude divided by 0.1, rounded down.
 */
public class Tile {
	/**
	 * Example: longitude -88.23 gives grid_x -883, because the rounding goes down and not toward
	 * zero.
	 */
	private int grid_x;
	private int grid_y;

	public int getGrid_x(){
		return this.grid_x;
	}
	public int getGrid_y(){
		return this.grid_y;
	}
}
