/*
 * Gives Spring a repository for team status timeline events, using only the operations inherited
 * from the sorted generic Hibernate DAO.
 */
package gov.va.med.pcmm.persistence.impl.team;

import gov.va.med.pcmm.model.team.TeamStatusTimelineEvent;
import gov.va.med.pcmm.persistence.dao.team.TeamStatusTimelineEventDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import org.springframework.stereotype.Repository;

@Repository
public class TeamStatusTimelineEventDAOImpl extends GenericHibernateSortedDAOImpl<TeamStatusTimelineEvent> implements TeamStatusTimelineEventDAO
{
}
