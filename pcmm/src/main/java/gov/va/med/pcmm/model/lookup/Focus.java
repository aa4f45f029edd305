package gov.va.med.pcmm.model.lookup;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Focus of a team (a team may have two).
 */
@Entity
@Table(name = "PCM_STD_TEAM_FOCUS", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_TEAM_FOCUS_ID"))
public class Focus extends AbstractActiveLookup<Focus, Focus.FocusType>
{
	private static final long serialVersionUID = 554509635802008738L;

	/**
	 * The codes of the PCM_STD_TEAM_FOCUS table.
	 */
	public enum FocusType implements LookupType
	{
		/**
		 * The codes must match the table's CODE values. An unlisted code makes getLookupType null.
		 */
		GENERAL("1"),
		WOMENS_HEALTH("2"),
		GERIATRICS("3"),
		HOMELESS("4"),
		INFECTIOUS_DISEASE("5");

		private final String code;

		private FocusType(String code)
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
	protected Class<FocusType> lookupTypeClass()
	{
		return FocusType.class;
	}

	/**
	 * @return whether both are null or they are the same focus
	 */
	public static boolean safeEquals(Focus f1, Focus f2)
	{
		// Two nulls are equal, and a null and a focus are not. Otherwise Focus.equals decides.
		return f1 == null ? f2 == null : f1.equals(f2);
	}
}
