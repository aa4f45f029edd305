package gov.va.med.pcmm.persistence.dao;

import gov.va.med.pcmm.model.PreceptorAssignment;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * DAO of the preceptor assignments (a staff assignment precepting another on the same team).
 */
public interface PreceptorAssignmentDAO extends GenericSortedDAO<PreceptorAssignment>
{
	/**
	 * @return the preceptor assignments matching every criteria given (null criteria are not applied)
	 * @param preceptorPositionIds positions of the preceptor
	 * @param precepteePositionIds positions of the preceptee
	 * @param preceptorOrPrecepteePositionIds positions of either
	 */
	List<PreceptorAssignment> findByCriteria(Long teamId, Long preceptorStaffId, Long precepteeStaffId, Collection<Long> preceptorPositionIds,
		Collection<Long> precepteePositionIds, Collection<Long> preceptorOrPrecepteePositionIds, DateCriteria dateCriteria);

	/**
	 * @return per position id (of those given) with a preceptor assignment active on the date, the preceptor of
	 *         its staff and the staff it precepts
	 */
	Map<Long, PositionPreceptorSearchResult> findByPositionsAndDate(Collection<Long> positionIds, ZonedDateTime date);
}
