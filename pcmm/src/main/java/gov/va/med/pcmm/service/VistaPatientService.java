/*
 * Declares the service contract for VistA patients: saving a record, updating selected fields by
 * id, marking patients for CPRS header synchronization by id list, staff, assignment, time window
 * or station, and calculating and syncing one patient's header, with the result returned as a
 * Future that yields a map.
 */
package gov.va.med.pcmm.service;

import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.patient.VistaPatient;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Future;

public interface VistaPatientService {

	public VistaPatient saveOrUpdateVistaPatient(VistaPatient vistaPatient);
	/**
	 * The boxed Integer and Boolean parameters let callers pass null, unlike the primitive id and
	 * flag.
	 */
	public int updateFields(long vistaPatientId, boolean incrementVersion, Integer requiredVersion, String cprsHeaderLine, Boolean cprsHeaderLineSynchronizationNeeded, ZonedDateTime cprsHeaderLastSynchronizedDate);
	public void flagLaterForCPRSHeaderSyncByCriteria(Collection<Long> patientIds);
	public int flagNowForCPRSHeaderSyncByCriteria(Collection<Long> patientIds);
	public int flagForCPRSHeaderSyncByCriteria(Long directCareStaffId, Long directCareStaffAssignmentId, ZonedDateTime staffAssignmentEventAfter, ZonedDateTime staffAssignmentEventBefore, ZonedDateTime directCareStaffAssignmentActiveAsOf, String sta3n);
	public int flagForCPRSHeaderSyncForStaffAssignment(StaffAssignment staffAssignment);
	public Future<Map<String, Object>> calculateAndSyncCPRSHeader(JobExecutionResult jobExecutionResult, long vistaPatientId, boolean forceSynchronization);
}
