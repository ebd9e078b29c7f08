/*
 * Static helpers that convert a priority between the numbers 1 to 5, display labels, lower-case
 * names and background colour codes. They also turn colour names into app colour resources and
 * format a kilobyte count as a readable size. getColour reads every colour through getStringRes,
 * so a null context yields an empty string instead of an exception.
 */
package ie.bradaria.daesu.puddle.utils;

import android.content.Context;

import ie.bradaria.daesu.puddle.R;

import java.text.DecimalFormat;

public class Utils {
	static final String TAG = "Utils";

	public static String getPriorityColour(int pri) {
		// Any value outside 1 to 5 gets the same colour as 3, matching getPriorityString's
		// fallback of Normal.
		return pri == 1 ? "#C8EBFF" : pri == 2 ? "#DDF2FF" : pri == 3 ? "#FEF8D0" : pri == 4 ? "#FFC4C4" : pri == 5 ? "#FFB0B0" : "#FEF8D0";
	}
	
	public static String getPriorityString(int pri) {
		return pri == 1 ? "Lowest" : pri == 2 ? "Low" : pri == 3 ? "Normal" : pri == 4 ? "High" : pri == 5 ? "Highest" : "Normal";
	}

	public static int getPriorityInt(String pri) {
		// Unmatched strings keep the default 3. Matching is case-sensitive, so "High" also gives
		// 3, and a null pri throws.
		int i = 3;

		if(pri.equals("lowest")) i = 1;	
		else if(pri.equals("low")) i = 2;	
		else if(pri.equals("normal")) i = 3;
		else if(pri.equals("high")) i = 4;		
		else if(pri.equals("highest")) i = 5;

		return i;
	}
	
	/**
	 * 
	 * translates colour names into app defined ones.
	 * 
	 * @param context context used to read the colour resources
	 * @param colour colour name
	 * @return the app defined colour string
	 */
	public static String getColour(Context context, String colour) {
		// Both "grey" and "gray" map to gray. Any other name, including a capitalised one, falls
		// through to antiquewhite.
		return colour.equals("orange") ? getStringRes(context, R.color.orange) : 
			   colour.equals("green") ? getStringRes(context, R.color.forestgreen) : 
			   colour.equals("blue") ? getStringRes(context, R.color.darkblue) : 
			   colour.equals("purple") ? getStringRes(context, R.color.purple) : 
			   colour.equals("grey") || colour.equals("gray") ? getStringRes(context, R.color.gray) : 
			   colour.equals("red") ? getStringRes(context, R.color.darkred) : 
			   colour.equals("teal") ? getStringRes(context, R.color.teal) :
			   colour.equals("black") ? getStringRes(context, R.color.black) :
			   colour.equals("yellow") ? getStringRes(context, R.color.darkyellow) : getStringRes(context, R.color.antiquewhite);
	}

	public static String getStringRes(Context context, int id) {
		// Starting from an empty string lets a caught NullPointerException return a value instead
		// of failing.
		String in = "";
		try {
			in = context.getResources().getString(id);
		} catch (NullPointerException e) {
		}
		return in;
	}

	// size is given in kilobytes
	public static String size(int size) {

		// Dividing by 1024, 1024² and 1024³ converts kilobytes to MB, GB and TB.
		double MB = size / 1024.0;
		double GB = size / 1.048576E06;
		double TB = size / 1.073741824E09;

		String hrSize;

		DecimalFormat dec = new DecimalFormat("0.00");
		StringBuilder retString = new StringBuilder();

		// Units are tried largest first and each needs a value strictly above 1. For 1536, MB is
		// 1.5, giving "1.50MB". For exactly 1024, MB is 1.0, which is not above 1, giving
		// "1024.00KB".
		if (TB> 1) {
			retString.append(dec.format(TB)).append("TB");
			hrSize = retString.toString();

		} else if (GB > 1) {
			retString.append(dec.format(GB)).append("GB");
			hrSize = retString.toString();

		} else if (MB > 1) {
			retString.append(dec.format(MB)).append("MB");
			hrSize = retString.toString();

		} else {
			retString.append(dec.format(size)).append("KB");
			hrSize = retString.toString();

		}
		
		return hrSize;
	}

}
