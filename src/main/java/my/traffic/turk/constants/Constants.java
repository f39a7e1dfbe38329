/*
 * Holds app-wide integer settings: a message translation time, a message hide delay of 4000
 * (commented as four seconds), and seven distinct turn-type codes numbered 1 to 7.
 */
package my.traffic.turk.constants;

public class Constants {
	public static final int MESSAGE_TRANSLATION_TIME = 500; 
	public static final int HIDE_MESSAGE_AFTER = 4000; //4 secs
	
	/*Integers Denoting Turn Type*/
	public static final int FOUR_WAY = 1;
	public static final int THREE_WAY_LEFT = 2;
	public static final int THREE_WAY_UP = 3;
	public static final int THREE_WAY_RIGHT = 4;
	public static final int THREE_WAY_DOWN = 5;
	public static final int TWO_WAY_HORIZONTAL = 6;
	public static final int TWO_WAY_VERTICAL = 7;
}
