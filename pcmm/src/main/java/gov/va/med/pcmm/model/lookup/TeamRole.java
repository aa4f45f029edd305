/*
 * Maps the PCM_STD_TEAM_ROLE table to a JPA entity tied by code to seven role constants, and adds
 * a stored flag marking the roles whose position is a team's primary care provider. The flag comes
 * from the table row, not from the enum, so which roles count as PCP is set by data rather than by
 * these constants.
 */
package gov.va.med.pcmm.model.lookup;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * Role of a position on a team.
 */
@Entity
@Table(name = "PCM_STD_TEAM_ROLE", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_TEAM_ROLE_ID"))
public class TeamRole extends AbstractActiveLookup<TeamRole, TeamRole.TeamRoleType>
{
	private static final long serialVersionUID = 949394157217410883L;

	/**
	 * The codes of the PCM_STD_TEAM_ROLE table.
	 */
	public enum TeamRoleType implements LookupType
	{
		PRIMARY_CARE_PROVIDER("PCP"),
		WH_PRIMARY_CARE_PROVIDER("WHPCP"),
		ASSOCIATE_PROVIDER("AP"),
		NURSE_PRACTITIONER_ASSOCIATE_PROVIDER("NPAP"),
		PHYSICIAN_ASSISTANT_ASSOCIATE_PROVIDER("PAAP"),
		PHYSICIAN_ATTENDING("ATT"),
		CARE_MANAGER("CM");

		private final String code;

		private TeamRoleType(String code)
		{
			this.code = code;
		}

		@Override
		public String getCode()
		{
			return code;
		}
	}

	@Override
	protected Class<TeamRoleType> lookupTypeClass()
	{
		return TeamRoleType.class;
	}

	/**
	 * Mapped through the getter's annotations: Hibernate's yes_no type stores it as a Y or N
	 * character in a non-nullable column, and a new instance defaults to false.
	 */
	private boolean primaryCarePosition;

	/**
	 * @return whether a position of this role is the team's primary care provider (PCP)
	 */
	@Column(name = "PRIMARY_CARE_POSITION_IND", length = 1, nullable = false)
	@Type(type = "yes_no")
	public boolean isPrimaryCarePosition()
	{
		return primaryCarePosition;
	}

	public void setPrimaryCarePosition(boolean primaryCarePosition)
	{
		this.primaryCarePosition = primaryCarePosition;
	}
}
