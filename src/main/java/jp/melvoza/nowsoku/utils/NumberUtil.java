/*
 * Parses strings into primitive numbers, returning 0 instead of throwing on invalid text, so a
 * real 0 and a failure look the same.
 */
package jp.melvoza.nowsoku.utils;

public final class NumberUtil {
	
	private NumberUtil() {
		
	}
	
	
	/**
	 * Out-of-range text also yields 0, e.g. "200" for a byte.
	 */
	public static byte parseByte(String str) {
		byte result = 0;
		try {
			result = Byte.parseByte(str);
		} catch (final NumberFormatException e) {
			
		}
		return result;
	}
	
	/**
	 * Double.parseDouble and Float.parseFloat throw NullPointerException on null, so these two
	 * also catch it. The integer parsers already report null as NumberFormatException.
	 */
	public static double parseDouble(String str) {
		double result = 0;
		try {
			result = Double.parseDouble(str);
		} catch (final NumberFormatException e) {
			
		} catch (final NullPointerException e) {
			
		}
		return result;
	}
	
	public static float parseFloat(String str) {
		float result = 0;
		try {
			result = Float.parseFloat(str);
		} catch (final NumberFormatException e) {
			
		} catch (final NullPointerException e) {
			
		}
		return result;
	}

	
	public static int parseInt(String str) {
		int result = 0;
		try {
			result = Integer.parseInt(str);
		} catch (final NumberFormatException e) {
			
		}
		return result;
	}

	
	public static long parseLong(String str) {
		long result = 0;
		try {
			result = Long.parseLong(str);
		} catch (final NumberFormatException e) {
			
		}
		return result;
	}
	
	public static short parseShort(String str) {
		short result = 0;
		try {
			result = Short.parseShort(str);
		} catch (final NumberFormatException e) {
			
		}
		return result;
	}

}
