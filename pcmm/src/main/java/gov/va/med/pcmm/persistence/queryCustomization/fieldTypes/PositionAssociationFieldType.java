package gov.va.med.pcmm.persistence.queryCustomization.fieldTypes;

/**
 * Associations of a Position that a query can fetch with it: each constant fetches and initialises that association.
 */
public enum PositionAssociationFieldType implements AssociationFieldType
{
	/**
	 * Used verbatim in the join path "alias.timeline" of the query.
	 */
	TIMELINE("timeline");

	private final String fieldName;

	private PositionAssociationFieldType(String fieldName)
	{
		this.fieldName = fieldName;
	}

	@Override
	public String getFieldName()
	{
		return fieldName;
	}
}
