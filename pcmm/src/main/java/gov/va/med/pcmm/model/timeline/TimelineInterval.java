package gov.va.med.pcmm.model.timeline;

import gov.va.med.pcmm.util.TimelineUtil;

import java.time.ZonedDateTime;

/**
 * Something that holds over an interval of time: from the start date (inclusive; null for no start)
 * to the end date (exclusive; null while open-ended).
 */
public interface TimelineInterval
{
	ZonedDateTime getStartDate();

	ZonedDateTime getEndDate();

	/**
	 * @return whether the interval holds at the given date
	 */
	default boolean isTimelineActiveAsOfDate(ZonedDateTime date)
	{
		// Every implementation shares the one activity test in TimelineUtil, so the inclusive
		// start and exclusive end are applied the same way everywhere.
		return TimelineUtil.isActiveAsOfDate(this, date);
	}
}
