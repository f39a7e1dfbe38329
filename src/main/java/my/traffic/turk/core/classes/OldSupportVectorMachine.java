package my.traffic.turk.core.classes;

import my.traffic.turk.constants.OldSVMConstants;

/**
 * A tree of linear classifiers on normalised swipe endpoints, returning maneuver numbers from 1 to
 * 12.
 */
public class OldSupportVectorMachine {

	
	/*
	 * 11 binary classifiers; the main method forks based on their results
	 */
	public static int getManeuver(double xStart, double yStart, double xEnd, double yEnd){
		
		//convert to degrees
		double theta = Math.atan2(yEnd-yStart,xEnd-xStart)* 180/Math.PI;
		//Normalise theta to -90 to 90
		if(theta > 90)
			theta -= 180;
		else if(theta < -90)
			theta += 180;
		
		// Each feature array must have at least as many entries as the length passed with it to
		// machine; the weight arrays are indexed in the same way.
		double[] arr1={xStart,yStart,xEnd,yEnd};
		double[] arr2={xEnd,Math.abs((yEnd-0.5)),Math.abs(theta)};
		double[] arr3={yEnd,Math.abs((xEnd-0.5)),Math.abs(theta)};
		double[] arr4={xStart,yStart,xEnd,yEnd,theta};
		
		
		
		// The first machine picks a half of the plane and the second one a sub-branch. Each leaf
		// first tests for a pure direction, then chooses between two mixed directions.
		if (machine(OldSVMConstants.A1,OldSVMConstants.B1,arr1,4) > 0)// All = #1
			if (machine(OldSVMConstants.A2,OldSVMConstants.B2,arr1,4) > 0)// Half RL - #1 (factor out)
				if(machine(OldSVMConstants.A4,OldSVMConstants.B4,arr2,3) > 0)// Right ONLY - #2
					return 2;
				else if(machine(OldSVMConstants.A8,OldSVMConstants.B8,arr4,5) > 0) // Up and right mostly
					return 1;
				else
					return 3;
			else // Half LR
				if(machine(OldSVMConstants.A7,OldSVMConstants.B7,arr3,3) > 0) // Down ONLY - #11
					return 11;
				else if (machine(OldSVMConstants.A11,OldSVMConstants.B11,arr4,5) > 0 ) // Down and right mostly
					return 10;
				else
					return 12;
				
		else
			if(machine(OldSVMConstants.A3,OldSVMConstants.B3,arr1,4)>0)  // Half LR - #2
				if (machine(OldSVMConstants.A5,OldSVMConstants.B5,arr3,3) > 0) // Up ONLY
					return 5;
				else if (machine(OldSVMConstants.A9,OldSVMConstants.B9,arr4,5) > 0) // Up and left mostly
					return 4;
				else
					return 6;
					
			else
				if (machine(OldSVMConstants.A6,OldSVMConstants.B6,arr2,3) > 0) // Left ONLY
					return 8;
				else if (machine(OldSVMConstants.A10,OldSVMConstants.B10,arr4,5) > 0) // Down and left mostly
					return 7;
				else 
					return 9;
		
		
	}
	
	/**
	 * Computes the dot product of the first len entries plus offset; a value above zero selects
	 * the first branch.
	 */
	public static double machine(double[] arr1,double offset, double[] arr2,int len) {
		double ans = 0.0;
		for (int i = 0; i < len; i++)
			ans += (arr1[i] * arr2[i]);
		return ans += offset;
	}
	
	
}
