/*
 * Adds no queries; MultiPCPStatus rows come through the inherited code lookups keyed by
 * MultiPCPStatusType.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.MultiPCPStatus;
import gov.va.med.pcmm.persistence.dao.lookup.MultiPCPStatusDAO;

import org.springframework.stereotype.Repository;

@Repository
public class MultiPCPStatusDAOImpl extends GenericLookupDAOImpl<MultiPCPStatus, MultiPCPStatus.MultiPCPStatusType> implements MultiPCPStatusDAO
{
}
