package gov.va.med.ciss.model.rpc;

import gov.va.med.ciss.service.vista.ParsingSupport;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A FileMan date/time as VistA keeps it: YYYMMDD.HHMMSS with YYY = year - 1700, the time optional. A month or
 * day of 00 means that part is not known. Two VistaDates are equal when they hold the same FileMan value.
 */
public class VistaDate implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * The pattern needs exactly seven date digits, and the time after the dot takes one to six
	 * digits. It has no sign, so a year before 1700 cannot be written.
	 */
	private static final Pattern FILEMAN = Pattern.compile("(\\d{3})(\\d{2})(\\d{2})(?:\\.(\\d{1,6}))?");

	private final String value;

	/**
	 * @param fileManDateTime a FileMan date or date/time
	 * @throws IllegalArgumentException if the text is not a valid FileMan date/time
	 */
	public VistaDate(String fileManDateTime)
	{
		// Null is matched as the empty string, so it fails with the same IllegalArgumentException
		// as bad text.
		Matcher m = FILEMAN.matcher(fileManDateTime == null ? "" : fileManDateTime);
		if (!m.matches())
		{
			throw new IllegalArgumentException("Not a FileMan date/time: \"" + fileManDateTime + "\"");
		}
		// Trailing zeros of the time are dropped so that one moment has one value. Both
		// 3240115.1430 and 3240115.143 keep 3240115.143, and .000000 leaves the bare date 3240115.
		String time = m.group(4) == null ? "" : m.group(4).replaceAll("0+$", "");
		this.value = m.group(1) + m.group(2) + m.group(3) + (time.isEmpty() ? "" : "." + time);
		try
		{
			// Parsing once here rejects values the pattern lets through, such as month 13,
			// February 30, hour 25 or minute 60.
			toLocalDateTime();
		}
		catch (RuntimeException e)
		{
			throw new IllegalArgumentException("Not a valid FileMan date/time: \"" + fileManDateTime + "\"", e);
		}
	}

	/**
	 * @param dateTime a date/time; its local fields are kept
	 */
	public VistaDate(ZonedDateTime dateTime)
	{
		// This goes through the String constructor, so the text is checked and its time trimmed in
		// the same way.
		this(formatDateTime(dateTime));
	}

	/**
	 * @return the date/time's local fields written as a FileMan date/time
	 */
	public static String formatDateTime(ZonedDateTime dateTime)
	{
		return ParsingSupport.formatDateTime(dateTime);
	}

	private int part(int start, int end)
	{
		return Integer.parseInt(value.substring(start, end));
	}

	private String time()
	{
		// The time is padded on the right, so .1 is 10:00:00 and .143 is 14:30:00.
		return value.length() > 8 ? (value.substring(8) + "000000").substring(0, 6) : "000000";
	}

	/**
	 * Month or day 00 read as the first; hour 24 (FileMan's end of day) as midnight of the next day.
	 */
	private LocalDateTime toLocalDateTime()
	{
		// For example, 324 + 1700 = 2024. A month or day of 00 becomes 1 only here, and the stored
		// value keeps the 00.
		LocalDate date = LocalDate.of(part(0, 3) + 1700, Math.max(1, part(3, 5)), Math.max(1, part(5, 7)));
		String time = time();
		int hour = Integer.parseInt(time.substring(0, 2));
		int minute = Integer.parseInt(time.substring(2, 4));
		int second = Integer.parseInt(time.substring(4, 6));
		// Only exactly 24:00:00 rolls over to the next day. An hour of 24 with any minute or
		// second reaches atTime and throws.
		if (hour == 24 && minute == 0 && second == 0)
		{
			return date.plusDays(1).atStartOfDay();
		}
		return date.atTime(hour, minute, second);
	}

	/**
	 * @return the date/time in the station's time zone, its fields as VistA wrote them (unknown month or day as
	 *         the first)
	 */
	public ZonedDateTime getNormalizedWithZoneRetainFields(ZoneId zone)
	{
		// The local fields are kept and the zone is only attached, not converted to.
		return toLocalDateTime().atZone(zone);
	}

	/**
	 * @return the date/time in this server's time zone, as {@link #getNormalizedWithZoneRetainFields}
	 */
	public ZonedDateTime getNormalized()
	{
		// The result depends on the server's default zone. Use getNormalizedWithZoneRetainFields
		// to get a station's own zone.
		return getNormalizedWithZoneRetainFields(ZoneId.systemDefault());
	}

	/**
	 * @return the date for people to read: M/d/yyyy, with HH:mm when there is a time; M/yyyy or yyyy when the
	 *         day or month is not known
	 */
	public String getDescription()
	{
		LocalDateTime dateTime = toLocalDateTime();
		// The check reads the stored digits, because toLocalDateTime has already turned 00 into
		// the first. An unknown month gives the year alone even when a day is stored.
		if (part(3, 5) == 0)
		{
			return String.valueOf(dateTime.getYear());
		}
		if (part(5, 7) == 0)
		{
			return dateTime.format(DateTimeFormatter.ofPattern("M/yyyy"));
		}
		// A value longer than eight characters has a time, and seconds are not shown. For example,
		// 3240115.143 gives 1/15/2024 14:30.
		return dateTime.format(DateTimeFormatter.ofPattern(value.length() > 8 ? "M/d/yyyy HH:mm" : "M/d/yyyy"));
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality is on the trimmed text, so 3240115.1 equals 3240115.100. However, 3240115.24
		// and 3240116 are not equal, though both give the same LocalDateTime.
		return obj instanceof VistaDate && value.equals(((VistaDate) obj).value);
	}

	@Override
	public int hashCode()
	{
		return value.hashCode();
	}

	/**
	 * @return the FileMan value
	 */
	@Override
	public String toString()
	{
		return value;
	}
}
