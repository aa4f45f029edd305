/*
 * Deletes a patient along with the alerts that refer to it.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.pcmm.service.PatientService;
import gov.va.med.pcmm.service.alert.AlertService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PatientServiceImpl extends AbstractPCMMServiceImpl implements PatientService
{
	@Autowired
	private AlertService alertService;

	@Override
	public void delete(long patientId)
	{
		// Alerts are matched on the patient id alone, with every other criterion left null, and
		// they are removed before the patient itself.
		alertService.deleteByCriteria(null, null, null, null, patientId, null, null, null);
		patientDAO.delete(patientId);
	}
}
