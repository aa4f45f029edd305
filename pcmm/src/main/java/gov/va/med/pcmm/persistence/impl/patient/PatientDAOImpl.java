/*
 * Looks up a patient by ICN.
 */
package gov.va.med.pcmm.persistence.impl.patient;

import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.persistence.dao.patient.PatientDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PatientDAOImpl extends GenericHibernateSortedDAOImpl<Patient> implements PatientDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public Patient findByICN(String icn)
	{
		// If several patients share an ICN, the first row returned is used. Because the query has
		// no order by, which row comes first is not set. When nothing matches, null is returned.
		List<Patient> results = query("from " + getPersistentClassName() + " p where p.ICN = :icn").setParameter("icn", icn).getResultList();
		return results.isEmpty() ? null : results.get(0);
	}
}
