/*
 * Maps the PCM_STD_TEAM_STATUS_CHANGE_REASON table to a JPA entity whose rows match five reason
 * constants by code, with the override below naming that enum to the inherited lookup code.
 */
package gov.va.med.pcmm.model.lookup;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Reason for a change of a team's status (an event of the team timeline).
 */
@Entity
@Table(name = "PCM_STD_TEAM_STATUS_CHANGE_REASON", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_TEAM_STATUS_CHANGE_REASON_ID"))
public class TeamStatusChangeReason extends AbstractActiveLookup<TeamStatusChangeReason, TeamStatusChangeReason.TeamStatusChangeReasonType>
{
	private static final long serialVersionUID = 529088588771538783L;

	/**
	 * The codes of the PCM_STD_TEAM_STATUS_CHANGE_REASON table.
	 */
	public enum TeamStatusChangeReasonType implements LookupType
	{
		NEW_TEAM("NEW"),
		REORGANIZATION("REORG"),
		STAFFING("STAFF"),
		NO_LONGER_NEEDED("NLN"),
		OTHER("OTHER");

		/**
		 * NO_LONGER_NEEDED stores "NLN", the same string as
		 * PatientUnassignmentStatusReasonType.NO_LONGER_NEEDED, but the two enums belong to
		 * different tables.
		 */
		private final String code;

		private TeamStatusChangeReasonType(String code)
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
	protected Class<TeamStatusChangeReasonType> lookupTypeClass()
	{
		return TeamStatusChangeReasonType.class;
	}
}
