package gov.va.med.pcmm.persistence.dao.lookup.sds;

import gov.va.med.pcmm.model.lookup.SSNVerificationStatus;
import gov.va.med.pcmm.persistence.dao.lookup.LookupDAO;

/**
 * DAO of the SSN verification status lookup.
 */
public interface SSNVerificationStatusDAO extends LookupDAO<SSNVerificationStatus, SSNVerificationStatus.SSNVerificationStatusType>
{
}
