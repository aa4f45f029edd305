/*
 * Composite key of a position's change history entry, the position id plus the change time,
 * embedded through its getters, which carry the column mappings. Equality and hashing use the
 * change time as an instant, ignoring its zone.
 */
package gov.va.med.pcmm.model.views;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;

/**
 * Key of a position change history entry: the position and the time of the change.
 */
@Embeddable
public class PositionAttributeChangeHistoryPK implements Serializable
{
	private static final long serialVersionUID = -3045580214466731226L;

	private Long positionId;
	private ZonedDateTime dateChanged;

	@Column(name = "TEAM_POSITION_ID")
	public Long getPositionId()
	{
		return positionId;
	}

	public void setPositionId(Long positionId)
	{
		this.positionId = positionId;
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
		if (!(o instanceof PositionAttributeChangeHistoryPK)) {
			return false;
		}
		PositionAttributeChangeHistoryPK other = (PositionAttributeChangeHistoryPK) o;
		// Change times compare as instants, so the same moment read with different offsets, such
		// as 10:00-05:00 and 15:00Z, gives equal keys; a null time matches only a null time.
		return Objects.equals(positionId, other.positionId) && Objects.equals(dateChanged == null ? null : dateChanged.toInstant(),
			other.dateChanged == null ? null : other.dateChanged.toInstant());
	}

	@Override
	public int hashCode()
	{
		// Hashes the instant rather than the ZonedDateTime, so keys that are equal by equals also
		// hash alike.
		return Objects.hash(positionId, dateChanged == null ? null : dateChanged.toInstant());
	}
}
