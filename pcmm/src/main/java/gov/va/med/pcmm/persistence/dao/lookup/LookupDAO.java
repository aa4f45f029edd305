package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.AbstractLookup;
import gov.va.med.pcmm.model.lookup.LookupType;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

import java.util.List;
import java.util.SortedSet;

/**
 * DAO of a lookup table: rows found by code or by the enum constant naming the code.
 */
public interface LookupDAO<T extends AbstractLookup<T, E>, E extends Enum<E> & LookupType> extends GenericSortedDAO<T>
{
	/**
	 * @return the row with the code, or null
	 */
	T findByCode(String code);

	/**
	 * @return the row with the code
	 * @throws javax.persistence.EntityNotFoundException if there is none
	 */
	T findRequiredByCode(String code);

	/**
	 * @return the row with the code of the constant, or null
	 */
	T findByLookup(E lookupType);

	/**
	 * @param activeOnly true to leave out retired rows (of lookups that can retire rows)
	 * @return the rows in their sort order
	 */
	SortedSet<T> findAllSorted(Boolean activeOnly);

	/**
	 * @return all rows, by sort order
	 */
	List<T> findAll();
}
