/*
 * Composite key of a team's change history entry, the team id plus the change time, embedded by
 * TeamAttributeChangeHistory as its id. Equality and hashing use the change time's instant rather
 * than its zone.
 */
package gov.va.med.pcmm.model.views;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;

/**
 * Key of a team change history entry: the team and the time of the change.
 */
@Embeddable
public class TeamAttributeChangeHistoryPK implements Serializable
{
	private static final long serialVersionUID = 6130392006409300791L;

	private Long teamId;
	private ZonedDateTime dateChanged;

	@Column(name = "TEAM_ID")
	public Long getTeamId()
	{
		return teamId;
	}

	public void setTeamId(Long teamId)
	{
		this.teamId = teamId;
	}

	@Column(name = "DATE_CHANGED")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getDateChanged()
	{
		return dateChanged;
	}

	public void setDateChanged(ZonedDateTime dateChanged)
	{
		this.dateChanged = dateChanged;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof TeamAttributeChangeHistoryPK)) {
			return false;
		}
		TeamAttributeChangeHistoryPK other = (TeamAttributeChangeHistoryPK) o;
		// Times compare as instants, so 09:00+01:00 and 08:00Z give the same key; a null time
		// equals only another null time.
		return Objects.equals(teamId, other.teamId) && Objects.equals(dateChanged == null ? null : dateChanged.toInstant(),
			other.dateChanged == null ? null : other.dateChanged.toInstant());
	}

	@Override
	public int hashCode()
	{
		// Hashes the instant, not the ZonedDateTime, so keys that are equal by equals also hash
		// alike.
		return Objects.hash(teamId, dateChanged == null ? null : dateChanged.toInstant());
	}
}
