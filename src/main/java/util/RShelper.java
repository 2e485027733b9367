/*
 * Debug output and a phone-id label, both inactive unless MAIN.fullControl is set.
 */
package util;

import ctrl.MAIN;

import rep.Parameter;

public class RShelper {
	
	public static boolean RSdebug = true;
	
	

	public static void printfRS(String s) {
		
		if(!MAIN.fullControl)
			return;
		
	
		if(RSdebug) {
			System.err.println(s);
		}
	}
	
	/**
	 * Empty when not connected; otherwise the phone id in parentheses, or a marker when it is null
	 * or empty.
	 */
	public static String returnNumerWlasnyString() {
		
		if(!MAIN.fullControl)
			return "";
		
		if(!MAIN.get().isConnected())		//polaczony?
			return "";
		
		if(Parameter.MODEM_PHONE_ID.string == null)
			return "(null_1) ";
		else if(Parameter.MODEM_PHONE_ID.string == "")
			return "(null_2) ";
		else if(Parameter.MODEM_PHONE_ID.string.length()==0)		//pusty?
			return "(BRAK) ";	
		else																						//jest
			return "("+Parameter.MODEM_PHONE_ID.string+") ";
	}
	
	
}
