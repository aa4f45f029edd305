/*
 * Finds the primary care intensity record tied to a given Institution entity.
 */
package gov.va.med.pcmm.persistence.impl.lookup;

import gov.va.med.pcmm.model.lookup.PrimaryCareIntensity;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.persistence.dao.lookup.PrimaryCareIntensityDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PrimaryCareIntensityDAOImpl extends GenericHibernateSortedDAOImpl<PrimaryCareIntensity> implements PrimaryCareIntensityDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public PrimaryCareIntensity findByInstitution(Institution institution)
	{
		// Matches on the institution entity itself. Ordering by id makes the lowest-id row win
		// when several exist, and no match yields null.
		List<PrimaryCareIntensity> results = query("select p from " + getPersistentClassName() + " p where p.institution = :institution order by p.id")
			.setParameter("institution", institution)
			.getResultList();
		return results.isEmpty() ? null : results.get(0);
	}
}
