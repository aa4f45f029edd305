package gov.va.med.pcmm.persistence.dao;

import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

/**
 * DAO of an entity that VistA also holds and knows by its IEN (the internal entry number of the record in
 * the station's VistA file).
 */
public interface GenericSortedWithIenDAO<T> extends GenericSortedDAO<T>
{
	/**
	 * @return the entity with the IEN, or null
	 */
	T findByIEN(String ien, QueryCustomization... customization);

	/**
	 * Clears the IEN of the station's entity that has it (the VistA record is gone or belongs to another).
	 *
	 * @return count of changes
	 */
	int nullifyIen(Long institutionId, String ien);
}
