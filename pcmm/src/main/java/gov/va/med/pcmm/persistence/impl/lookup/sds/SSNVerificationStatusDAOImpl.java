/*
 * Makes SSN verification status lookup rows available through the generic lookup DAO. It is typed
 * by the entity and its nested SSNVerificationStatusType, and it adds no queries of its own.
 */
package gov.va.med.pcmm.persistence.impl.lookup.sds;

import gov.va.med.pcmm.model.lookup.SSNVerificationStatus;
import gov.va.med.pcmm.persistence.dao.lookup.sds.SSNVerificationStatusDAO;
import gov.va.med.pcmm.persistence.impl.lookup.GenericLookupDAOImpl;

import org.springframework.stereotype.Repository;

@Repository
public class SSNVerificationStatusDAOImpl extends GenericLookupDAOImpl<SSNVerificationStatus, SSNVerificationStatus.SSNVerificationStatusType> implements SSNVerificationStatusDAO
{
}
