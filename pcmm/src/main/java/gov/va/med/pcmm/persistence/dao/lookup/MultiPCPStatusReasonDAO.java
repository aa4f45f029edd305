package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.MultiPCPStatusReason;
import gov.va.med.pcmm.persistence.dao.lookup.LookupDAO;

/**
 * DAO of the multi-PCP status reason lookup.
 */
public interface MultiPCPStatusReasonDAO extends LookupDAO<MultiPCPStatusReason, MultiPCPStatusReason.MultiPCPStatusReasonType>
{
}
