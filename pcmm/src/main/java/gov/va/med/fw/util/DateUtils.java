package gov.va.med.fw.util;

import java.time.ZonedDateTime;
import java.util.TimeZone;

/**
 * Date helpers of the web layer.
 */
public final class DateUtils
{
	private DateUtils()
	{
	}

	/**
	 * Places a date and time entered by a user in the user's time zone: the same local
	 * date and time (what the user picked), in the zone of the user instead of the zone
	 * it was read in.
	 *
	 * @param dateTime the date read from the request, may be null
	 * @param userTimeZone the user's time zone; null keeps the date as it is
	 * @return the date in the user's time zone
	 */
	public static ZonedDateTime zonedDateTime2UserZone(ZonedDateTime dateTime, TimeZone userTimeZone)
	{
		if (dateTime == null || userTimeZone == null)
		{
			return dateTime;
		}
		// Keeps the wall-clock time, not the instant: 09:00 read as UTC becomes 09:00 in
		// America/New_York, a later instant. A time inside a daylight-saving gap moves forward.
		return dateTime.withZoneSameLocal(userTimeZone.toZoneId());
	}
}
