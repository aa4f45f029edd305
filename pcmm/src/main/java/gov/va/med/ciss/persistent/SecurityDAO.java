package gov.va.med.ciss.persistent;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.fw.model.EntityKey;

import java.util.Collection;
import java.util.List;

/**
 * DAO of the CISS users (with their roles, permissions and stations).
 */
public interface SecurityDAO
{
	/**
	 * @return the user with the user name, or null
	 */
	CISSUser getUserByName(String name);

	/**
	 * @return the user the key names, or null
	 */
	CISSUser getUserByKey(EntityKey<CISSUser> key);

	/**
	 * @return the users with a duty station among the stations and a role among the role names
	 */
	List<CISSUser> findUsersWithRolesAtStations(Collection<Long> stationIds, Collection<String> roleNames);
}
