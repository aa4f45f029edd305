/*
 * Maps one row of the team status history to a dated status change of a team, with an optional
 * reason for the change. Team.getTimeline holds these events in a TreeSet sorted by compareTo.
 * Team.isActiveAsOfDate passes that set to TimelineUtil to find the status in effect at a date.
 */
package gov.va.med.pcmm.model.team;

import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.model.lookup.TeamStatusChangeReason;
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
 * An event of a team's status timeline: from the effective date on, the team has the status (ACTIVE or
 * INACTIVE), until its next event.
 */
@Entity
@Table(name = "TEAM_STATUS_HISTORY", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "TEAM_STATUS_HISTORY_ID"))
public class TeamStatusTimelineEvent extends AbstractPCMMPersistentWithVersion<TeamStatusTimelineEvent>
	implements TimelineEvent, Comparable<TeamStatusTimelineEvent>
{
	private static final long serialVersionUID = -6386946386335563711L;

	private Team team;
	private PCMMStatus status;
	private ZonedDateTime effectiveDate;
	private TeamStatusChangeReason statusChangeReason;

	/**
	 * This side owns the link that Team.getTimeline maps by "team". Adding an event to that set
	 * alone does not fill TEAM_ID, so setTeam must be called before saving. It is lazy and kept
	 * out of JSON.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TEAM_ID", nullable = false)
	@JsonIgnore
	public Team getTeam()
	{
		return team;
	}

	public void setTeam(Team team)
	{
		this.team = team;
	}

	/**
	 * Eager, so the status is loaded with the event and is at hand for timeline checks and for
	 * toString.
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
	 * Optional: the join column allows null, so an event may carry no reason.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_TEAM_STATUS_CHANGE_REASON_ID")
	public TeamStatusChangeReason getStatusChangeReason()
	{
		return statusChangeReason;
	}

	public void setStatusChangeReason(TeamStatusChangeReason statusChangeReason)
	{
		this.statusChangeReason = statusChangeReason;
	}

	/**
	 * Events sort by effective date, then by id.
	 */
	@Override
	public int compareTo(TeamStatusTimelineEvent o)
	{
		if (this == o) {
			return 0;
		}
		// A null effective date or id sorts before any non-null one. Two events on the same date
		// fall back to id order.
		int c = new CompareToBuilder()
			.append(getEffectiveDate(), o.getEffectiveDate())
			.append(getId(), o.getId())
			.toComparison();
		// Distinct events that tie on date and id, such as two unsaved events on one date, get an
		// order from their identity hashes so the team's TreeSet keeps both.
		return c != 0 ? c : Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}

	@Override
	public String toString()
	{
		// Shows the status by its code; a missing status prints as null rather than failing.
		return "TeamStatusTimelineEvent[" + getEffectiveDate() + ", " + (getStatus() == null ? null : getStatus().getCode()) + "]";
	}
}
