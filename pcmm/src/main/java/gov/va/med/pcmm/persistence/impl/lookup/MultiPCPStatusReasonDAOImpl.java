/*
 * Adds no queries; MultiPCPStatusReason rows come through the inherited code lookups keyed by
 * MultiPCPStatusReasonType.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.MultiPCPStatusReason;
import gov.va.med.pcmm.persistence.dao.lookup.MultiPCPStatusReasonDAO;

import org.springframework.stereotype.Repository;

@Repository
public class MultiPCPStatusReasonDAOImpl extends GenericLookupDAOImpl<MultiPCPStatusReason, MultiPCPStatusReason.MultiPCPStatusReasonType> implements MultiPCPStatusReasonDAO
{
}
