/*
 * Holds eight fixed coefficient arrays, a1 to a8, each paired with a scalar b of the same number.
 * Odd-numbered arrays have two entries and even-numbered arrays have four, so the two sizes
 * alternate down the list.
 */
package my.traffic.turk.constants;

public class SVMConstants {
	public static final double b1 = 18.8265;
	public static final double[] a1 = new double[]{-23.4513, -0.467};
	public static final double b2 = 0.1984;
	public static final double[] a2 = new double[]{-2.5390, 7.0811, -6.3299, 3.9093};
	public static final double b3 = 12.3266;
	public static final double[] a3= new double[]{-12.0366, -0.3524};
	public static final double b4 = 11.2649;
	public static final double[] a4 = new double[]{-1.8819, -7.0513, -5.5969, -4.8662};
	public static final double b5 = 16.3688;
	public static final double[] a5 = new double[]{-18.8318, -0.4204};
	public static final double b6 = -8.5110;
	public static final double[] a6 = new double[]{6.5335, 4.6477, 1.3618, 3.2963};
	public static final double b7 = 17.1286;
	public static final double[] a7 = new double[]{-19.2000, -0.4422};
	public static final double b8 = 2.6885;
	public static final double[] a8 = new double[]{-5.9313, 1.4040, -2.5357, 5.0318};
}
