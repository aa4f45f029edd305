package gov.va.med.pcmm.model.lookup;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Care type of a team (primary care, home based primary care, mental health, ...).
 */
@Entity
@Table(name = "PCM_STD_TEAM_CARE_TYPE", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_TEAM_CARE_TYPE_ID"))
public class CareType extends AbstractActiveLookup<CareType, CareType.CareTypeValue>
{
	private static final long serialVersionUID = 943455276904190929L;

	/**
	 * The codes of the PCM_STD_TEAM_CARE_TYPE table.
	 */
	public enum CareTypeValue implements LookupType
	{
		/**
		 * The arguments are code, station-level capacity entry and CPRS header. Only the two
		 * primary care types have both flags; mental health has capacity entry only.
		 */
		PRIMARY_CARE("7", true, true),
		PRIMARY_CARE_HBPC("8", true, true),
		MENTAL_HEALTH_TREATMENT("4", true, false),
		INTEGRATED_CARE_MANAGEMENT("5", false, false),
		NON_VA_CARE("9", false, false);

		private final String code;
		private final boolean supportsStationLevelCapacityEntry;
		private final boolean reflectedInCPRSHeader;

		private CareTypeValue(String code, boolean supportsStationLevelCapacityEntry, boolean reflectedInCPRSHeader)
		{
			this.code = code;
			this.supportsStationLevelCapacityEntry = supportsStationLevelCapacityEntry;
			this.reflectedInCPRSHeader = reflectedInCPRSHeader;
		}

		@Override
		public String getCode()
		{
			return code;
		}

		/**
		 * @return whether a station enters the model capacity of teams of this care type
		 */
		public boolean isSupportsStationLevelCapacityEntry()
		{
			return supportsStationLevelCapacityEntry;
		}

		/**
		 * @return whether assignments to teams of this care type show in the patient's CPRS header
		 */
		public boolean isReflectedInCPRSHeader()
		{
			return reflectedInCPRSHeader;
		}
	}

	@Override
	protected Class<CareTypeValue> lookupTypeClass()
	{
		return CareTypeValue.class;
	}

	private Set<CareTypeTeamRole> careTypeTeamRoles;

	/**
	 * @return the team roles that teams of this care type may have
	 */
	@OneToMany(mappedBy = "careType", fetch = FetchType.LAZY)
	@JsonIgnore
	public Set<CareTypeTeamRole> getCareTypeTeamRoles()
	{
		// Never returns null. The set is the inverse side (mappedBy), so adding to it alone does
		// not save a CareTypeTeamRole.
		if (careTypeTeamRoles == null) {
			careTypeTeamRoles = new HashSet<>();
		}
		return careTypeTeamRoles;
	}

	public void setCareTypeTeamRoles(Set<CareTypeTeamRole> careTypeTeamRoles)
	{
		this.careTypeTeamRoles = careTypeTeamRoles;
	}

	@Transient
	public boolean isPrimaryCare()
	{
		// A row whose code has no constant is neither primary care type.
		return getLookupType() == CareTypeValue.PRIMARY_CARE;
	}

	@Transient
	public boolean isPrimaryCareHBPC()
	{
		return getLookupType() == CareTypeValue.PRIMARY_CARE_HBPC;
	}

	@Transient
	public boolean isReflectedInCPRSHeader()
	{
		// A code with no constant counts as not shown in the CPRS header.
		CareTypeValue type = getLookupType();
		return type != null && type.isReflectedInCPRSHeader();
	}
}
