package gov.va.med.pcmm.persistence.dao.lookup.sds;

import gov.va.med.pcmm.model.lookup.sds.Gender;
import gov.va.med.pcmm.persistence.dao.lookup.LookupDAO;

/**
 * DAO of the gender lookup.
 */
public interface GenderDAO extends LookupDAO<Gender, Gender.GenderType>
{
}
