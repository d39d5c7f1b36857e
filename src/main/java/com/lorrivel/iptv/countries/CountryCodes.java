/*
 * Maps country list positions and codes to labels using two parallel resource arrays, read once
 * into a shared instance whose maps pair entries by index, so a repeated label or code keeps its
 * last pairing. Both static lookups lock on the class and build the instance on first use; later
 * calls ignore the Resources they pass.
 */
package com.lorrivel.iptv.countries;

import android.content.res.Resources;

import com.lorrivel.iptv.R;

import java.util.HashMap;

public class CountryCodes {

	HashMap<String, String> codeByName;
	HashMap<String, String> nameByCode;
	String[] names = null;
	String[] codes = null;
	
	
	private static CountryCodes instance;
	
	private CountryCodes(Resources res) {
		
		codeByName = new HashMap<>();
		nameByCode = new HashMap<>();
		names = res.getStringArray(R.array.countriesLabel);
		codes = res.getStringArray(R.array.country_code);
		
		for (int i=0 ; i<names.length ; i++) {
			codeByName.put(names[i], codes[i]);
			nameByCode.put(codes[i], names[i]);
		}
	}
	
	public static String getCode(Resources res, int selection) {

		synchronized (CountryCodes.class) {
			if (instance == null) {
				instance = new CountryCodes(res);
			}

			// Only an index at or past the end of the array yields the empty string below.
			if (selection < instance.codes.length) {
				return instance.codes[selection];
			}
		}
		
		return "";
	}
	
	public static String getName(Resources res, String code) {

		synchronized (CountryCodes.class) {
			if (instance == null) {
				instance = new CountryCodes(res);
			}

			// A code that is not in the map gives null from HashMap.get.
			return instance.nameByCode.get(code);
		}
	}
}
