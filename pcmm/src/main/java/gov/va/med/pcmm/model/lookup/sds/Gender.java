/*
 * Maps the STD_GENDER table of the SDSADM schema to a JPA entity whose rows match three gender
 * constants by their one-letter code. Unlike the PCMM tables, its id column is named plain ID.
 */
package gov.va.med.pcmm.model.lookup.sds;

import gov.va.med.pcmm.model.lookup.AbstractActiveLookup;
import gov.va.med.pcmm.model.lookup.LookupType;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Gender, from the standard data service (SDS).
 */
@Entity
@Table(name = "STD_GENDER", schema = "SDSADM")
@AttributeOverride(name = "id", column = @Column(name = "ID"))
public class Gender extends AbstractActiveLookup<Gender, Gender.GenderType>
{
	private static final long serialVersionUID = 499466543738185240L;

	/**
	 * The codes of the STD_GENDER table.
	 */
	public enum GenderType implements LookupType
	{
		FEMALE("F"),
		MALE("M"),
		UNKNOWN("U");

		/**
		 * Rows are matched by this one-letter string, so a row whose code is not F, M or U has no
		 * constant.
		 */
		private final String code;

		private GenderType(String code)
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
	protected Class<GenderType> lookupTypeClass()
	{
		return GenderType.class;
	}
}
