/*
 * Gives each lookup DAO code-based finders and sorted listings over its entity T, with the enum E
 * supplying the codes. findRequiredByCode and findByLookup both go through findByCode. The public
 * findAllSorted calls the protected overload with no exclusions.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.AbstractActiveLookup;
import gov.va.med.pcmm.model.lookup.AbstractLookup;
import gov.va.med.pcmm.model.lookup.LookupType;
import gov.va.med.pcmm.persistence.dao.lookup.LookupDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.EntityNotFoundException;

/**
 * Base of the lookup DAOs.
 */
public abstract class GenericLookupDAOImpl<T extends AbstractLookup<T, E>, E extends Enum<E> & LookupType> extends GenericHibernateSortedDAOImpl<T>
	implements LookupDAO<T, E>
{
	@SuppressWarnings("unchecked")
	@Override
	public T findByCode(String code)
	{
		// With no ordering, the first row the database returns wins, and no match yields null.
		List<T> results = query("from " + getPersistentClassName() + " l where l.code = :code").setParameter("code", code).getResultList();
		return results.isEmpty() ? null : results.get(0);
	}

	@Override
	public T findRequiredByCode(String code)
	{
		T result = findByCode(code);
		if (result == null) {
			// Turns a null result from findByCode into an EntityNotFoundException that names the
			// entity class and the code.
			throw new EntityNotFoundException(getPersistentClass().getSimpleName() + " with code " + code + " not found");
		}
		return result;
	}

	@Override
	public T findByLookup(E lookupType)
	{
		return findByCode(lookupType.getCode());
	}

	@Override
	public SortedSet<T> findAllSorted(Boolean activeOnly)
	{
		return findAllSorted(activeOnly, new ArrayList<>());
	}

	/**
	 * @return the rows in their sort order, but those whose code is one of the excluded
	 */
	@SuppressWarnings("unchecked")
	protected SortedSet<T> findAllSorted(Boolean activeOnly, List<String> excludedCodes)
	{
		StringBuilder sb = new StringBuilder("from ").append(getPersistentClassName()).append(" l");
		List<String> whereClauseItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		// The active filter applies only when T extends AbstractActiveLookup; for other lookups,
		// and when activeOnly is null, it is skipped.
		if (Boolean.TRUE.equals(activeOnly) && AbstractActiveLookup.class.isAssignableFrom(getPersistentClass())) {
			whereClauseItems.add("l.active = true");
		}
		// An empty exclusion list adds no condition, which also keeps an empty in-list out of the
		// query.
		if (!excludedCodes.isEmpty()) {
			whereClauseItems.add("l.code not in (:excludedCodes)");
			params.put("excludedCodes", excludedCodes);
		}
		// Order comes from T's natural ordering in the TreeSet, not from the query.
		return new TreeSet<>(constructQuery(em, sb, whereClauseItems, params, null).getResultList());
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<T> findAll()
	{
		// Unlike findAllSorted, this returns a List ordered in the query by sortOrder, then code.
		return query("from " + getPersistentClassName() + " l order by l.sortOrder, l.code").getResultList();
	}
}
