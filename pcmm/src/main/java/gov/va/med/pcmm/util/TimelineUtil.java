package gov.va.med.pcmm.util;

import gov.va.med.pcmm.model.lookup.PCMMStatus.PCMMStatusType;
import gov.va.med.pcmm.model.timeline.TimelineEvent;
import gov.va.med.pcmm.model.timeline.TimelineInterval;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers for timelines: intervals (start inclusive, end exclusive, null for open) and status events.
 */
public final class TimelineUtil
{
	private TimelineUtil()
	{
	}

	/**
	 * An interval given by its two dates.
	 */
	public static class SimpleTimelineInterval implements TimelineInterval, Serializable
	{
		private static final long serialVersionUID = -1183416209958224913L;

		private final ZonedDateTime startDate;
		private final ZonedDateTime endDate;

		public SimpleTimelineInterval(ZonedDateTime startDate, ZonedDateTime endDate)
		{
			this.startDate = startDate;
			this.endDate = endDate;
		}

		@Override
		public ZonedDateTime getStartDate()
		{
			return startDate;
		}

		@Override
		public ZonedDateTime getEndDate()
		{
			return endDate;
		}

		@Override
		public String toString()
		{
			// The text uses the half-open form, matching the rule of isActiveAsOfDate.
			return "[" + startDate + ", " + endDate + ")";
		}
	}

	/**
	 * @return whether the interval holds at the date: started on or before it and not ended on or before it
	 */
	public static boolean isActiveAsOfDate(TimelineInterval interval, ZonedDateTime date)
	{
		// The start is inclusive and the end exclusive, so an interval ending exactly at the date
		// is already inactive. A null start or end counts as unbounded.
		return (interval.getStartDate() == null || !interval.getStartDate().isAfter(date))
			&& (interval.getEndDate() == null || interval.getEndDate().isAfter(date));
	}

	/**
	 * @return the intervals that hold at the date, in the order given
	 */
	public static <T extends TimelineInterval> List<T> getActiveAssignments(Collection<T> intervals, ZonedDateTime date)
	{
		List<T> result = new ArrayList<>();
		for (T t : intervals) {
			if (isActiveAsOfDate(t, date)) {
				result.add(t);
			}
		}
		return result;
	}

	/**
	 * @return the event in effect at the date (the latest one effective on or before it), or null if none is yet
	 */
	public static <E extends TimelineEvent> E getTimelineEventEffectiveAsOfDate(Collection<E> events, ZonedDateTime date)
	{
		E result = null;
		for (E e : events) {
			// Events without an effective date never count.
			if (e.getEffectiveDate() != null && !e.getEffectiveDate().isAfter(date)
				&& (result == null || !e.getEffectiveDate().isBefore(result.getEffectiveDate()))) {
				result = e;
			}
		}
		return result;
	}

	/**
	 * @return whether the status in effect at the date is ACTIVE
	 */
	public static boolean isStatusActiveAsOfDate(Collection<? extends TimelineEvent> events, ZonedDateTime date)
	{
		TimelineEvent e = getTimelineEventEffectiveAsOfDate(events, date);
		// A null status counts as not active.
		return e != null && e.getStatus() != null && e.getStatus().getLookupType() == PCMMStatusType.ACTIVE;
	}

	/**
	 * @return whether an event after the date makes the timeline ACTIVE (a planned activation)
	 */
	public static boolean isReactivationDueInFuture(Collection<? extends TimelineEvent> events, ZonedDateTime date)
	{
		for (TimelineEvent e : events) {
			// Only events strictly after the date count. An event effective at the date itself is
			// not a future one.
			if (e.getEffectiveDate() != null && e.getEffectiveDate().isAfter(date)
				&& e.getStatus() != null && e.getStatus().getLookupType() == PCMMStatusType.ACTIVE) {
				return true;
			}
		}
		return false;
	}
}
