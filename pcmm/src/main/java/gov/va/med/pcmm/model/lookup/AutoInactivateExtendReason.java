/*
 * Maps the PCM_STD_AUTO_INACTIVATION_EXTEND_REASON lookup table to a JPA entity whose rows are
 * matched to the four constants of a nested enum by their code column, and the override below
 * names that enum to the inherited lookup code.
 */
package gov.va.med.pcmm.model.lookup;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Reason for extending the automatic inactivation of a patient assignment.
 */
@Entity
@Table(name = "PCM_STD_AUTO_INACTIVATION_EXTEND_REASON", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_AUTO_INACTIVATION_EXTEND_REASON_ID"))
public class AutoInactivateExtendReason extends AbstractActiveLookup<AutoInactivateExtendReason, AutoInactivateExtendReason.AutoInactivateExtendReasonType>
{
	private static final long serialVersionUID = 456616908843698004L;

	/**
	 * The codes of the PCM_STD_AUTO_INACTIVATION_EXTEND_REASON table.
	 */
	public enum AutoInactivateExtendReasonType implements LookupType
	{
		SEEN_OUTSIDE_VA("OUT"),
		DEPLOYED("DEP"),
		TEMPORARILY_AWAY("AWAY"),
		OTHER("OTHER");

		/**
		 * This is the string stored in the table's code column. It can differ from the constant
		 * name: OTHER matches "OTHER", but SEEN_OUTSIDE_VA matches "OUT".
		 */
		private final String code;

		private AutoInactivateExtendReasonType(String code)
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
	protected Class<AutoInactivateExtendReasonType> lookupTypeClass()
	{
		return AutoInactivateExtendReasonType.class;
	}
}
