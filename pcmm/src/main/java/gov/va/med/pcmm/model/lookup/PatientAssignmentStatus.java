package gov.va.med.pcmm.model.lookup;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Status of a patient assignment to a team, computed by the database from the assignment's dates\n(see AbstractPatientAssignment.getCalculatedAssignmentStatus).
 */
@Entity
@Table(name = "PCM_STD_TEAM_PATIENT_ASSIGN_STATUS", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_TEAM_PATIENT_ASSIGN_STATUS_ID"))
public class PatientAssignmentStatus extends AbstractLookup<PatientAssignmentStatus, PatientAssignmentStatus.PatientAssignmentStatusType>
{
	private static final long serialVersionUID = 703119451265046675L;

	/**
	 * The codes of the PCM_STD_TEAM_PATIENT_ASSIGN_STATUS table.
	 */
	public enum PatientAssignmentStatusType implements LookupType
	{
		/**
		 * Single-letter codes of the CODE column. Only ACTIVE and PENDING have a check here;
		 * INACTIVE and CANCELED are told apart by getLookupType.
		 */
		ACTIVE("A"),
		PENDING("P"),
		INACTIVE("I"),
		CANCELED("C");

		private final String code;

		private PatientAssignmentStatusType(String code)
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
	protected Class<PatientAssignmentStatusType> lookupTypeClass()
	{
		return PatientAssignmentStatusType.class;
	}

	/**
	 * @return whether this is the ACTIVE status
	 */
	@Transient
	public boolean isActive()
	{
		// False for PENDING, INACTIVE, CANCELED and for a code with no constant.
		return getLookupType() == PatientAssignmentStatusType.ACTIVE;
	}

	/**
	 * @return whether this is the PENDING status
	 */
	@Transient
	public boolean isPending()
	{
		return getLookupType() == PatientAssignmentStatusType.PENDING;
	}
}
