package gov.va.med.pcmm.persistence.dao;

import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.util.Collection;
import java.util.Map;

/**
 * The operations of every entity DAO: find by primary key (optionally fetching associations), save, delete,
 * refresh.
 */
public interface GenericSortedDAO<T>
{
	/**
	 * @return the entity with the id, or null if there is none
	 */
	T findByPrimaryKey(long id, QueryCustomization... customization);

	/**
	 * @return the entity with the id
	 * @throws javax.persistence.EntityNotFoundException if there is none
	 */
	T findRequiredByPrimaryKey(long id, QueryCustomization... customization);

	/**
	 * @return the entities found with the ids, by id (ids with no entity are left out)
	 */
	Map<Long, T> findByPrimaryKeys(Collection<Long> ids, QueryCustomization... customization);

	/**
	 * @return the entities with the ids, by id
	 * @throws javax.persistence.EntityNotFoundException if an id has no entity
	 */
	Map<Long, T> findRequiredByPrimaryKeys(Collection<Long> ids, QueryCustomization... customization);

	/**
	 * Saves a new entity or the changes of an existing one.
	 *
	 * @return the managed entity
	 */
	T saveOrUpdate(T entity);

	/**
	 * Deletes the entity with the id, if there is one.
	 */
	void delete(long id);

	/**
	 * Reloads the entity's state from the database.
	 */
	void refresh(T entity);

	/**
	 * Writes the pending changes to the database, then reloads the entity's state from it.
	 */
	void flushAndRefresh(T entity);
}
