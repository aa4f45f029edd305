package gov.va.med.pcmm.persistence.dao.patient;

import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

/**
 * DAO of the PCMM patients.
 */
public interface PatientDAO extends GenericSortedDAO<Patient>
{
	/**
	 * @return the patient with the ICN (MVI's integration control number), or null
	 */
	Patient findByICN(String icn);
}
