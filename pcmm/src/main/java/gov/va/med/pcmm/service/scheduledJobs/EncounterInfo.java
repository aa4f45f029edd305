/*
 * Immutable, serializable value whose ordering and equality both rest on the same three fields,
 * any of which may be null, so instances can sit in sorted or hashed collections; compareTo
 * delegates to one shared comparator, and equals and hashCode use the same fields.
 */
package gov.va.med.pcmm.service.scheduledJobs;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.Objects;

/**
 * One encounter of a patient taken into account for a patient assignment: when it took
 * place, when its check-out was completed, and the IEN of the provider seen. Ordered by
 * encounter date (then completion date, then provider).
 */
public class EncounterInfo implements Comparable<EncounterInfo>, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * nullsFirst makes a missing value sort first instead of throwing, so an encounter with no
	 * date comes before every dated one. Later keys only break ties: at equal dates and
	 * completions, staff IENs compare as strings, so "10" sorts before "9".
	 */
	private static final Comparator<EncounterInfo> ORDER = Comparator
			.comparing(EncounterInfo::getDateTime, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(EncounterInfo::getCompletionDateTime, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(EncounterInfo::getStaffIen, Comparator.nullsFirst(Comparator.naturalOrder()));

	private final ZonedDateTime dateTime;
	private final ZonedDateTime completionDateTime;
	private final String staffIen;

	public EncounterInfo(ZonedDateTime dateTime, ZonedDateTime completionDateTime, String staffIen)
	{
		this.dateTime = dateTime;
		this.completionDateTime = completionDateTime;
		this.staffIen = staffIen;
	}

	public ZonedDateTime getDateTime()
	{
		return dateTime;
	}

	public ZonedDateTime getCompletionDateTime()
	{
		return completionDateTime;
	}

	public String getStaffIen()
	{
		return staffIen;
	}

	@Override
	public int compareTo(EncounterInfo other)
	{
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object o)
	{
		// instanceof is also false for null, so equals(null) returns false.
		if (!(o instanceof EncounterInfo))
		{
			return false;
		}
		EncounterInfo other = (EncounterInfo) o;
		return Objects.equals(dateTime, other.dateTime) && Objects.equals(completionDateTime, other.completionDateTime)
				&& Objects.equals(staffIen, other.staffIen);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(dateTime, completionDateTime, staffIen);
	}

	@Override
	public String toString()
	{
		return "EncounterInfo[" + dateTime + ", completed " + completionDateTime + ", staff IEN " + staffIen + "]";
	}
}
