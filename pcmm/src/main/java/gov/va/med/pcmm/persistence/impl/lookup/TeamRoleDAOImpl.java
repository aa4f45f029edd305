/*
 * Adds no queries; TeamRole rows come through the inherited code lookups keyed by TeamRoleType.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.TeamRole;
import gov.va.med.pcmm.persistence.dao.lookup.TeamRoleDAO;

import org.springframework.stereotype.Repository;

@Repository
public class TeamRoleDAOImpl extends GenericLookupDAOImpl<TeamRole, TeamRole.TeamRoleType> implements TeamRoleDAO
{
}
