/*
 * Maps one read-only row of a team's change history as an entity keyed by team and change time,
 * holding each tracked attribute as a before and after pair. The care type and focus pairs are
 * loaded eagerly as lookup entities along with the row. The transient methods ending in Changed
 * compare each pair to tell which attributes a given row altered, and compareTo orders the rows in
 * time so they can be kept in sorted collections.
 */
package gov.va.med.pcmm.model.views;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.Focus;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;

/**
 * The change history of a team: one entry for each change of the name, care type, focus, closed flag,
 * override capacity or modeled capacity, with the values before and after. The entries are written by the
 * database when a PCMM.TEAM row changes (see the trigger in data.sql); read only here.
 */
@Entity
@Immutable
@Table(name = "TEAM_ATTRIBUTE_CHANGE_HISTORY", schema = "PCMM")
public class TeamAttributeChangeHistory implements Serializable, Comparable<TeamAttributeChangeHistory>
{
	private static final long serialVersionUID = 19343037516164404L;

	/**
	 * Embedded id of team id and change time; compareTo reads it without a null check, so it must
	 * be set on any instance that is sorted.
	 */
	private TeamAttributeChangeHistoryPK attributeChangeHistoryPK;
	private String changeBy;
	private String previousTeamName;
	private String nextTeamName;
	private CareType previousCareType;
	private CareType nextCareType;
	private Focus previousFocus;
	private Focus nextFocus;
	/**
	 * Primitive flags, stored through Hibernate's yes_no type as 'Y' or 'N' in a one-character
	 * column.
	 */
	private boolean previousTeamClosed;
	private boolean nextTeamClosed;
	/**
	 * Capacities are Long, so a row can hold null for a capacity that had no value; the Changed
	 * methods treat null as a value of its own.
	 */
	private Long previousAdjustedOverrideCapacity;
	private Long nextAdjustedOverrideCapacity;
	private Long previousModeledCapacity;
	private Long nextModeledCapacity;

	@EmbeddedId
	public TeamAttributeChangeHistoryPK getAttributeChangeHistoryPK()
	{
		return attributeChangeHistoryPK;
	}

	public void setAttributeChangeHistoryPK(TeamAttributeChangeHistoryPK attributeChangeHistoryPK)
	{
		this.attributeChangeHistoryPK = attributeChangeHistoryPK;
	}

	/**
	 * @return the name of the user who made the change
	 */
	@Column(name = "CHANGE_BY", length = 100)
	public String getChangeBy()
	{
		return changeBy;
	}

	public void setChangeBy(String changeBy)
	{
		this.changeBy = changeBy;
	}

	@Column(name = "PREVIOUS_TEAM_NAME", length = 200)
	public String getPreviousTeamName()
	{
		return previousTeamName;
	}

	public void setPreviousTeamName(String previousTeamName)
	{
		this.previousTeamName = previousTeamName;
	}

	@Column(name = "NEXT_TEAM_NAME", length = 200)
	public String getNextTeamName()
	{
		return nextTeamName;
	}

