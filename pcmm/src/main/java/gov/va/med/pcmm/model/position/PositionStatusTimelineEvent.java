/*
 * Maps one row of the position status history table to a dated status change of a position.
 * Hibernate reads and writes through the annotated getters. getStatus and getEffectiveDate fulfil
 * TimelineEvent for the shared timeline code, and compareTo keeps events in date order in a sorted
 * set.
 */
package gov.va.med.pcmm.model.position;

import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.model.timeline.TimelineEvent;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;

import java.time.ZonedDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An event of a position's status timeline: from the effective date on, the position has the status
 * (ACTIVE or INACTIVE), until its next event.
 */
@Entity
@Table(name = "TEAM_POSITION_HISTORY", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "TEAM_POSITION_HISTORY_ID"))
public class PositionStatusTimelineEvent extends AbstractPCMMPersistentWithVersion<PositionStatusTimelineEvent>
	implements TimelineEvent, Comparable<PositionStatusTimelineEvent>
{
	private static final long serialVersionUID = 1769403913725129101L;

	private Position position;
	private PCMMStatus status;
	private ZonedDateTime effectiveDate;

	/**
	 * The position is a required foreign key, so an event needs one before it is saved. It is
	 * loaded lazily and left out of JSON, so serializing an event does not reach the position.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TEAM_POSITION_ID", nullable = false)
	@JsonIgnore
	public Position getPosition()
	{
		return position;
	}

	public void setPosition(Position position)
	{
		this.position = position;
	}

	/**
	 * The status is fetched eagerly with the event, so it can be read while the timeline is
	 * evaluated without a further load.
	 */
	@Override
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_STATUS_ID", nullable = false)
	public PCMMStatus getStatus()
	{
		return status;
	}

	public void setStatus(PCMMStatus status)
	{
		this.status = status;
	}

	@Override
	@Column(name = "EFFECTIVE_DATE", nullable = false)
	@Type(type = "persistentDateTime")
	public ZonedDateTime getEffectiveDate()
	{
		return effectiveDate;
	}

	public void setEffectiveDate(ZonedDateTime effectiveDate)
	{
		this.effectiveDate = effectiveDate;
	}

	/**
	 * Events sort by effective date, then by id.
	 */
	@Override
	public int compareTo(PositionStatusTimelineEvent o)
	{
		if (this == o) {
			return 0;
		}
		// CompareToBuilder puts a null date or id before any non-null one, so an event with no
		// date yet sorts first.
		int c = new CompareToBuilder()
			.append(getEffectiveDate(), o.getEffectiveDate())
			.append(getId(), o.getId())
			.toComparison();
		// When date and id both tie, as for two unsaved events with no id on the same date, the
		// identity hash codes order the distinct objects. This stops a sorted set from treating
		// them as one.
		return c != 0 ? c : Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}
}
