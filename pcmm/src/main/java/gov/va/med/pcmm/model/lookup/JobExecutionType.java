/*
 * Maps the PCM_STD_JOB_EXECUTION_TYPE table to a JPA entity whose rows are tied by code to two
 * enum constants, PATIENT_AUTO_INACTIVATION and CPRS_HEADER_SYNC.
 */
package gov.va.med.pcmm.model.lookup;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Kind of a background job whose runs are recorded (JobExecutionResult).
 */
@Entity
@Table(name = "PCM_STD_JOB_EXECUTION_TYPE", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_JOB_EXECUTION_TYPE_ID"))
public class JobExecutionType extends AbstractActiveLookup<JobExecutionType, JobExecutionType.JobExecutionTypeValue>
{
	private static final long serialVersionUID = 817641811095594897L;

	/**
	 * The codes of the PCM_STD_JOB_EXECUTION_TYPE table.
	 */
	public enum JobExecutionTypeValue implements LookupType
	{
		PATIENT_AUTO_INACTIVATION("PAI"),
		CPRS_HEADER_SYNC("CPRS");

		private final String code;

		private JobExecutionTypeValue(String code)
		{
			this.code = code;
		}

		@Override
		public String getCode()
		{
			return code;
		}
	}

	/**
	 * Names the enum whose getCode values correspond to this table's codes. A row whose code is
	 * neither "PAI" nor "CPRS" has no matching constant here.
	 */
	@Override
	protected Class<JobExecutionTypeValue> lookupTypeClass()
	{
		return JobExecutionTypeValue.class;
	}
}
