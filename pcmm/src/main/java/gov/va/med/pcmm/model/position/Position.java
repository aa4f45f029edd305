package gov.va.med.pcmm.model.position;

import gov.va.med.pcmm.model.lookup.TeamRole;
import gov.va.med.pcmm.model.modelTeam.ModelTeam;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.AbstractPCMMPersistentWithVersion;
import gov.va.med.pcmm.util.TimelineUtil;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.hibernate.annotations.SortNatural;
import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A position on a team (a role, e.g. primary care provider, with a description), its status timeline and
 * the staff members assigned to it over time.
 */
@Entity
@Table(name = "TEAM_POSITION", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "TEAM_POSITION_ID"))
public class Position extends AbstractPCMMPersistentWithVersion<Position> implements Comparable<Position>
{
	private static final long serialVersionUID = 8307180463447906125L;

	private Team team;
	private TeamRole teamRole;
	private String description;
	private boolean primaryTeamContact;
	private boolean allowOverride;
	private Long patientAllowedCapacity;
	private ModelTeam modelTeam;
	private SortedSet<PositionStatusTimelineEvent> timeline;
	private SortedSet<StaffAssignment> staffTimeline;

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

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PCM_STD_TEAM_ROLE_ID", nullable = false)
	public TeamRole getTeamRole()
	{
		return teamRole;
	}

	public void setTeamRole(TeamRole teamRole)
	{
		this.teamRole = teamRole;
	}

	@Column(name = "POSITION_DESCRIPTION", length = 200)
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @return the role name and the description, e.g. "Primary Care Provider - Dr. Smith's panel"
	 */
	@Transient
	public String getRoleAndDescription()
	{
		// A missing role gives an empty role part. A null role with description "Panel A" yields "
		// - Panel A", and role "PCP" with a null or empty description yields just "PCP".
		String role = teamRole == null ? "" : teamRole.getName();
		return description == null || description.isEmpty() ? role : role + " - " + description;
	}

	/**
	 * @return whether the position is the team's primary contact
	 */
	@Column(name = "PRIMARY_TEAM_CONTACT_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isPrimaryTeamContact()
	{
		return primaryTeamContact;
	}

	public void setPrimaryTeamContact(boolean primaryTeamContact)
	{
		this.primaryTeamContact = primaryTeamContact;
	}

	/**
	 * Hibernate's yes_no type stores the flag as 'Y' or 'N' in a required one-character column.
	 */
	@Column(name = "ALLOW_OVERRIDE_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isAllowOverride()
	{
		return allowOverride;
	}

	public void setAllowOverride(boolean allowOverride)
	{
		this.allowOverride = allowOverride;
	}

	/**
	 * @return the number of patients that may be assigned to the position
	 */
	@Column(name = "PATIENT_ALLOWED_CAPACITY")
	public Long getPatientAllowedCapacity()
	{
		return patientAllowedCapacity;
	}

	public void setPatientAllowedCapacity(Long patientAllowedCapacity)
	{
		this.patientAllowedCapacity = patientAllowedCapacity;
	}

	/**
	 * @return the model team the position was created from, or null
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "MODEL_TEAM_ID")
	@JsonIgnore
	public ModelTeam getModelTeam()
	{
		return modelTeam;
	}

	public void setModelTeam(ModelTeam modelTeam)
	{
		this.modelTeam = modelTeam;
	}

	/**
	 * @return the status events of the position, by effective date
	 */
	@OneToMany(mappedBy = "position", fetch = FetchType.LAZY)
	@SortNatural
	@JsonIgnore
	public SortedSet<PositionStatusTimelineEvent> getTimeline()
	{
		// Created on first access, so callers never get null. A TreeSet uses the same natural
		// order as the mapped set.
		if (timeline == null) {
			timeline = new TreeSet<>();
		}
		return timeline;
	}

	public void setTimeline(SortedSet<PositionStatusTimelineEvent> timeline)
	{
		this.timeline = timeline;
	}

	/**
	 * @return whether the status of the position in effect at the date is ACTIVE
	 */
	public boolean isActiveAsOfDate(ZonedDateTime date)
	{
		return TimelineUtil.isStatusActiveAsOfDate(getTimeline(), date);
	}

	@Transient
	@JsonIgnore
	public boolean isCurrentlyActive()
	{
		// Reads the clock on every call, so two calls near an effective date can disagree.
		return isActiveAsOfDate(ZonedDateTime.now());
	}

	/**
	 * @return the staff assignments of the position, by start date
	 */
	@OneToMany(mappedBy = "position", fetch = FetchType.LAZY)
	@SortNatural
	@JsonIgnore
	public SortedSet<StaffAssignment> getStaffTimeline()
	{
		// Same empty default as getTimeline.
		if (staffTimeline == null) {
			staffTimeline = new TreeSet<>();
		}
		return staffTimeline;
	}

	public void setStaffTimeline(SortedSet<StaffAssignment> staffTimeline)
	{
		this.staffTimeline = staffTimeline;
	}

	/**
	 * @return the staff assignment that holds now (the latest started if more do), or null
	 */
	@Transient
	@JsonIgnore
	public StaffAssignment getCurrentStaffAssignment()
	{
		// The list comes from the start-date-ordered staff timeline, so its last element is taken
		// as the latest started. An empty list, where no one holds the position now, gives null.
		List<StaffAssignment> active = TimelineUtil.getActiveAssignments(getStaffTimeline(), ZonedDateTime.now());
		return active.isEmpty() ? null : active.get(active.size() - 1);
	}

	/**
	 * Positions sort by the sort order of their role, then description, then id.
	 */
	@Override
	public int compareTo(Position o)
	{
		if (this == o) {
			return 0;
		}
		// CompareToBuilder orders null before non-null. Positions without a role or role sort
		// order come first, and a null id sorts before others with the same role and description.
		int c = new CompareToBuilder()
			.append(teamRole == null ? null : teamRole.getSortOrder(), o.getTeamRole() == null ? null : o.getTeamRole().getSortOrder())
			.append(description, o.getDescription())
			.append(getId(), o.getId())
			.toComparison();
		// Distinct instances equal in every key are ordered by identity hash, so a TreeSet keeps
		// both instead of treating the second as a duplicate. This order can differ between runs.
		return c != 0 ? c : Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}

	@Override
	public String toString()
	{
		return "Position[" + getId() + ", " + getRoleAndDescription() + "]";
	}
}
