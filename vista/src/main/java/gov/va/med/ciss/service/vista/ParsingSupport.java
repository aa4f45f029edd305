package gov.va.med.ciss.service.vista;

import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;

/**
 * Text helpers for VistA replies and parameters.
 */
public final class ParsingSupport
{

	private ParsingSupport()
	{
	}

	/**
	 * Writes a date/time as FileMan does (YYYMMDD.HHMMSS, YYY = year - 1700), from its local fields, without
	 * the trailing zeros of the time and without a time at midnight.
	 */
	public static String formatDateTime(ZonedDateTime dateTime)
	{
		// The year is written as year - 1700 in three digits, so 2000 becomes "300".
		String date = String.format("%03d%02d%02d", dateTime.getYear() - 1700, dateTime.getMonthValue(), 
				dateTime.getDayOfMonth());
		// All six digits lose their trailing zeros: 10:30:00 gives "103", and midnight gives "",
		// so only the date is written.
		String time = StringUtils.stripEnd(String.format("%02d%02d%02d", dateTime.getHour(), dateTime.getMinute(), 
				dateTime.getSecond()), "0");
		return time.isEmpty() ? date : date + "." + time;
	}

	public static String rightPad(String str, int size, char padChar)
	{
		return StringUtils.rightPad(str, size, padChar);
	}
}
