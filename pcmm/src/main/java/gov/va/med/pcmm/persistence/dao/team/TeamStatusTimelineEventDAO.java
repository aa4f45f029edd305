package gov.va.med.pcmm.persistence.dao.team;

import gov.va.med.pcmm.model.team.TeamStatusTimelineEvent;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

/**
 * DAO of the team status changes (the team's timeline).
 */
public interface TeamStatusTimelineEventDAO extends GenericSortedDAO<TeamStatusTimelineEvent>
{
}
