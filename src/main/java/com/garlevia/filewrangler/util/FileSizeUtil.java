package com.garlevia.filewrangler.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Responsible for formatting the size of a file using binary (1024 based)
 * units.
 * 
 */
public class FileSizeUtil {

	/**
	 * The actual base of to convert a given size from bytes to kilobytes.
	 */
	private static final long KILOBYTE = 1024;

	/**
	 * The actual base of to convert a given size from kilobytes to megabytes.
	 */
	private static final long MEGABYTE = KILOBYTE * KILOBYTE;

	/**
	 * The actual base of to convert a given size from megabytes to gigabytes.
	 */
	private static final long GIGABYTE = MEGABYTE * KILOBYTE;

	private static final String KILOBYTE_STRING = "KB";
	private static final String GIGABYTE_STRING = "GB";
	private static final String MEGABYTE_STRING = "MB";
	private static final String BYTE_STRING = "B";

	// Formatter use to format the string correctly.
	private static NumberFormat df = DecimalFormat.getInstance();

	/**
	 * The type of unit this file size should be in.
	 * 
	 */
	public enum UNIT_TYPE {
		BYTE, KILOBYTE, MEGABYTE, GIGABYTE
	}

	public static String getFileSizeString(long sizeInBytes) {

		// Determine the optimum unit to be displayed
		// as a string.
		UNIT_TYPE unit = getOptimalUnit(sizeInBytes);

		// Gets the size in the corresponding unit type.
		Float byteInUnit = getFileSizeInUnitType(sizeInBytes, unit);

		// Gets the value as a string.
		String unitString = getUnitString(unit);

		// Sets the correct fraction digits.
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(2);

		// Concatenate the string.
		return df.format(byteInUnit) + unitString;
	}

	/**
	 * Gets the number of bytes in the given unit type.
	 * 
	 * @param sizeInBytes
	 *            The total number of bytes.
	 * @param type
	 *            The UNIT_TYPE to be returned. Must correspond with the UNIT_TYPE enum.
	 * @return The number of units that the totalBytes would equal.
	 */
	public static float getFileSizeInUnitType(long sizeInBytes, UNIT_TYPE type) {

		// A value in a larger unit is shown with at most two fraction digits. Example: 1536 bytes
		// in KILOBYTE give 1.5.
		float value = (float) sizeInBytes;

		switch (type) {

		case KILOBYTE:
			value /= (float) KILOBYTE;
			break;

		case MEGABYTE:
			value /= (float) MEGABYTE;
			break;

		case GIGABYTE:
			value /= (float) GIGABYTE;
			break;

		default:
			break;
		}

		return value;
	}

	/**
	 * The Unit type that the totalBytes number will fall into. Therefore the type that the totalBytes will be optimally
	 * grouped. Example: In kilobytes
	 * 
	 * @param totalBytes
	 *            bytes to be categorized.
	 * @return The optimum UNIT_TYPE to place totalBytes number of bytes
	 */
	public static UNIT_TYPE getOptimalUnit(long totalBytes) {

		UNIT_TYPE optimalType = null;

		// The comparisons are strict. Exactly 1024 bytes stays "1024B", while 1025 bytes becomes
		// "1KB" after rounding to two digits. Negative sizes fall through to BYTE.
		if (totalBytes > GIGABYTE) {
			optimalType = UNIT_TYPE.GIGABYTE;

		} else if (totalBytes > MEGABYTE) {
			optimalType = UNIT_TYPE.MEGABYTE;

		} else if (totalBytes > KILOBYTE) {
			optimalType = UNIT_TYPE.KILOBYTE;
		} else {
			optimalType = UNIT_TYPE.BYTE;
		}

		return optimalType;
	}

	/**
	 * Gets the string corresponding to the given unit type.
	 * 
	 * @param type
	 *            The UNIT_TYPE to be transformed to a string.
	 * @return The corresponding string.
	 */
	public static String getUnitString(UNIT_TYPE type) {

		String unitString = null;
		switch (type) {

		case KILOBYTE:
			unitString = KILOBYTE_STRING;
			break;

		case GIGABYTE:
			unitString = GIGABYTE_STRING;
			break;

		case MEGABYTE:
			unitString = MEGABYTE_STRING;
			break;

		case BYTE:
			unitString = BYTE_STRING;
			break;

		default:
			break;
		}

		// Null only for a constant that has no case above.
		return unitString;
	}
}
