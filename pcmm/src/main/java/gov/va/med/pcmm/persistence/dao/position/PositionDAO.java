package gov.va.med.pcmm.persistence.dao.position;

import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

/**
 * DAO of the team positions.
 */
public interface PositionDAO extends GenericSortedDAO<Position>
{
	/**
	 * @return per primary care team id (of those given), its positions active on the date whose team role is a
	 *         direct care provider role of primary care, each with the staff assigned to it on the date if any
	 */
	Map<Long, List<PositionAndStaffAssignment>> findDirectCarePositionsAndOptionalStaffAssignmentsForPrimaryCareTeamsAsOfDate(ZonedDateTime date,
		List<Long> teamIds);

	/**
	 * @return the position of the primary care team active on the date whose team role is a primary care
	 *         provider role (the one with staff assigned on the date first), or null
	 */
	Position findPCPPositionForPrimaryCareTeamAsOfDate(ZonedDateTime date, long teamId);
}
