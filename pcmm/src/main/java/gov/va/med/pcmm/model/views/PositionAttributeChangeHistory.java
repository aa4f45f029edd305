/*
 * Maps the read-only position attribute change table. Each entry pairs the previous and next
 * values of a position's attributes and is keyed by an embedded id holding the position id and the
 * time of the change. @Immutable makes Hibernate skip updates for these rows, so the setters serve
 * loading only. There is no link to a Position entity: entries are tied to a position by the id in
 * the key and put into change order by compareTo.
 */
package gov.va.med.pcmm.model.views;

import gov.va.med.pcmm.model.lookup.TeamRole;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;

/**
 * The change history of a position: one entry for each change of the role, description, primary team contact
 * flag, allowed patient capacity or override flag, with the values before and after. The entries are written
 * by the database when a PCMM.TEAM_POSITION row changes (see the trigger in data.sql); read only here.
 */
@Entity
@Immutable
@Table(name = "TEAM_POSITION_ATTRIBUTE_CHANGE_HISTORY", schema = "PCMM")
public class PositionAttributeChangeHistory implements Serializable, Comparable<PositionAttributeChangeHistory>
{
	private static final long serialVersionUID = 32087526316317393L;

	/**
	 * Embedded composite key. compareTo reads its date changed and position id, so it must be set
	 * on every entry that is compared.
	 */
	private PositionAttributeChangeHistoryPK attributeChangeHistoryPK;
	/**
	 * Kept as the user's name in text, not as a link to a user entity.
	 */
	private String changeBy;
	/**
	 * The previous and next roles are optional links loaded eagerly with the entry; either join
	 * column may be null.
	 */
	private TeamRole previousTeamRole;
	private TeamRole nextTeamRole;
	private String previousDescription;
	private String nextDescription;
	/**
	 * The yes_no type maps the one-character Y or N columns onto these booleans, for both the
	 * previous and the next side.
	 */
	private boolean previousPrimaryTeamContact;
	private boolean nextPrimaryTeamContact;
	/**
	 * Capacities are Long rather than long, so either side can hold null where no capacity was
	 * stored.
	 */
	private Long previousPatientAllowedCapacity;
	private Long nextPatientAllowedCapacity;
	private boolean previousAllowOverride;
	private boolean nextAllowOverride;

	@EmbeddedId
	public PositionAttributeChangeHistoryPK getAttributeChangeHistoryPK()
	{
		return attributeChangeHistoryPK;
	}

	public void setAttributeChangeHistoryPK(PositionAttributeChangeHistoryPK attributeChangeHistoryPK)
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

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "PREVIOUS_PCM_STD_TEAM_ROLE_ID")
	public TeamRole getPreviousTeamRole()
	{
		return previousTeamRole;
	}

	public void setPreviousTeamRole(TeamRole previousTeamRole)
	{
		this.previousTeamRole = previousTeamRole;
	}

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "NEXT_PCM_STD_TEAM_ROLE_ID")
	public TeamRole getNextTeamRole()
	{
		return nextTeamRole;
	}

	public void setNextTeamRole(TeamRole nextTeamRole)
	{
		this.nextTeamRole = nextTeamRole;
	}

	@Column(name = "PREVIOUS_POSITION_DESCRIPTION", length = 200)
	public String getPreviousDescription()
	{
		return previousDescription;
	}

	public void setPreviousDescription(String previousDescription)
	{
		this.previousDescription = previousDescription;
	}

	@Column(name = "NEXT_POSITION_DESCRIPTION", length = 200)
	public String getNextDescription()
	{
		return nextDescription;
	}

	public void setNextDescription(String nextDescription)
	{
		this.nextDescription = nextDescription;
	}

	@Column(name = "PREVIOUS_PRIMARY_TEAM_CONTACT_IND", length = 1)
	@Type(type = "yes_no")
	public boolean isPreviousPrimaryTeamContact()
	{
		return previousPrimaryTeamContact;
	}

	public void setPreviousPrimaryTeamContact(boolean previousPrimaryTeamContact)
	{
		this.previousPrimaryTeamContact = previousPrimaryTeamContact;
	}

	@Column(name = "NEXT_PRIMARY_TEAM_CONTACT_IND", length = 1)
	@Type(type = "yes_no")
	public boolean isNextPrimaryTeamContact()
	{
		return nextPrimaryTeamContact;
	}

	public void setNextPrimaryTeamContact(boolean nextPrimaryTeamContact)
	{
		this.nextPrimaryTeamContact = nextPrimaryTeamContact;
	}

	@Column(name = "PREVIOUS_PATIENT_ALLOWED_CAPACITY")
	public Long getPreviousPatientAllowedCapacity()
	{
		return previousPatientAllowedCapacity;
	}

	public void setPreviousPatientAllowedCapacity(Long previousPatientAllowedCapacity)
	{
		this.previousPatientAllowedCapacity = previousPatientAllowedCapacity;
	}

	@Column(name = "NEXT_PATIENT_ALLOWED_CAPACITY")
	public Long getNextPatientAllowedCapacity()
	{
		return nextPatientAllowedCapacity;
	}

	public void setNextPatientAllowedCapacity(Long nextPatientAllowedCapacity)
	{
		this.nextPatientAllowedCapacity = nextPatientAllowedCapacity;
	}

	@Column(name = "PREVIOUS_ALLOW_OVERRIDE_IND", length = 1)
	@Type(type = "yes_no")
	public boolean isPreviousAllowOverride()
	{
		return previousAllowOverride;
	}

	public void setPreviousAllowOverride(boolean previousAllowOverride)
	{
		this.previousAllowOverride = previousAllowOverride;
	}

	@Column(name = "NEXT_ALLOW_OVERRIDE_IND", length = 1)
	@Type(type = "yes_no")
	public boolean isNextAllowOverride()
	{
		return nextAllowOverride;
	}

	public void setNextAllowOverride(boolean nextAllowOverride)
	{
		this.nextAllowOverride = nextAllowOverride;
	}

	/**
	 * Entries sort by the time of the change.
	 */
	@Override
	public int compareTo(PositionAttributeChangeHistory o)
	{
		// Change time first, then position id. Changes to positions 3 and 7 at the same instant
		// sort 3 before 7, and a null time sorts first. There is no same-object shortcut, so two
		// entries with the same time and position id compare as 0 and a sorted set keeps only one
		// of them.
		return new CompareToBuilder()
			.append(getAttributeChangeHistoryPK().getDateChanged(), o.getAttributeChangeHistoryPK().getDateChanged())
			.append(getAttributeChangeHistoryPK().getPositionId(), o.getAttributeChangeHistoryPK().getPositionId())
			.toComparison();
	}
}
