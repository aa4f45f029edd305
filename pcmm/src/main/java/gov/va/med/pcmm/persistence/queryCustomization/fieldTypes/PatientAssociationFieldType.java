package gov.va.med.pcmm.persistence.queryCustomization.fieldTypes;

/**
 * Associations of a Patient that a query can fetch with it: each constant fetches and initialises that association.
 */
public enum PatientAssociationFieldType implements AssociationFieldType
{
	/**
	 * This must equal the mapped property name, since it is appended to the HQL as written.
	 */
	VISTA_PATIENTS("vistaPatients");

	private final String fieldName;

	private PatientAssociationFieldType(String fieldName)
	{
		this.fieldName = fieldName;
	}

	@Override
	public String getFieldName()
	{
		return fieldName;
	}
}
