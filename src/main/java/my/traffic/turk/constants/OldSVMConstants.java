/*
 * Holds eleven fixed coefficient arrays, A1 to A11, each paired with a scalar B of the same
 * number. A1 to A3 have four entries, A4 to A7 three, and A8 to A11 five. DIMENSIONS equals the
 * length of the longest group.
 */
package my.traffic.turk.constants;

public class OldSVMConstants {
	public static final int DIMENSIONS = 5;
	public static final double[] A1 = new double[]{-14.3544, -11.9674, 6.1946, 2.5116};
	public static final double B1 = 9.1963;
	public static final double[] A2 = new double[]{-11.9410, 10.5038, 3.2563, -3.4312};
	public static final double B2 = 1.1895;
	public static final double[] A3 = new double[]{-13.0663, 11.5639, 6.1506, -1.8443};
	public static final double B3 = -0.7959;
	public static final double[] A4 = new double[]{3.4797, -7.4704, -0.0925};
	public static final double B4 = 2.0412;
	public static final double[] A5 = new double[]{-3.5472, -5.7663, 0.1464};
	public static final double B5 = -8.8394;
	public static final double[] A6 = new double[]{-2.8686, -6.1313, -0.0997};
	public static final double B6 = 5.4402;
	public static final double[] A7 = new double[]{3.3386, -7.5091, 0.1338};
	public static final double B7 = -11.1369;
	public static final double[] A8 = new double[]{3.3187, -0.1267, -4.4444, -2.6210, -0.0197};
	public static final double B8 = 3.267;
	public static final double[] A9 = new double[]{1.6468, -1.1713, -2.1176, 0.9478, 0.0119};
	public static final double B9 = 0.7264;
	public static final double[] A10 = new double[]{-0.4574, -0.4564, 0.8655, 2.5071, -0.0200};
	public static final double B10 = -0.8164;
	public static final double[] A11 = new double[]{-1.5154, -0.2836, 2.0283, 0.1811, 0.0116};
	public static final double B11 = -0.3456;
	/**
	 * The private constructor stops instantiation, so the values are reached only through static
	 * access.
	 */
	private OldSVMConstants() {
		
	}
}
