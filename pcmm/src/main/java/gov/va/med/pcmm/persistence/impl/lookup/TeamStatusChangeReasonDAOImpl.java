/*
 * Adds no queries; TeamStatusChangeReason rows come through the inherited code lookups keyed by
 * TeamStatusChangeReasonType.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.TeamStatusChangeReason;
import gov.va.med.pcmm.persistence.dao.lookup.TeamStatusChangeReasonDAO;

import org.springframework.stereotype.Repository;

@Repository
public class TeamStatusChangeReasonDAOImpl extends GenericLookupDAOImpl<TeamStatusChangeReason, TeamStatusChangeReason.TeamStatusChangeReasonType> implements TeamStatusChangeReasonDAO
{
}
