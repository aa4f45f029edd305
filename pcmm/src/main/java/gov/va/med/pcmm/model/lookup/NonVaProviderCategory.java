/*
 * Maps the PCM_STD_NON_VA_PROVIDER_CATEGORY table to a JPA entity tied by code to four category
 * constants, each of which also carries a flag telling whether the category is outside the VA. The
 * flag lives only in the enum, not in the table, and it feeds the static filter that lists the
 * outside categories.
 */
package gov.va.med.pcmm.model.lookup;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Category of the provider of a patient's care outside the VA teams.
 */
@Entity
@Table(name = "PCM_STD_NON_VA_PROVIDER_CATEGORY", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_NON_VA_PROVIDER_CATEGORY_ID"))
public class NonVaProviderCategory extends AbstractActiveLookup<NonVaProviderCategory, NonVaProviderCategory.NonVaProviderCategoryType>
{
	private static final long serialVersionUID = 897369769963089856L;

	/**
	 * The codes of the PCM_STD_NON_VA_PROVIDER_CATEGORY table.
	 */
	public enum NonVaProviderCategoryType implements LookupType
	{
		VA("VA", false),
		COMMUNITY_CARE("CC", true),
		DOD("DOD", true),
		INDIAN_HEALTH_SERVICE("IHS", true);

		private final String code;
		/**
		 * Set only through the constructor; VA is the one constant with false.
		 */
		private final boolean nonVa;

		private NonVaProviderCategoryType(String code, boolean nonVa)
		{
			this.code = code;
			this.nonVa = nonVa;
		}

		@Override
		public String getCode()
		{
			return code;
		}

		/**
		 * @return the categories of providers outside the VA
		 */
		public static List<NonVaProviderCategoryType> getAllNonVATypes()
		{
			// Walks values() in declaration order and keeps the flagged constants, giving
			// COMMUNITY_CARE, DOD, INDIAN_HEALTH_SERVICE. A new list is built on each call, so
			// changing it does not affect later calls.
			List<NonVaProviderCategoryType> result = new ArrayList<>();
			for (NonVaProviderCategoryType t : values()) {
				if (t.nonVa) {
					result.add(t);
				}
			}
			return result;
		}
	}

	@Override
	protected Class<NonVaProviderCategoryType> lookupTypeClass()
	{
		return NonVaProviderCategoryType.class;
	}
}
