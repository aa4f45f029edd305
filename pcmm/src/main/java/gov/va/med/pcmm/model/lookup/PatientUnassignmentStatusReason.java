/*
 * Maps the PCM_STD_PATIENT_UNASSIGN_REASON table to a JPA entity tied to eight reason constants,
 * each carrying both its code and its row id. The ids run from 1 to 8 in declaration order and are
 * fixed in the enum, not read from the table, so they must match the seeded rows.
 */
package gov.va.med.pcmm.model.lookup;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Reason for ending a patient assignment.
 */
@Entity
@Table(name = "PCM_STD_PATIENT_UNASSIGN_REASON", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_PATIENT_UNASSIGN_REASON_ID"))
public class PatientUnassignmentStatusReason extends AbstractActiveLookup<PatientUnassignmentStatusReason, PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType>
{
	private static final long serialVersionUID = 239392691965680343L;

	/**
	 * The codes of the PCM_STD_PATIENT_UNASSIGN_REASON table.
	 */
	public enum PatientUnassignmentStatusReasonType implements LookupType
	{
		NO_LONGER_NEEDED(1L, "NLN"),
		PROVIDER_CHANGE(2L, "PC"),
		PATIENT_RELOCATED(3L, "REL"),
		CROSS_FACILITY_TRANSFER(4L, "CFT"),
		DEATH_UNASSIGNMENT(5L, "DEATH"),
		INACTIVITY_UNASSIGNMENT(6L, "INACT"),
		INVALID_PATIENT_IDENTITY(7L, "IPI"),
		REASSIGNED_AFTER_DOD_REMOVED(8L, "RDOD");

		/**
		 * The id is given explicitly rather than derived from ordinal(), so reordering the
		 * constants keeps each id. Today the id equals ordinal()+1; for example, PROVIDER_CHANGE
		 * has ordinal 1 and id 2.
		 */
		private final long id;
		private final String code;

		private PatientUnassignmentStatusReasonType(long id, String code)
		{
			this.id = id;
			this.code = code;
		}

		/**
		 * @return the id of the row of this code (the rows are seeded with these ids)
		 */
		public long getId()
		{
			return id;
		}

		@Override
		public String getCode()
		{
			return code;
		}
	}

	@Override
	protected Class<PatientUnassignmentStatusReasonType> lookupTypeClass()
	{
		return PatientUnassignmentStatusReasonType.class;
	}
}
