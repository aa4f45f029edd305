package gov.va.med.pcmm.model.lookup;

import gov.va.med.pcmm.util.LookupUtil;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Status of a team or position over time (the timelines), active or inactive.
 */
@Entity
@Table(name = "PCM_STD_STATUS", schema = "PCMM")
@AttributeOverride(name = "id", column = @Column(name = "PCM_STD_STATUS_ID"))
public class PCMMStatus extends AbstractLookup<PCMMStatus, PCMMStatus.PCMMStatusType>
{
	private static final long serialVersionUID = 709498978494545435L;

	/**
	 * The codes of the PCM_STD_STATUS table.
	 */
	public enum PCMMStatusType implements LookupType
	{
		/**
		 * getById reads only these ids, so they must equal the seeded PCM_STD_STATUS_ID of the row
		 * with the same code.
		 */
		ACTIVE(1L, "A"),
		INACTIVE(2L, "I");

		private final long id;
		private final String code;

		private PCMMStatusType(long id, String code)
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

		/**
		 * @return the status of the code, or null
		 */
		public static PCMMStatusType getByCode(String code)
		{
			return LookupUtil.getByCode(PCMMStatusType.class, code);
		}

		/**
		 * @return the status of the row id, or null
		 */
		public static PCMMStatusType getById(long id)
		{
			// Linear scan over the two constants. An unknown id gives null, not an exception.
			for (PCMMStatusType t : values()) {
				if (t.getId() == id) {
					return t;
				}
			}
			return null;
		}
	}

	@Override
	protected Class<PCMMStatusType> lookupTypeClass()
	{
		return PCMMStatusType.class;
	}

	/**
	 * @return whether this is the ACTIVE status
	 */
	@Transient
	public boolean isActive()
	{
		// A row whose code has no constant is not active.
		return getLookupType() == PCMMStatusType.ACTIVE;
	}
}
