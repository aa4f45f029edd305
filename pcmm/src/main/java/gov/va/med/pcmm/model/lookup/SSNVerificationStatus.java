/*
 * Maps the PCM_STD_SSN_VERIFICATION_STATUS table to a JPA entity whose rows match four
 * verification constants by their numeric-string code.
 */
package gov.va.med.pcmm.model.lookup;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Verification status of a patient's SSN, as the identity messages send it.
 */
@Entity
@Table(name = "PCM_STD_SSN_VERIFICATION_STATUS", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_SSN_VERIFICATION_STATUS_ID"))
public class SSNVerificationStatus extends AbstractActiveLookup<SSNVerificationStatus, SSNVerificationStatus.SSNVerificationStatusType>
{
	private static final long serialVersionUID = 775612240480662838L;

	/**
	 * The codes of the PCM_STD_SSN_VERIFICATION_STATUS table.
	 */
	public enum SSNVerificationStatusType implements LookupType
	{
		/**
		 * Declaration order does not follow the codes: VERIFIED is declared first but has code
		 * "4". Sorting by ordinal() therefore gives a different order from sorting by code.
		 */
		VERIFIED("4"),
		INVALID("2"),
		NEW_RECORD("1"),
		RESEND("3");

		private final String code;

		private SSNVerificationStatusType(String code)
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
	protected Class<SSNVerificationStatusType> lookupTypeClass()
	{
		return SSNVerificationStatusType.class;
	}
}
