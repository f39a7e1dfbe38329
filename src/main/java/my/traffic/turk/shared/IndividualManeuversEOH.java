/*
 * Keeps twelve public int counters that callers update directly. resetToZero clears them all,
 * getTotalCounts sums them, and logIndividualCounters writes each to the log on its own line under
 * the Counters tag.
 */
package my.traffic.turk.shared;

public class IndividualManeuversEOH{

	public int topDown = 0;
	public int bottomUp = 0;
	public int leftRight = 0;
	public int rightLeft = 0;
	public int topLeft = 0;
	public int topRight = 0;
	public int bottomLeft = 0;
	public int bottomRight = 0;
	public int leftTop = 0;
	public int rightTop = 0;
	public int leftBottom = 0;
	public int rightBottom = 0;

	
	/**
	 * Must name every counter, because a field left out here would keep its value across a reset.
	 */
	public void resetToZero(){
		this.topDown = 0;
		this.bottomUp = 0;
		this.leftRight = 0;
		this.rightLeft = 0;
		this.topLeft = 0;
		this.topRight = 0;
		this.bottomLeft = 0;
		this.bottomRight = 0;
		this.leftTop = 0;
		this.rightTop = 0;
		this.leftBottom = 0;
		this.rightBottom = 0;
	}
	
	/**
	 * Adds all twelve counters once each in int arithmetic, so a total above Integer.MAX_VALUE
	 * wraps to a negative number.
	 */
	public int getTotalCounts(){
		return this.topDown+this.topLeft+this.topRight+this.leftTop+this.leftRight+this.leftBottom+this.bottomLeft+this.bottomUp+this.bottomRight+this.rightBottom+this.rightLeft+this.rightTop;
	}
	
	
	public void logIndividualCounters(){
		Log.v("Counters", "TopDown Counter = " + this.topDown);
		Log.v("Counters", "BottomUp Counter = " + this.bottomUp);
		Log.v("Counters", "LeftRight Counter = " + this.leftRight);
		Log.v("Counters", "RightLeft Counter = " + this.rightLeft);
		Log.v("Counters", "TopLeft Counter = " + this.topLeft);
		Log.v("Counters", "TopRight Counter = " + this.topRight);
		Log.v("Counters", "BottomLeft Counter = " + this.bottomLeft);
		Log.v("Counters", "BottomRight Counter = " + this.bottomRight);
		Log.v("Counters", "LeftTop Counter = " + this.leftTop);
		Log.v("Counters", "RightTop Counter = " + this.rightTop);
		Log.v("Counters", "LeftBottom Counter = " + this.leftBottom);
		Log.v("Counters", "RightBottom Counter = " + this.rightBottom);
	}

}
