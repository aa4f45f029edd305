/*
 * Searches staff assignments by optional station, team roles, care types, date window, staff and
 * position, and fetches each staff member in the same query. Each non-null filter adds a condition
 * and its parameter, with LookupCriteria and DateCriteria adding their own. constructQuery then
 * builds and runs the query.
 */
package gov.va.med.pcmm.persistence.impl.staffAssignment;

import gov.va.med.pcmm.model.lookup.CareType.CareTypeValue;
import gov.va.med.pcmm.model.lookup.TeamRole.TeamRoleType;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.staffAssignment.StaffAssignmentDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Repository;

@Repository
public class StaffAssignmentDAOImpl extends GenericHibernateSortedDAOImpl<StaffAssignment> implements StaffAssignmentDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public List<StaffAssignment> findByCriteria(String sta3n, LookupCriteria<TeamRoleType> teamRoles, LookupCriteria<CareTypeValue> careTypes,
		DateCriteria dateCriteria, Long staffId, Long positionId, QueryCustomization... customization)
	{
		// join fetch loads each assignment's staff along with it. Because it is an inner join,
		// assignments with no staff are left out.
		StringBuilder sb = new StringBuilder("select sa from ").append(getPersistentClassName()).append(" sa join fetch sa.staff");
		// Only the first customization is used. The default orders by start date.
		QueryCustomization c = ArrayUtils.isNotEmpty(customization) ? customization[0] : new QueryCustomization().setOrderBy("sa.startDate");
		c.appendRemainingJoins(sb, "sa");
		List<String> whereClauseItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		if (sta3n != null) {
			// Station and care type are read through the assignment's team, and role through its
			// position, not through the staff member.
			whereClauseItems.add("sa.team.sta3n = :sta3n");
			params.put("sta3n", sta3n);
		}
		if (teamRoles != null) {
			teamRoles.append(whereClauseItems, params, "sa.position.teamRole.code");
		}
		if (careTypes != null) {
			careTypes.append(whereClauseItems, params, "sa.team.careType.code");
		}
		if (dateCriteria != null) {
			// The date window tests the staff assignment's own start and end dates.
			dateCriteria.append(whereClauseItems, params, "sa.startDate", "sa.endDate", noFunctionCalls);
		}
		if (staffId != null) {
			whereClauseItems.add("sa.staff.id = :staffId");
			params.put("staffId", staffId);
		}
		if (positionId != null) {
			whereClauseItems.add("sa.position.id = :positionId");
			params.put("positionId", positionId);
		}
		return constructQuery(em, sb, whereClauseItems, params, null, c).getResultList();
	}
}
