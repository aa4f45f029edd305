/*
 * Collects, for each requested facility, the users holding any of the named roles there. It seeds
 * an empty set per facility, fetches all matching users in one DAO query over every facility id,
 * then files each user under each of their duty-station facilities that is a key of the result.
 * User duty stations are read inside the same read-only transaction as the query.
 */
package gov.va.med.ciss.service.security;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.model.security.DutyStation;
import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.ciss.persistent.SecurityDAO;
import gov.va.med.fw.security.UserPrincipal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the users, their roles and duty stations through SecurityDAO.
 */
@Service
public class SecurityServiceImpl implements SecurityService
{
	@Autowired
	private SecurityDAO securityDAO;

	@Override
	@Transactional(readOnly = true)
	public Map<VAFacility, Set<UserPrincipal<?>>> getUsersAssignedToRoles(Set<VAFacility> locations, Set<String> appRoleNames)
	{
		Map<VAFacility, Set<UserPrincipal<?>>> result = new HashMap<>();
		List<Long> stationIds = new ArrayList<>();
		for (VAFacility location : locations) {
			// Seeding every key first keeps facilities that have no users in the result with an
			// empty set. It also lets the later lookup skip duty stations that were not requested.
			result.put(location, new LinkedHashSet<>());
			stationIds.add(location.getIdentifier());
		}
		// Returns early when either list is empty, so the query never runs with an empty IN list.
		if (stationIds.isEmpty() || appRoleNames.isEmpty()) {
			return result;
		}
		for (CISSUser user : securityDAO.findUsersWithRolesAtStations(stationIds, appRoleNames)) {
			for (DutyStation dutyStation : user.getDutyStations()) {
				// The lookup relies on VAFacility equality matching the facility reached through
				// the duty station. A user assigned to two requested stations lands in both sets,
				// and the LinkedHashSet drops repeats within one set.
				Set<UserPrincipal<?>> users = result.get(dutyStation.getFacility());
				if (users != null) {
					users.add(user);
				}
			}
		}
		return result;
	}
}
