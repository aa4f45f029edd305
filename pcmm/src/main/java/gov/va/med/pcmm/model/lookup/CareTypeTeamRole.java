package gov.va.med.pcmm.model.lookup;

import gov.va.med.pcmm.persistence.AbstractPCMMPersistent;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A team role that teams of a care type may have, with what it means there: whether its staff are
 * direct care providers (DCP) and whether their encounters count for the patient's assignment.
 */
@Entity
@Table(name = "PCM_STD_CARE_TYPE_TEAM_ROLE", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_CARE_TYPE_TEAM_ROLE_ID"))
public class CareTypeTeamRole extends AbstractPCMMPersistent<CareTypeTeamRole>
{
	private static final long serialVersionUID = 4112780432553061207L;

	private CareType careType;
	private TeamRole teamRole;
	private boolean directCareProvider;
	private boolean encounterQualification;
	private Integer sortOrder;

	/**
	 * Lazy and left out of JSON, so serializing this row does not go back to the care type.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PCM_STD_TEAM_CARE_TYPE_ID", nullable = false)
	@JsonIgnore
	public CareType getCareType()
	{
		return careType;
	}

	public void setCareType(CareType careType)
	{
		this.careType = careType;
	}

	/**
	 * Eager, so the team role is loaded with the row and is in its JSON, unlike the care type.
	 */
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

	/**
	 * Both flags are stored as 'Y'/'N' in non-null columns, so each is always written and new rows
	 * default to false.
	 */
	@Column(name = "DIRECT_CARE_PROVIDER_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isDirectCareProvider()
	{
		return directCareProvider;
	}

	public void setDirectCareProvider(boolean directCareProvider)
	{
		this.directCareProvider = directCareProvider;
	}

	@Column(name = "ENCOUNTER_QUALIFICATION_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isEncounterQualification()
	{
		return encounterQualification;
	}

	public void setEncounterQualification(boolean encounterQualification)
	{
		this.encounterQualification = encounterQualification;
	}

	/**
	 * @return the place of the role among the roles of the care type
	 */
	@Column(name = "SORT_ORDER")
	public Integer getSortOrder()
	{
		// May be null, since the column allows it.
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder)
	{
		this.sortOrder = sortOrder;
	}
}
