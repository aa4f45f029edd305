package gov.va.med.pcmm.util;

import gov.va.med.fw.security.UserPrincipal;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Dates as a user sees them: in the user's time zone.
 */
public final class DateUtil
{
	private static final DateTimeFormatter LOCAL_DATE_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy");

	private DateUtil()
	{
	}

	/**
	 * @return the user's time zone; the server's when there is no user or the user has none
	 */
	public static ZoneId getUserTimeZone(UserPrincipal<?> user)
	{
		// A null user or a user without a zone falls back to the server's zone, so the result is
		// never null.
		if (user == null || user.getTimeZone() == null)
		{
			return ZoneId.systemDefault();
		}
		return user.getTimeZone().toZoneId();
	}

	/**
	 * @return the date (MM/dd/yyyy) of the moment in the user's time zone; "" for null
	 */
	public static String localFormat(UserPrincipal<?> user, ZonedDateTime dateTime)
	{
		if (dateTime == null)
		{
			return "";
		}
		// withZoneSameInstant keeps the moment and changes only the zone, so the day shown can
		// differ from the stored one. For example, 02:00 UTC is still the previous day in a zone
		// five hours behind.
		return dateTime.withZoneSameInstant(getUserTimeZone(user)).format(LOCAL_DATE_FORMAT);
	}
}
