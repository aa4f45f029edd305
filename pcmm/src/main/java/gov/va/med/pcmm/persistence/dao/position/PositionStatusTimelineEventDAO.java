package gov.va.med.pcmm.persistence.dao.position;

import gov.va.med.pcmm.model.position.PositionStatusTimelineEvent;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

/**
 * DAO of the status events of the positions.
 */
public interface PositionStatusTimelineEventDAO extends GenericSortedDAO<PositionStatusTimelineEvent>
{
}
