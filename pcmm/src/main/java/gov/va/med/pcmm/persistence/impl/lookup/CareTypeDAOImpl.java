/*
 * Lists care types in sorted order, leaving out those given as CareTypeValue enum values.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.persistence.dao.lookup.CareTypeDAO;
import gov.va.med.pcmm.util.LookupUtil;

import java.util.Collection;
import java.util.SortedSet;

import org.springframework.stereotype.Repository;

@Repository
public class CareTypeDAOImpl extends GenericLookupDAOImpl<CareType, CareType.CareTypeValue> implements CareTypeDAO
{
	@Override
	public SortedSet<CareType> findAllSorted(Boolean activeOnly, Collection<CareType.CareTypeValue> exclusions)
	{
		// LookupUtil turns the enum values into code strings, so the inherited code-based
		// exclusion can be reused.
		return findAllSorted(activeOnly, LookupUtil.translateTypesToCodes(exclusions));
	}
}