	public void setNextTeamName(String nextTeamName)
	{
		this.nextTeamName = nextTeamName;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PREVIOUS_PCM_STD_TEAM_CARE_TYPE_ID")
	public CareType getPreviousCareType()
	{
		return previousCareType;
	}

	public void setPreviousCareType(CareType previousCareType)
	{
		this.previousCareType = previousCareType;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "NEXT_PCM_STD_TEAM_CARE_TYPE_ID")
	public CareType getNextCareType()
	{
		return nextCareType;
	}

	public void setNextCareType(CareType nextCareType)
	{
		this.nextCareType = nextCareType;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PREVIOUS_PCM_STD_TEAM_FOCUS_ID")
	public Focus getPreviousFocus()
	{
		return previousFocus;
	}

	public void setPreviousFocus(Focus previousFocus)
	{
		this.previousFocus = previousFocus;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "NEXT_PCM_STD_TEAM_FOCUS_ID")
	public Focus getNextFocus()
	{
		return nextFocus;
	}

	public void setNextFocus(Focus nextFocus)
	{
		this.nextFocus = nextFocus;
	}

	@Column(name = "PREVIOUS_TEAM_CLOSED_IND", length = 1)
	@Type(type = "yes_no")
	public boolean isPreviousTeamClosed()
	{
		return previousTeamClosed;
	}

	public void setPreviousTeamClosed(boolean previousTeamClosed)
	{
		this.previousTeamClosed = previousTeamClosed;
	}

	@Column(name = "NEXT_TEAM_CLOSED_IND", length = 1)
	@Type(type = "yes_no")
	public boolean isNextTeamClosed()
	{
		return nextTeamClosed;
	}

	public void setNextTeamClosed(boolean nextTeamClosed)
	{
		this.nextTeamClosed = nextTeamClosed;
	}

	@Column(name = "PREVIOUS_ADJUSTED_OVERRIDE_CAPACITY")
	public Long getPreviousAdjustedOverrideCapacity()
	{
		return previousAdjustedOverrideCapacity;
	}

	public void setPreviousAdjustedOverrideCapacity(Long previousAdjustedOverrideCapacity)
	{
		this.previousAdjustedOverrideCapacity = previousAdjustedOverrideCapacity;
	}

	@Column(name = "NEXT_ADJUSTED_OVERRIDE_CAPACITY")
	public Long getNextAdjustedOverrideCapacity()
	{
		return nextAdjustedOverrideCapacity;
	}

	public void setNextAdjustedOverrideCapacity(Long nextAdjustedOverrideCapacity)
	{
		this.nextAdjustedOverrideCapacity = nextAdjustedOverrideCapacity;
	}

	@Column(name = "PREVIOUS_MODELED_CAPACITY")
	public Long getPreviousModeledCapacity()
	{
		return previousModeledCapacity;
	}

	public void setPreviousModeledCapacity(Long previousModeledCapacity)
	{
		this.previousModeledCapacity = previousModeledCapacity;
	}

	@Column(name = "NEXT_MODELED_CAPACITY")
	public Long getNextModeledCapacity()
	{
		return nextModeledCapacity;
	}

	public void setNextModeledCapacity(Long nextModeledCapacity)
	{
		this.nextModeledCapacity = nextModeledCapacity;
	}

	@Transient
	public boolean isTeamNameChanged()
	{
		// Objects.equals handles nulls: a name going from null to a value, or back to null, counts
		// as a change, while null to null does not.
		return !java.util.Objects.equals(previousTeamName, nextTeamName);
	}

	@Transient
	public boolean isCareTypeChanged()
	{
		// Compares lookup ids rather than the objects, so two separately loaded CareType instances
		// with the same id count as unchanged; a care type missing on one side only counts as a
		// change.
		return !java.util.Objects.equals(previousCareType == null ? null : previousCareType.getId(), nextCareType == null ? null : nextCareType.getId());
	}

	@Transient
	public boolean isFocusChanged()
	{
		// Uses the same id comparison as for care type, applied to the focus lookups.
		return !java.util.Objects.equals(previousFocus == null ? null : previousFocus.getId(), nextFocus == null ? null : nextFocus.getId());
	}

	@Transient
	public boolean isTeamClosedIndChanged()
	{
		// Primitive booleans, so there is no null case: Y to N, or N to Y, is a change.
		return previousTeamClosed != nextTeamClosed;
	}

	@Transient
	public boolean isAdjustedOverrideCapacityChanged()
	{
		// Long values are compared with equals, by value; a reference test could call 150 and 150
		// different when the boxes are not cached.
		return !java.util.Objects.equals(previousAdjustedOverrideCapacity, nextAdjustedOverrideCapacity);
	}

	@Transient
	public boolean isModeledCapacityChanged()
	{
		// Uses the same null-aware value comparison as the override capacity.
		return !java.util.Objects.equals(previousModeledCapacity, nextModeledCapacity);
	}

	/**
	 * Entries sort by the time of the change.
	 */
	@Override
	public int compareTo(TeamAttributeChangeHistory o)
	{
		// Orders by change time first, and ZonedDateTime orders by instant first; rows of
		// different teams at the same moment then sort by team id, so rows at 10:00Z for teams 7
		// and 3 put team 3 first. CompareToBuilder places a null date or id before a non-null one,
		// while a null key throws NullPointerException.
		return new CompareToBuilder()
			.append(getAttributeChangeHistoryPK().getDateChanged(), o.getAttributeChangeHistoryPK().getDateChanged())
			.append(getAttributeChangeHistoryPK().getTeamId(), o.getAttributeChangeHistoryPK().getTeamId())
			.toComparison();
	}
}
