package gov.va.med.pcmm.persistence.queryCustomization.fieldTypes;

/**
 * Associations of a JobExecutionResult that a query can fetch with it: each constant fetches and initialises that association.
 */
public enum JobExecutionResultAssociationFieldType implements AssociationFieldType
{
	/**
	 * The string is pasted as written into the HQL join path, so it must match the mapped property
	 * name exactly.
	 */
	RESULT_ITEMS("resultItems");

	private final String fieldName;

	private JobExecutionResultAssociationFieldType(String fieldName)
	{
		this.fieldName = fieldName;
	}

	@Override
	public String getFieldName()
	{
		return fieldName;
	}
}
