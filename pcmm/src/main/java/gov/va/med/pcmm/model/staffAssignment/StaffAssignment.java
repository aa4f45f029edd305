/*
 * Maps one team membership row: which staff member holds which position of which team, and over
 * what dates. startDate and endDate fulfil TimelineInterval, whose default
 * isTimelineActiveAsOfDate tests whether the membership holds at a date.
 * Team.getStaffAssignmentsForCriteria filters with that test and collects the results into a
 * TreeSet ordered by compareTo.
 */
package gov.va.med.pcmm.model.staffAssignment;

import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.model.timeline.TimelineInterval;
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
 * A staff member's assignment to a position of a team (team membership) from the start date (inclusive)
 * to the end date (exclusive; null while open).
 */
@Entity
@Table(name = "TEAM_MEMBERSHIP", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "TEAM_MEMBERSHIP_ID"))
public class StaffAssignment extends AbstractPCMMPersistentWithVersion<StaffAssignment>
	implements TimelineInterval, Comparable<StaffAssignment>
{
	private static final long serialVersionUID = -2936264389301306575L;

	private Team team;
	private Position position;
	private Staff staff;
	private ZonedDateTime startDate;
	private ZonedDateTime endDate;

	/**
	 * Team and position are both required foreign keys, loaded lazily and left out of JSON. Both
	 * must be set before the assignment is saved.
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
	 * The staff member is loaded eagerly with the assignment and, unlike team and position, is
	 * part of its JSON.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "STAFF_ID", nullable = false)
	public Staff getStaff()
	{
		return staff;
	}

	public void setStaff(Staff staff)
	{
		this.staff = staff;
	}

	/**
	 * The column allows null, which the interval treats as having no start; compareTo then sorts
	 * such an assignment before any dated one.
	 */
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

	/**
	 * Assignments sort by start date, then by id.
	 */
	@Override
	public int compareTo(StaffAssignment o)
	{
		if (this == o) {
			return 0;
		}
		// Start date first, so for example an assignment starting in March sorts before one
		// starting in May whatever their ids. Ids decide only on an equal start date.
		int c = new CompareToBuilder()
			.append(getStartDate(), o.getStartDate())
			.append(getId(), o.getId())
			.toComparison();
		// Distinct assignments that tie on start date and id, such as two unsaved ones with no id,
		// are ordered by identity hash so a sorted set keeps both.
		return c != 0 ? c : Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}

	@Override
	public String toString()
	{
		// Prints the staff id instead of the staff object and leaves out the lazily loaded team
		// and position.
		return "StaffAssignment[" + getId() + ", staff=" + (staff == null ? null : staff.getId()) + ", " + getStartDate() + " - " + getEndDate() + "]";
	}
}
