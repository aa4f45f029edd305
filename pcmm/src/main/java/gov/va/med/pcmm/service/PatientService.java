package gov.va.med.pcmm.service;

/**
 * Patients.
 */
public interface PatientService
{
	/**
	 * Deletes the patient with its VistA records and alerts.
	 */
	public void delete(long patientId);
}
