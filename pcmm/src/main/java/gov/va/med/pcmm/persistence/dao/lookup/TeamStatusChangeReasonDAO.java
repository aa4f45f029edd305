package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.TeamStatusChangeReason;
import gov.va.med.pcmm.persistence.dao.lookup.LookupDAO;

/**
 * DAO of the team status change reason lookup.
 */
public interface TeamStatusChangeReasonDAO extends LookupDAO<TeamStatusChangeReason, TeamStatusChangeReason.TeamStatusChangeReasonType>
{
}
