/*
 * Gives Spring a repository for position status timeline events, relying entirely on the inherited
 * sorted generic Hibernate DAO.
 */
package gov.va.med.pcmm.persistence.impl.position;

import gov.va.med.pcmm.model.position.PositionStatusTimelineEvent;
import gov.va.med.pcmm.persistence.dao.position.PositionStatusTimelineEventDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import org.springframework.stereotype.Repository;

@Repository
public class PositionStatusTimelineEventDAOImpl extends GenericHibernateSortedDAOImpl<PositionStatusTimelineEvent> implements PositionStatusTimelineEventDAO
{
}
