package gov.va.med.pcmm.persistence.criteria;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

/**
 * A condition on the start and end dates of a timeline interval (start inclusive, end exclusive; a null
 * start or end leaves the interval open on that side).
 */
public class DateCriteria implements Serializable
{
	private static final long serialVersionUID = -2158861520743722935L;

	/**
	 * Under COALESCE a null start compares as MIN_DATE and a null end as MAX_DATE. A query date at
	 * or after MAX_DATE therefore finds no open-ended interval active.
	 */
	private static final String MIN_DATE = "'1900-01-01'";
	private static final String MAX_DATE = "'2199-01-01'";

	private enum Kind
	{
		ACTIVE_AS_OF, INACTIVE_AS_OF, ACTIVE_ON_OR_AFTER, ACTIVE_AFTER
	}

	private final Kind kind;
	private final ZonedDateTime date;

	private DateCriteria(Kind kind, ZonedDateTime date)
	{
		this.kind = kind;
		this.date = date;
	}

	/**
	 * Intervals active on the date: started on or before it and not ended by then.
	 */
	public static DateCriteria activeAsOfDate(ZonedDateTime date)
	{
		return new DateCriteria(Kind.ACTIVE_AS_OF, date);
	}

	/**
	 * Intervals not active on the date: starting after it or ended on or before it.
	 */
	public static DateCriteria inactiveAsOfDate(ZonedDateTime date)
	{
		return new DateCriteria(Kind.INACTIVE_AS_OF, date);
	}

	/**
	 * Intervals active at some time on or after the date: not ended by then.
	 */
	public static DateCriteria activeOnOrAfterDate(ZonedDateTime date)
	{
		return new DateCriteria(Kind.ACTIVE_ON_OR_AFTER, date);
	}

	/**
	 * Intervals that start after the date.
	 */
	public static DateCriteria activeAfterDate(ZonedDateTime date)
	{
		return new DateCriteria(Kind.ACTIVE_AFTER, date);
	}

	/**
	 * @return the date on which the intervals must be active, or null if the criteria is of another kind
	 */
	public ZonedDateTime getEnsureActiveAsOfDate()
	{
		return kind == Kind.ACTIVE_AS_OF ? date : null;
	}

	/**
	 * Adds the condition on the given start and end date properties to the where clause items. An
	 * "active as of" condition binds its date as the parameter ensureActiveAsOfDate.
	 *
	 * @param noFunctionCalls true to write the open ends as null tests rather than with COALESCE
	 */
	public void append(List<String> whereClauseItems, Map<String, Object> params, String startDateField, String endDateField,
		boolean noFunctionCalls)
	{
		// With noFunctionCalls the raw fields are used, and each test below adds its own null
		// check instead.
		String start = noFunctionCalls ? startDateField : "COALESCE(" + startDateField + ", " + MIN_DATE + ")";
		String end = noFunctionCalls ? endDateField : "COALESCE(" + endDateField + ", " + MAX_DATE + ")";
		switch (kind) {
			case ACTIVE_AS_OF:
				// Each kind binds a fixed parameter name, so one query can hold only one date per
				// kind.
				params.put("ensureActiveAsOfDate", date);
				if (noFunctionCalls) {
					whereClauseItems.add("(" + start + " is null or " + start + " <= :ensureActiveAsOfDate)");
					whereClauseItems.add("(" + end + " is null or " + end + " > :ensureActiveAsOfDate)");
				} else {
					whereClauseItems.add(start + " <= :ensureActiveAsOfDate");
					whereClauseItems.add(end + " > :ensureActiveAsOfDate");
				}
				break;
			case INACTIVE_AS_OF:
				params.put("inactiveAsOfDate", date);
				if (noFunctionCalls) {
					whereClauseItems.add("((" + start + " is not null and " + start + " > :inactiveAsOfDate) or (" + end + " is not null and "
						+ end + " <= :inactiveAsOfDate))");
				} else {
					// Needs the COALESCE values: a null end becomes MAX_DATE, so an open interval
					// that started before the date is not taken as ended.
					whereClauseItems.add("(" + start + " > :inactiveAsOfDate or " + end + " <= :inactiveAsOfDate)");
				}
				break;
			case ACTIVE_ON_OR_AFTER:
				params.put("activeOnOrAfterDate", date);
				if (noFunctionCalls) {
					whereClauseItems.add("(" + end + " is null or " + end + " > :activeOnOrAfterDate)");
				} else {
					whereClauseItems.add(end + " > :activeOnOrAfterDate");
				}
				break;
			default:
				params.put("activeAfterDate", date);
				// Uses the raw start field, so an interval with a null start never matches.
				whereClauseItems.add(startDateField + " > :activeAfterDate");
				break;
		}
	}
}
