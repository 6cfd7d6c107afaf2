package com.welletro.filebrowserfull.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtils {

	/**
	 * Checks if ALL strings passed to it are not empty AND not null.
	 * Return True - condition is met
	 * 
	 * @param checkedStrings
	 * @return
	 */
	public static boolean isNotEmptyOrNull(String ... checkedStrings) {

		// Whitespace-only strings count as empty. A null array gives false, and a call with no
		// arguments gives true.
		boolean isNotEmptyOrNull = false;

		if (checkedStrings != null) {
			for (int i = 0; i < checkedStrings.length; i++) {
				if (checkedStrings[i] == null || checkedStrings[i].length() == 0 || checkedStrings[i].trim().equals(""))
					return false;
			}

			isNotEmptyOrNull = true;
		}

		return isNotEmptyOrNull;
	}

	/**
	 * Checks if ANY string passed to it is empty OR null.
	 * Return True - condition is met
	 * 
	 * @param checkedStrings
	 * @return
	 */
	public static boolean isEmptyOrNull(String ... checkedStrings) {
		// A null array gives true.
		return !isNotEmptyOrNull(checkedStrings);
	}

	/**
	 * Checks if ALL strings passed to it are NOT null.
	 * Return True - condition is met
	 * 
	 * @param checkedStrings
	 * @return
	 */
	public static boolean isNotNull(String ... checkedStrings) {

		// A null array gives false, and a call with no arguments gives true.
		boolean isNotNull = false;

		if (checkedStrings != null) {
			for (int i = 0; i < checkedStrings.length; i++) {
				if (checkedStrings[i] == null)
					return false;
			}

			isNotNull = true;
		}

		return isNotNull;
	}
	
	/**
	 * Returns a string representation of an inputStream
	 *
	 * @param is
	 * @return
	 */
	public final static String inputStreamToString (InputStream is) {
	    // Decodes with the platform default charset. Every line, including the last, gets "\n", so
	    // "\r\n" endings come out as "\n".
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));

	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {

	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    
	    }catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}

	/**
	 * String compare, check if given strings are the same.
	 * @param s1
	 * @param s2
	 * @return
	 */
    public final static boolean isEqual(String s1, String s2) {
        // Null, empty or blank strings never compare equal, even to each other. The comparison is
        // case-sensitive.
        return isEmptyOrNull(s1, s2) ? false : s1.compareTo(s2) == 0;
    }
}
