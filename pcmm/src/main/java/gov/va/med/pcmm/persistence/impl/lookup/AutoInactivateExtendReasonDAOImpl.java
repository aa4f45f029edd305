/*
 * Adds no queries of its own; each lookup comes from GenericLookupDAOImpl, typed to
 * AutoInactivateExtendReason and its AutoInactivateExtendReasonType enum.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.AutoInactivateExtendReason;
import gov.va.med.pcmm.persistence.dao.lookup.AutoInactivateExtendReasonDAO;

import org.springframework.stereotype.Repository;

@Repository
public class AutoInactivateExtendReasonDAOImpl extends GenericLookupDAOImpl<AutoInactivateExtendReason, AutoInactivateExtendReason.AutoInactivateExtendReasonType> implements AutoInactivateExtendReasonDAO
{
}
