/*
 * Declares the per-patient steps of the auto-inactivation job; three of them return a Future, so a
 * caller can start them and collect the assignment or date later.
 */
package gov.va.med.pcmm.service;

import gov.va.med.ciss.model.rpc.PcmmPatientEvent;
import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.pcmm.model.VistaStationData;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResultItem;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.service.scheduledJobs.EncounterInfo;
import gov.va.med.pcmm.service.validation.ServiceValidationException;

import java.time.ZonedDateTime;
import java.util.SortedSet;
import java.util.concurrent.Future;

/**
 * The per-patient steps of the patient auto-inactivation job: VistA patient events (death and its
 * revocation), encounter dates, stale and expired primary care assignments.
 */
public interface PatientAutoInactivationService
{
	/**
	 * Declared to throw Exception, so callers must handle any checked exception here, not only
	 * ServiceValidationException.
	 */
	public Patient processPatientEventFlaggedByVista(PcmmPatientEvent patientEvent, JobExecutionResult jobExecutionResult, VistaStationData vsd) throws Exception;
	public Future<PatientAssignment> processNewEncounterDatesForPatientAssignment(long patientAssignmentId, SortedSet<EncounterInfo> encounterDatesWithTeamletMember, JobExecutionResult result, JobExecutionResultItem item, CISSUser user) throws ServiceValidationException;
	/**
	 * Returns the PatientAssignment directly instead of a Future, and adds a reprocess flag to the
	 * arguments of the Future-returning method above.
	 */
	public PatientAssignment processNewEncounterDatesForPatientAssignmentImpl(long patientAssignmentId, SortedSet<EncounterInfo> encounterDatesWithTeamletMember, JobExecutionResult result, JobExecutionResultItem item, CISSUser user, boolean reprocess) throws ServiceValidationException;
	/**
	 * Takes two month limits as ints, one for the first encounter and one for the gap between
	 * encounters, and declares no checked exception.
	 */
	public Future<ZonedDateTime> flagStalePrimaryCarePatientAssignment(String stationNumber, PatientAssignment staleAssignment, int maxMonthsAllowedForFirstEncounter, int maxMonthsAllowedBetweenEncounters);
	public Future<ZonedDateTime> inactivateExpiredPrimaryCarePatientAssignment(long patientAssignmentId) throws ServiceValidationException;
}
