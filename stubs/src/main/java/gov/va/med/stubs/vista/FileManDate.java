// Part of the in-process VistA stand-in: reads and writes FileMan date/times (YYYMMDD.HHMMSS, YYY = year - 1700),
// as VistA keeps them, and resolves the data file's dates relative to the day it is loaded.
package gov.va.med.stubs.vista;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FileMan date/time conversions for the VistA stand-in.
 */
final class FileManDate
{

	private static final Pattern FILEMAN = Pattern.compile("(\\d{3})(\\d{2})(\\d{2})(?:\\.(\\d{1,6}))?");

	private static final Pattern RELATIVE = Pattern.compile("T(?:([+-])(\\d+))?(?:\\.(\\d{1,6}))?");

	private FileManDate()
	{
	}

	/**
	 * Reads a FileMan date/time; a month or day of 00 (date not known exactly) reads as the first, hour 24 as
	 * midnight at the end of the day.
	 */
	static LocalDateTime parse(String value)
	{
		Matcher m = FILEMAN.matcher(value == null ? "" : value.trim());
		if (!m.matches())
		{
			throw new IllegalArgumentException("Not a FileMan date: \"" + value + "\"");
		}
		int year = Integer.parseInt(m.group(1)) + 1700;
		int month = Math.max(1, Integer.parseInt(m.group(2)));
		int day = Math.max(1, Integer.parseInt(m.group(3)));
		String time = m.group(4) == null ? "000000" : (m.group(4) + "000000").substring(0, 6);
		int hour = Integer.parseInt(time.substring(0, 2));
		LocalDateTime dateTime = LocalDate.of(year, month, day).atTime(hour % 24, 
				Integer.parseInt(time.substring(2, 4)), Integer.parseInt(time.substring(4, 6)));
		return hour == 24 ? dateTime.plusDays(1) : dateTime;
	}

	/**
	 * Writes a FileMan date/time, without the trailing zeros of the time and without a time at midnight.
	 */
	static String format(LocalDateTime dateTime)
	{
		String date = String.format("%03d%02d%02d", dateTime.getYear() - 1700, dateTime.getMonthValue(), 
				dateTime.getDayOfMonth());
		String time = String.format("%02d%02d%02d", dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond())
				.replaceAll("0+$", "");
		return time.isEmpty() ? date : date + "." + time;
	}

	/**
	 * Resolves a date of the data file: T (today), T-n or T+n (n days before or after today), each with an
	 * optional .HHMMSS time, becomes the FileMan date/time; any other value is kept as it is.
	 */
	static String resolve(String value, LocalDate today)
	{
		Matcher m = RELATIVE.matcher(value);
		if (!m.matches())
		{
			return value;
		}
		long days = m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * ("-".equals(m.group(1)) ? -1 : 1);
		String date = format(today.plusDays(days).atStartOfDay());
		return m.group(3) == null ? date : date + "." + m.group(3);
	}
}
