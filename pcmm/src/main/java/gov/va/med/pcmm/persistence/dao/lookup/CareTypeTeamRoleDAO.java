package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.CareTypeTeamRole;
import gov.va.med.pcmm.model.lookup.TeamRole;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

import java.util.Comparator;

/**
 * DAO of the team roles allowed per care type.
 */
public interface CareTypeTeamRoleDAO extends GenericSortedDAO<CareTypeTeamRole>
{
	/**
	 * @return a comparator ordering team roles as the care type lists them (roles it does not list come last,
	 *         in their own order)
	 */
	Comparator<TeamRole> getTeamRoleComparatorForCareType(CareType.CareTypeValue careType);
}
