package my.traffic.turk.core.classes;

import my.traffic.turk.constants.SVMConstants;

/**
 * Sorts swipes into quadrants by the signs of dx and dy, then uses linear machines and angle bands
 * to pick a maneuver.
 */
public class SupportVectorMachine {

	
	/*
	 * Each machine is a linear decision function;
	 * a value greater than 0 selects the first outcome
	 */
	public static int getManeuver(double[] feature){
		// Stays 2 if no branch assigns an id, which happens in the right-hand ambiguous cases with
		// an angle below 25 degrees.
		int maneuverID = 2;
		//feature vector
		//(x_start,y_start,x_end,y_end,theta,linecutoff)
		//other helper values
		double average = Math.min(Math.abs(feature[2]-feature[0]), Math.abs(feature[3]-feature[1])) / feature[5];
		// Example: theta -60 gives 15.
		double differenceFromFortyFiveDegrees = Math.abs(Math.abs(feature[4]) - 45);
		double[] arr1 = {average,differenceFromFortyFiveDegrees};
		double[] arr2 = {feature[0],feature[1],feature[2],feature[3]};;
 
		// dx equal to 0 counts as a left swipe, and dy equal to 0 counts as an upper swipe in the
		// else branches.
		if(feature[2]-feature[0] > 0){
			if(feature[3]-feature[1] > 0){ //lower right
				// Inside this branch dx and dy are already positive, so only the machine test can
				// make this true.
				if ((machine(SVMConstants.a1,SVMConstants.b1,arr1,2) < 0) || (feature[3]-feature[1] < 0) || (feature[2]-feature[0] < 0)){//Lower right ambiguity
					// Angles between 25 and 75 degrees go to the machine. Outside that band, only
					// angles above 45 set an id on the right-hand side.
					if (Math.abs(feature[4]) > 75 || Math.abs(feature[4]) < 25){
						//use the angle to solve the ambiguity
						if(Math.abs(feature[4]) > 45){ //mostly down
							maneuverID = 11;
						}
					}else{
						if (machine(SVMConstants.a2,SVMConstants.b2,arr2,4) > 0){
							maneuverID = 3;
						}else{
							maneuverID = 10;
						}
					}//else
				}
				else{ //guaranteed to be lower-right
					if (machine(SVMConstants.a2,SVMConstants.b2,arr2,4) > 0){
						maneuverID = 3;
					}else{
						maneuverID = 10;
					}
				}	
			}else{ //upper right
				if ((machine(SVMConstants.a3,SVMConstants.b3,arr1,2) < 0) || (feature[3]-feature[1] > 0) || (feature[2]-feature[0] < 0)){//upper right ambiguity
					if (Math.abs(feature[4]) > 75 || Math.abs(feature[4]) < 25){
						//use the angle to solve the ambiguity
						if(Math.abs(feature[4]) > 45){ //mostly up
							maneuverID = 5;
						}
					}else{
						if (machine(SVMConstants.a4,SVMConstants.b4,arr2,4) > 0){
							maneuverID = 1;
						}else{
							maneuverID = 6;
						}
					}//else
				}else{ //guaranteed to be upper-right
					if (machine(SVMConstants.a4,SVMConstants.b4,arr2,4) > 0){
						maneuverID = 1;
					}else{
						maneuverID = 6;
					}
				}
			}//else
		}
		//if left swipe ("left" = negative direction for the screen)
		else{
			if(feature[3]-feature[1] > 0){ //lower left
				if ((machine(SVMConstants.a5,SVMConstants.b5,arr1,2) < 0) || (feature[3]-feature[1] < 0) || (feature[2]-feature[0] > 0)){//Lower left ambiguity
					if (Math.abs(feature[4]) > 75 || Math.abs(feature[4]) < 25){
						//use the angle to solve the ambiguity
						if(Math.abs(feature[4]) > 45){ //mostly down
							maneuverID = 11;
						}else{ //mostly left
							maneuverID = 8;
						}
					}else{
						if (machine(SVMConstants.a6,SVMConstants.b6,arr2,4) > 0){
							maneuverID = 7;
						}else{
							maneuverID = 12;
						}
					}//else
				}
				else{ //guaranteed to be lower-left
					if (machine(SVMConstants.a6,SVMConstants.b6,arr2,4) > 0){
						maneuverID = 7;
					}else{
						maneuverID = 12;
					}
				}	
			}else{ //upper left
				if ((machine(SVMConstants.a7,SVMConstants.b7,arr1,2) < 0) || (feature[3]-feature[1] > 0) || (feature[2]-feature[0] > 0)){//upper left ambiguity
					if (Math.abs(feature[4]) > 75 || Math.abs(feature[4]) < 25){
						//use the angle to solve the ambiguity
						if(Math.abs(feature[4]) > 45){ //mostly up
							maneuverID = 5;
						}else{ //mostly left
							maneuverID = 8;
						}
					}else{
						if (machine(SVMConstants.a8,SVMConstants.b8,arr2,4) > 0){
							maneuverID = 4;
						}else{
							maneuverID = 9;
						}
					}//else
				}else{ //guaranteed to be upper-left
					if (machine(SVMConstants.a8,SVMConstants.b8,arr2,4) > 0){
						maneuverID = 4;
					}else{
						maneuverID = 9;
					}
				}
			}//else
		}//else
		
		return maneuverID;
	}
	
	/**
	 * This is the same dot product plus offset as in OldSupportVectorMachine.
	 */
	public static double machine(double[] arr1,double offset, double[] arr2,int len) {
		double ans = 0.0;
		for (int i = 0; i < len; i++)
			ans += (arr1[i] * arr2[i]);
		return ans += offset;
	}
	
}
