/*
 * Maps the PCM_STD_NON_VA_PROVIDER_SPECIALTY table to a JPA entity whose rows match three
 * specialty constants by their code column, with the override below naming that enum to the
 * inherited lookup code.
 */
package gov.va.med.pcmm.model.lookup;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Specialty of a provider outside the VA teams.
 */
@Entity
@Table(name = "PCM_STD_NON_VA_PROVIDER_SPECIALTY", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_NON_VA_PROVIDER_SPECIALTY_ID"))
public class NonVaProviderSpecialty extends AbstractActiveLookup<NonVaProviderSpecialty, NonVaProviderSpecialty.NonVaProviderSpecialtyType>
{
	private static final long serialVersionUID = 725126426290547619L;

	/**
	 * The codes of the PCM_STD_NON_VA_PROVIDER_SPECIALTY table.
	 */
	public enum NonVaProviderSpecialtyType implements LookupType
	{
		PRIMARY_CARE("PC"),
		MENTAL_HEALTH("MH"),
		OTHER("OTHER");

		/**
		 * The codes are short forms, and only OTHER uses its constant name as its code. Match rows
		 * by getCode, not by name(), since PRIMARY_CARE is stored as "PC".
		 */
		private final String code;

		private NonVaProviderSpecialtyType(String code)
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
	protected Class<NonVaProviderSpecialtyType> lookupTypeClass()
	{
		return NonVaProviderSpecialtyType.class;
	}
}
