package gov.va.med.pcmm.persistence.queryCustomization.fieldTypes;

/**
 * Associations of a Team that a query can fetch with it: each constant fetches and initialises that association.
 */
public enum TeamAssociationFieldType implements AssociationFieldType
{
	/**
	 * Each string is the HQL property name as written, so renaming the entity property needs the
	 * same change here.
	 */
	CARE_TYPE("careType"),
	FOCUS("focus"),
	LAST_UPDATED_BY_VISTA_AUTH_TOKEN("lastUpdatedByVistaAuthToken"),
	TIMELINE("timeline");

	private final String fieldName;

	private TeamAssociationFieldType(String fieldName)
	{
		this.fieldName = fieldName;
	}

	@Override
	public String getFieldName()
	{
		return fieldName;
	}
}
