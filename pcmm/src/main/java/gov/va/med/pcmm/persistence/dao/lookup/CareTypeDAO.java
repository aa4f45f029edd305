package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.CareType;

import java.util.Collection;
import java.util.SortedSet;

/**
 * DAO of the team care type lookup.
 */
public interface CareTypeDAO extends LookupDAO<CareType, CareType.CareTypeValue>
{
	/**
	 * @return the care types in their sort order, but the excluded ones
	 */
	SortedSet<CareType> findAllSorted(Boolean activeOnly, Collection<CareType.CareTypeValue> exclusions);
}
