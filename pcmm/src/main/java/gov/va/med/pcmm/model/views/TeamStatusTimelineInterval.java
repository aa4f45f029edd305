/*
 * Maps the result of a subselect over the team status events as a read-only entity, with one row
 * for each run of equal statuses. An event starts a run when no event at the team's closest
 * earlier date has the same status, and the run ends at the earliest later event whose status
 * differs. The Synchronize annotation makes Hibernate flush pending changes to the events table
 * before querying these rows.
 */
package gov.va.med.pcmm.model.views;

import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.model.timeline.TimelineInterval;

import java.io.Serializable;
import java.time.ZonedDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;
import org.hibernate.annotations.Type;

/**
 * The intervals of a team's status timeline, derived from its events (PCMM.TEAM_STATUS_HISTORY): an
 * interval starts at an event whose status differs from the event before it and ends at the next event
 * with another status (null while the status lasts). Read only.
 */
@Entity
@Immutable
@Subselect(
	"select h.TEAM_STATUS_HISTORY_ID as TEAM_STATUS_TIMELINE_INTERVAL_ID, h.TEAM_ID as TEAM_ID,"
	+ " h.PCM_STD_STATUS_ID as PCM_STD_STATUS_ID, h.EFFECTIVE_DATE as START_DATE,"
	+ " (select min(n.EFFECTIVE_DATE) from PCMM.TEAM_STATUS_HISTORY n"
	+ "   where n.TEAM_ID = h.TEAM_ID and n.EFFECTIVE_DATE > h.EFFECTIVE_DATE and n.PCM_STD_STATUS_ID <> h.PCM_STD_STATUS_ID) as END_DATE"
	+ " from PCMM.TEAM_STATUS_HISTORY h"
	+ " where not exists (select p.TEAM_STATUS_HISTORY_ID from PCMM.TEAM_STATUS_HISTORY p"
	+ "   where p.TEAM_ID = h.TEAM_ID and p.PCM_STD_STATUS_ID = h.PCM_STD_STATUS_ID"
	+ "   and p.EFFECTIVE_DATE = (select max(q.EFFECTIVE_DATE) from PCMM.TEAM_STATUS_HISTORY q"
	+ "     where q.TEAM_ID = h.TEAM_ID and q.EFFECTIVE_DATE < h.EFFECTIVE_DATE))")
@Synchronize("PCMM.TEAM_STATUS_HISTORY")
public class TeamStatusTimelineInterval implements TimelineInterval, Serializable
{
	private static final long serialVersionUID = -2417051930815926573L;

	/**
	 * The id of the event that opened the run, reused as the interval id.
	 */
	private Long id;
	private Team team;
	private PCMMStatus status;
	private ZonedDateTime startDate;
	/**
	 * The events ACTIVE Jan 1, ACTIVE Feb 1, INACTIVE Mar 1 and ACTIVE Apr 1 give three intervals:
	 * ACTIVE from Jan 1 to Mar 1 (Feb 1 is dropped as a repeat), INACTIVE from Mar 1 to Apr 1, and
	 * ACTIVE from Apr 1 with a null end.
	 */
	private ZonedDateTime endDate;

	@Id
	@Column(name = "TEAM_STATUS_TIMELINE_INTERVAL_ID")
	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	/**
	 * Loaded lazily, unlike status, so reading the team outside an open session may fail.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TEAM_ID")
	public Team getTeam()
	{
		return team;
	}

	public void setTeam(Team team)
	{
		this.team = team;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_STATUS_ID")
	public PCMMStatus getStatus()
	{
		return status;
	}

	public void setStatus(PCMMStatus status)
	{
		this.status = status;
	}

	@Override
	@Column(name = "START_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getStartDate()
	{
		return startDate;
	}

	public void setStartDate(ZonedDateTime startDate)
	{
		this.startDate = startDate;
	}

	@Override
	@Column(name = "END_DATE")
	@Type(type = "persistentDateTime")
	public ZonedDateTime getEndDate()
	{
		return endDate;
	}

	public void setEndDate(ZonedDateTime endDate)
	{
		this.endDate = endDate;
	}
}
