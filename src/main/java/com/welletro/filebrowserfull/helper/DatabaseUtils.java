/*
 * Parses optional numeric strings and falls back to the caller's default when the text is null or
 * can't be parsed.
 */
package com.welletro.filebrowserfull.helper;

public class DatabaseUtils
{
	/**
	 * For example, getInt("42", 7) gives 42, while null, "4x" or "3000000000" (beyond int range)
	 * each give 7.
	 */
	public static int getInt(String value, int defaultValue)
	{
		if (value != null)
		{
			try
			{
				defaultValue = Integer.valueOf(value);
			}
			catch (NumberFormatException e)
			{
				LogWrapper.w("Invalid number format, using default value of " + defaultValue);
			}
			catch (Exception e)
			{
				LogWrapper.e("Unknown exception, returning default value of " + defaultValue);
			}
		}
		return defaultValue;
	}
	
	public static long getLong(String value, long defaultValue)
	{
		if (value != null)
		{
			try
			{
				defaultValue = Long.valueOf(value);
			}
			catch (NumberFormatException e)
			{
				LogWrapper.w("Invalid number format, using default value of " + defaultValue);
			}
			catch (Exception e)
			{
				LogWrapper.e("Unknown exception, returning default value of " + defaultValue);
			}
		}
		return defaultValue;
	}
}
