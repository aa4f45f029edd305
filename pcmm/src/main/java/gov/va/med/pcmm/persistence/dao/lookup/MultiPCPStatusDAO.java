package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.MultiPCPStatus;
import gov.va.med.pcmm.persistence.dao.lookup.LookupDAO;

/**
 * DAO of the multi-PCP status lookup.
 */
public interface MultiPCPStatusDAO extends LookupDAO<MultiPCPStatus, MultiPCPStatus.MultiPCPStatusType>
{
}
