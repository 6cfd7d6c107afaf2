package com.welletro.filebrowserfull.helper;

/**
 * Logging wrapper; all output is disabled.
 */
public class LogWrapper {

	/**
	 * Every method below has an empty body, so nothing is written, but callers still build any
	 * message strings they pass in.
	 */
	final static String app_name = "PocketCloud";
	
	// verbose log wrapper
	public static void v(String msg) {
	}
	
	// verbose log wrapper
	public static void v(String msg, Throwable e) {
	}

	// info log wrapper
	public static void i(String msg) {
	}
	
	// info log wrapper
	public static void i(String msg, Throwable e) {
	}

	// error log wrapper
	public static void e(String msg) {
	}

	// error log wrapper
	public static void e(String msg, Throwable e) {
	}

	// warning log wrapper
	public static void w(String msg) {
	}

	// warning log wrapper
	public static void w(String msg, Throwable e) {
	}

	// debug log wrapper
	public static void d(String msg) {
	}

	// debug log wrapper
	public static void d(String msg, Throwable e) {
	}

	// exception log wrapper
	public static void exception(Exception e) {
	}

}
