/*
 * Implements SecurityDAO over CISSUser. The name lookup and the station and role search run JPQL
 * through the inherited query helper and persistent class name, while the key lookup goes to the
 * entity manager directly.
 */
package gov.va.med.ciss.persistent.impl;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.persistent.SecurityDAO;
import gov.va.med.fw.model.EntityKey;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class SecurityDAOImpl extends GenericHibernateSortedDAOImpl<CISSUser> implements SecurityDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public CISSUser getUserByName(String name)
	{
		List<CISSUser> users = query("from " + getPersistentClassName() + " u where u.name = :name")
			.setParameter("name", name)
			.getResultList();
		// No order is given, so if several users share a name the first row the database returns
		// wins; no match gives null.
		return users.isEmpty() ? null : users.get(0);
	}

	@Override
	public CISSUser getUserByKey(EntityKey<CISSUser> key)
	{
		// The key value is printed to a string and parsed as a Long, so a key whose value is not
		// numeric throws NumberFormatException.
		return em.find(key.getEntityClass(), Long.valueOf(key.getKeyValue().toString()));
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<CISSUser> findUsersWithRolesAtStations(Collection<Long> stationIds, Collection<String> roleNames)
	{
		// Joining duty stations and roles yields one row per station and role pair, so distinct
		// keeps each user once. A user matches when any one of their stations and any one of their
		// roles fall in the lists.
		return query("select distinct u from " + getPersistentClassName() + " u join u.dutyStations ds join u.roles ur"
			+ " where ds.facility.identifier in (:stationIds) and ur.role.name in (:roleNames)")
			.setParameter("stationIds", stationIds)
			.setParameter("roleNames", roleNames)
			.getResultList();
	}
}
