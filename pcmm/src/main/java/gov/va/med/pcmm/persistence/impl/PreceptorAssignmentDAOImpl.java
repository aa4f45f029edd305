/*
 * Finds preceptor assignments, each linking a preceptor entry to a preceptee entry, by any mix of
 * team, staff, positions and dates. It also groups the assignments active on a date by position.
 * findByCriteria adds one condition per non-null argument and passes them to constructQuery.
 * findByPositionsAndDate calls findByCriteria with the either-side position filter and builds each
 * requested position's preceptor and preceptees.
 */
package gov.va.med.pcmm.persistence.impl;

import gov.va.med.pcmm.model.PreceptorAssignment;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.dao.PositionPreceptorSearchResult;
import gov.va.med.pcmm.persistence.dao.PreceptorAssignmentDAO;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PreceptorAssignmentDAOImpl extends GenericHibernateSortedDAOImpl<PreceptorAssignment> implements PreceptorAssignmentDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public List<PreceptorAssignment> findByCriteria(Long teamId, Long preceptorStaffId, Long precepteeStaffId, Collection<Long> preceptorPositionIds,
		Collection<Long> precepteePositionIds, Collection<Long> preceptorOrPrecepteePositionIds, DateCriteria dateCriteria)
	{
		// The fetch joins load both sides in the same query, and the conditions below filter on
		// the aliases pr and pe.
		StringBuilder sb = new StringBuilder("select pa from ").append(PreceptorAssignment.class.getName())
			.append(" pa join fetch pa.preceptor pr join fetch pa.preceptee pe");
		List<String> whereClauseItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		if (teamId != null) {
			whereClauseItems.add("pr.team.id = :teamId");
			params.put("teamId", teamId);
		}
		if (preceptorStaffId != null) {
			whereClauseItems.add("pr.staff.id = :preceptorStaffId");
			params.put("preceptorStaffId", preceptorStaffId);
		}
		if (precepteeStaffId != null) {
			whereClauseItems.add("pe.staff.id = :precepteeStaffId");
			params.put("precepteeStaffId", precepteeStaffId);
		}
		// A null collection skips this filter, while a non-null one is always applied, even when
		// it is empty.
		if (preceptorPositionIds != null) {
			whereClauseItems.add("pr.position.id in (:preceptorPositionIds)");
			params.put("preceptorPositionIds", preceptorPositionIds);
		}
		if (precepteePositionIds != null) {
			whereClauseItems.add("pe.position.id in (:precepteePositionIds)");
			params.put("precepteePositionIds", precepteePositionIds);
		}
		// Matches an assignment where either side holds one of the positions, using one named
		// parameter for both IN tests.
		if (preceptorOrPrecepteePositionIds != null) {
			whereClauseItems.add("pr.position.id in (:positionIds) or pe.position.id in (:positionIds)");
			params.put("positionIds", preceptorOrPrecepteePositionIds);
		}
		// The dates are compared with the assignment's own start and end dates.
		if (dateCriteria != null) {
			dateCriteria.append(whereClauseItems, params, "pa.startDate", "pa.endDate", noFunctionCalls);
		}
		return constructQuery(em, sb, whereClauseItems, params, null).getResultList();
	}

	@Override
	public Map<Long, PositionPreceptorSearchResult> findByPositionsAndDate(Collection<Long> positionIds, ZonedDateTime date)
	{
		// Entries follow the order in which the query returns assignments, and a position with no
		// active assignment gets no entry.
		Map<Long, PositionPreceptorSearchResult> results = new LinkedHashMap<>();
		if (positionIds.isEmpty()) {
			return results;
		}
		// One query fetches the assignments active on the date where either side holds a requested
		// position, so a single assignment can fill two entries.
		for (PreceptorAssignment pa : findByCriteria(null, null, null, null, null, positionIds, DateCriteria.activeAsOfDate(date))) {
			Long precepteePositionId = pa.getPreceptee().getPosition().getId();
			// When the preceptee's position was requested, the preceptor becomes that position's
			// preceptor. If several active assignments share a preceptee position, the last one
			// read wins.
			if (positionIds.contains(precepteePositionId)) {
				results.computeIfAbsent(precepteePositionId, k -> new PositionPreceptorSearchResult()).setPreceptor(pa.getPreceptor());
			}
			Long preceptorPositionId = pa.getPreceptor().getPosition().getId();
			// When the preceptor's position was requested, the preceptee is added to its list. For
			// example, positions {1, 2} and an assignment from preceptor position 1 to preceptee
			// position 2 give 2 its preceptor and 1 one preceptee.
			if (positionIds.contains(preceptorPositionId)) {
				results.computeIfAbsent(preceptorPositionId, k -> new PositionPreceptorSearchResult()).getPreceptees().add(pa.getPreceptee());
			}
		}
		return results;
	}
}
