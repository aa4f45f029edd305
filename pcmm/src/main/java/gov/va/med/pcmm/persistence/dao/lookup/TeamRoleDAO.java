package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.TeamRole;
import gov.va.med.pcmm.persistence.dao.lookup.LookupDAO;

/**
 * DAO of the team role lookup.
 */
public interface TeamRoleDAO extends LookupDAO<TeamRole, TeamRole.TeamRoleType>
{
}
