/*
 * Finds one PersonClass by its VA code.
 */
package gov.va.med.pcmm.persistence.impl.lookup.sds;

import gov.va.med.pcmm.model.lookup.sds.PersonClass;
import gov.va.med.pcmm.persistence.dao.lookup.sds.PersonClassDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PersonClassDAOImpl extends GenericHibernateSortedDAOImpl<PersonClass> implements PersonClassDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public PersonClass findByVaCode(String vaCode)
	{
		// vaCode is matched exactly with no ordering, so among duplicates the first row returned
		// wins, and no match yields null.
		List<PersonClass> results = query("from " + getPersistentClassName() + " p where p.vaCode = :vaCode").setParameter("vaCode", vaCode)
			.getResultList();
		return results.isEmpty() ? null : results.get(0);
	}
}
