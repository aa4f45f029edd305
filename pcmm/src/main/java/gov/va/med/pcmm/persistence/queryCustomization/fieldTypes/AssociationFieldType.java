package gov.va.med.pcmm.persistence.queryCustomization.fieldTypes;

/**
 * An association of an entity that a query can fetch along with the entity (see QueryCustomization).
 */
public interface AssociationFieldType
{
	/**
	 * @return the mapped property of the association, as HQL names it
	 */
	String getFieldName();
}
