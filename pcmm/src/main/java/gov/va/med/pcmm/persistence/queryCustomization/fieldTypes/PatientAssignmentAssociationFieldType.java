package gov.va.med.pcmm.persistence.queryCustomization.fieldTypes;

/**
 * Associations of a PatientAssignment that a query can fetch with it: each constant fetches and initialises that association.
 */
public enum PatientAssignmentAssociationFieldType implements AssociationFieldType
{
	/**
	 * Each name is pasted into the HQL join path, so it must match the entity's mapped property
	 * spelling, case included.
	 */
	ASSOCIATED_POSITIONS("associatedPositions"),
	MULTI_PCP_STATUS("multiPCPStatus"),
	PATIENT("patient"),
	TEAM("team");

	private final String fieldName;

	private PatientAssignmentAssociationFieldType(String fieldName)
	{
		this.fieldName = fieldName;
	}

	@Override
	public String getFieldName()
	{
		return fieldName;
	}
}
