package gov.va.med.pcmm.persistence.dao.staffAssignment;

import gov.va.med.pcmm.model.lookup.CareType.CareTypeValue;
import gov.va.med.pcmm.model.lookup.TeamRole.TeamRoleType;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.util.List;

/**
 * DAO of the staff's assignments to team positions.
 */
public interface StaffAssignmentDAO extends GenericSortedDAO<StaffAssignment>
{
	/**
	 * @return the staff assignments matching every criteria given (null criteria are not applied): the team's
	 *         VistA system, the position's team role, the team's care type, the dates, the staff, the position
	 */
	List<StaffAssignment> findByCriteria(String sta3n, LookupCriteria<TeamRoleType> teamRoles, LookupCriteria<CareTypeValue> careTypes,
		DateCriteria dateCriteria, Long staffId, Long positionId, QueryCustomization... customization);
}
