package gov.va.med.pcmm.persistence.dao.lookup;

import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.persistence.dao.lookup.LookupDAO;

/**
 * DAO of the PCMM status (active / inactive) lookup.
 */
public interface PcmmStatusDAO extends LookupDAO<PCMMStatus, PCMMStatus.PCMMStatusType>
{
}
