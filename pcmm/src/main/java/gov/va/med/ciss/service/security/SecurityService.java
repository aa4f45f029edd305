package gov.va.med.ciss.service.security;

import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.fw.security.UserPrincipal;

import java.util.Map;
import java.util.Set;

/**
 * Finds the users who hold roles at stations.
 */
public interface SecurityService
{
	/**
	 * @return for each location, the users with one of the roles (by role name) whose duty stations include it
	 * (an empty set when none has)
	 */
	public Map<VAFacility, Set<UserPrincipal<?>>> getUsersAssignedToRoles(Set<VAFacility> locations, Set<String> appRoleNames);
}
