package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.AutoInactivateExtendReason;
import gov.va.med.pcmm.persistence.dao.lookup.LookupDAO;

/**
 * DAO of the auto-inactivation extension reason lookup.
 */
public interface AutoInactivateExtendReasonDAO extends LookupDAO<AutoInactivateExtendReason, AutoInactivateExtendReason.AutoInactivateExtendReasonType>
{
}
