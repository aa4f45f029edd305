/*
 * Gives each entity DAO its primary-key lookups, saves, deletes and refreshes over the inherited
 * EntityManager em, with the entity class read once by reflection in the constructor. Lookups
 * without customization go straight to em.find. Lookups with customization build an HQL select by
 * id through findByIds and constructQuery, so the joins that the customization appends are
 * applied. The map finders keep the caller's id order and leave out unknown ids, while the
 * required variants throw EntityNotFoundException instead.
 */
package gov.va.med.pcmm.persistence.impl;

import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;
import gov.va.med.pcmm.persistence.impl.views.AbstractDerivedPersistentDAOImpl;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Base of the DAOs of the PCMM entities: the entity class comes from the type argument of the subclass.
 */
public abstract class GenericHibernateSortedDAOImpl<T> extends AbstractDerivedPersistentDAOImpl implements GenericSortedDAO<T>
{
	private final Class<T> persistentClass;

	/**
	 * Takes the entity class from the first type argument given in the subclass's hierarchy.
	 */
	@SuppressWarnings("unchecked")
	protected GenericHibernateSortedDAOImpl()
	{
		// Walks up from the runtime class until it reaches a superclass declared with a concrete
		// class as its first type argument. For example, BinaryObjectDAOImpl stops at once on
		// GenericHibernateSortedDAOImpl<BinaryObject>. A chain that never binds T to a class would
		// run past Object and fail with a NullPointerException.
		Class<?> c = getClass();
		while (!(c.getGenericSuperclass() instanceof ParameterizedType)
			|| !(((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0] instanceof Class)) {
			c = c.getSuperclass();
		}
		persistentClass = (Class<T>) ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
	}

	protected Class<T> getPersistentClass()
	{
		return persistentClass;
	}

	/**
	 * @return the entity name that the HQL of this DAO selects from
	 */
	public String getPersistentClassName()
	{
		return persistentClass.getName();
	}

	@Override
	public T findByPrimaryKey(long id, QueryCustomization... customization)
	{
		// Without customization, em.find is used, which can return an instance the persistence
		// context has already loaded.
		if (ArrayUtils.isEmpty(customization)) {
			return em.find(persistentClass, id);
		}
		// With customization, a query for one id lets its joins and options apply, and it returns
		// null when the id matches nothing.
		List<T> results = findByIds(Arrays.asList(id), customization);
		return results.isEmpty() ? null : results.get(0);
	}

	@Override
	public T findRequiredByPrimaryKey(long id, QueryCustomization... customization)
	{
		T result = findByPrimaryKey(id, customization);
		if (result == null) {
			throw new EntityNotFoundException(persistentClass.getSimpleName() + " " + id + " not found");
		}
		return result;
	}

	@Override
	public Map<Long, T> findByPrimaryKeys(Collection<Long> ids, QueryCustomization... customization)
	{
		Map<Long, T> byId = new HashMap<>();
		// Returns early so that no query with an empty IN list is built.
		if (ids.isEmpty()) {
			return byId;
		}
		for (T t : findByIds(ids, customization)) {
			byId.put(getId(t), t);
		}
		// Rebuilds the map in the order of ids, skipping ids not found, and duplicate ids give one
		// entry. For example, ids [5, 3, 5] with only 5 found gives {5}.
		Map<Long, T> results = new LinkedHashMap<>();
		for (Long id : ids) {
			if (byId.containsKey(id)) {
				results.put(id, byId.get(id));
			}
		}
		return results;
	}

	@Override
	public Map<Long, T> findRequiredByPrimaryKeys(Collection<Long> ids, QueryCustomization... customization)
	{
		Map<Long, T> results = findByPrimaryKeys(ids, customization);
		// Compares with the distinct count so that duplicate ids are not counted as missing. For
		// example, [5, 5] with 5 found passes.
		if (results.size() < new HashSet<>(ids).size()) {
			List<Long> missing = new ArrayList<>(ids);
			missing.removeAll(results.keySet());
			throw new EntityNotFoundException(persistentClass.getSimpleName() + " " + missing + " not found");
		}
		return results;
	}

	@SuppressWarnings("unchecked")
	private List<T> findByIds(Collection<Long> ids, QueryCustomization... customization)
	{
		// distinct removes the repeated rows that fetch joins of a collection would produce. Only
		// the first customization appends joins, but all of them are passed on to constructQuery.
		StringBuilder sb = new StringBuilder("select distinct e from ").append(getPersistentClassName()).append(" e");
		if (ArrayUtils.isNotEmpty(customization)) {
			customization[0].appendRemainingJoins(sb, "e");
		}
		Map<String, Object> params = new HashMap<>();
		params.put("ids", ids);
		return constructQuery(em, sb, Arrays.asList("e.id in (:ids)"), params, null, customization).getResultList();
	}

	private Long getId(T entity)
	{
		// Reads the identifier through the persistence unit, and the cast requires the entity's id
		// to be a Long.
		return (Long) em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity);
	}

	@Override
	public T saveOrUpdate(T entity)
	{
		// A managed entity needs no call, because its changes are written at flush, so it is
		// returned as it is.
		if (em.contains(entity)) {
			flushIfDebug();
			return entity;
		}
		// No id yet means a new entity, and persist makes this same instance managed.
		if (getId(entity) == null) {
			em.persist(entity);
			flushIfDebug();
			return entity;
		}
		// A detached entity is copied onto a managed one, so callers must use the returned
		// instance and not the one they passed in.
		T merged = em.merge(entity);
		flushIfDebug();
		return merged;
	}

	@Override
	public void delete(long id)
	{
		// Deleting an unknown id does nothing instead of failing.
		T entity = em.find(persistentClass, id);
		if (entity != null) {
			em.remove(entity);
			flushIfDebug();
		}
	}

	@Override
	public void refresh(T entity)
	{
		em.refresh(entity);
	}

	@Override
	public void flushAndRefresh(T entity)
	{
		// Flushes first so that pending changes reach the database and values the database
		// computes, such as those set by triggers, are read back by refresh.
		em.flush();
		em.refresh(entity);
	}
}
