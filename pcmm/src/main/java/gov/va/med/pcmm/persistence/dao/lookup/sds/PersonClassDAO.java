package gov.va.med.pcmm.persistence.dao.lookup.sds;

import gov.va.med.pcmm.model.lookup.sds.PersonClass;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

/**
 * DAO of the person classes (provider types) of the standard data service.
 */
public interface PersonClassDAO extends GenericSortedDAO<PersonClass>
{
	/**
	 * @return the person class with the VA code, or null
	 */
	PersonClass findByVaCode(String vaCode);
}
