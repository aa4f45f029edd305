/*
 * Reacts to VistA patient events and to encounter data by changing patient team assignments. A
 * recorded date of death unassigns or cancels the patient's pending and active assignments at
 * every station that shares the event station's three-digit prefix, and stores the death date on
 * the matching VistA patients. A rescinded death reactivates assignments that were ended for death
 * and clears those death dates. Changed teams are flagged for validation and VistA update, alerts
 * are raised, and a job result item records each event. Encounter processing moves last and first
 * encounter dates forward and, for primary care, shifts the start date, handles status changes and
 * clears any scheduled auto-inactivation. Stale primary care assignments get an auto-inactivation
 * date rounded to the 15th or the month end, and expired ones are unassigned as of now.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.ciss.model.rpc.PatientEventType;
import gov.va.med.ciss.model.rpc.PcmmPatientEvent;
import gov.va.med.ciss.model.rpc.VistaDate;
import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.service.PcmmService;
import gov.va.med.ehr.model.ImportLog;
import gov.va.med.ehr.persistence.EhrImportLogDAO.ImportLogType;
import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.fw.service.ServiceException;
import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.VistaStationData;
import gov.va.med.pcmm.model.alert.template.AlertTemplate.AlertTemplateType;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResultItem;
import gov.va.med.pcmm.model.lookup.JobExecutionType;
import gov.va.med.pcmm.model.lookup.JobExecutionType.JobExecutionTypeValue;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus.PatientAssignmentStatusType;
import gov.va.med.pcmm.model.lookup.PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patient.VistaPatient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignmentEncounterDecisionInfo;
import gov.va.med.pcmm.model.patientAssignment.PatientPositionAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.lookup.JobExecutionTypeDAO;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;
import gov.va.med.pcmm.persistence.queryCustomization.fieldTypes.PatientAssignmentAssociationFieldType;
import gov.va.med.pcmm.service.MultiPCPService;
import gov.va.med.pcmm.service.NonVaProviderPatientAssignmentService;
import gov.va.med.pcmm.service.PatientAssignmentService;
import gov.va.med.pcmm.service.PatientAutoInactivationService;
import gov.va.med.pcmm.service.ServiceValidationExceptionHandlerService;
import gov.va.med.pcmm.service.TeamService;
import gov.va.med.pcmm.service.VistaPatientService;
import gov.va.med.pcmm.service.alert.AlertService;
import gov.va.med.pcmm.service.batch.JobExecutionResultItemService;
import gov.va.med.pcmm.service.scheduledJobs.EncounterInfo;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.util.PersistenceUtil;
import gov.va.med.pcmm.util.SecurityUtil;
import gov.va.med.pcmm.util.StationsUtil;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Exported as a JMX managed resource, so the managed operation below can be invoked from a JMX
 * console to push a synthetic event through the same logic the VistA feed uses.
 */
@org.springframework.jmx.export.annotation.ManagedResource
@Service
public class PatientAutoInactivationServiceImpl extends AbstractPCMMServiceImpl implements PatientAutoInactivationService
{
	private static final Logger log = LoggerFactory.getLogger(PatientAutoInactivationServiceImpl.class);

	@Autowired 
	private AlertService alertService;

	@Autowired 
	private JobExecutionTypeDAO jobExecutionTypeDAO;

	@Autowired 
	private JobExecutionResultItemService jobExecutionResultItemService;

	@Autowired 
	private MultiPCPService multiPCPService;

	@Autowired
	private PatientAssignmentService patientAssignmentService;
	
	@Autowired
	private PcmmService pcmmService;
	
	@Autowired
	private TeamService teamService;
	
	@Autowired
	private VistaPatientService vistaPatientService;
	
	@Autowired
	private NonVaProviderPatientAssignmentService nonVaProviderPatientAssignmentService;
	
	/**
	 * Builds a synthetic VistA event for one patient and station and processes it inside this
	 * method's own new transaction. The result is a status string, not an exception, so a JMX
	 * caller always sees an outcome.
	 */
	@org.springframework.jmx.export.annotation.ManagedOperation(description="Use AD for DoD , AR for DoD Rescinded. Date must be formatted as MM/dd/yyyy HH:mm")
	@Transactional(propagation=Propagation.REQUIRES_NEW, rollbackFor=ServiceValidationException.class)
	public String simulateVistaEvent(long patientID, String stationNumber, String autoInactivationEventCode, String autoInactivationEventDate) throws Exception
	{
		Patient patient = patientDAO.findRequiredByPrimaryKey(patientID);
		VistaPatient vp = patient.getVistaPatientForStationNumber(stationNumber);
		if(vp == null) {
			// The event is keyed by the station-specific DFN, so a patient with no VistA record at
			// the station cannot be simulated.
			throw new Exception("The patient with ID " + patientID + " is not known at station " + stationNumber);
		}
		
		VistaStationData vsd = vistaStationDataDAO.findByStationNumber(stationNumber);

		// The shared processing reads only the station number and time zone from the station data,
		// so a bare instance carrying just those two values is enough.
		VistaStationData pseudoVSD = new VistaStationData();
		pseudoVSD.setStationNumber(stationNumber);
		pseudoVSD.setTimeZone(vsd.getTimeZone());

		// A job execution result is saved first, so the items the processing writes have a
		// persisted parent to appear under in the background job log.
		JobExecutionType type = jobExecutionTypeDAO.findByLookup(JobExecutionTypeValue.PATIENT_AUTO_INACTIVATION);
		JobExecutionResult jer = new JobExecutionResult(type, null, ZonedDateTime.now());
		jer = jobExecutionResultDAO.saveOrUpdate(jer);
		
		java.time.format.DateTimeFormatter parser = java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm");
		
		PcmmPatientEvent patientEvent = new PcmmPatientEvent();
		patientEvent.setVistaDate(new VistaDate(ZonedDateTime.now(vsd.getTimeZone())));
		patientEvent.setEventCode(autoInactivationEventCode);
		// The literal "none" yields empty event data. Otherwise the pattern must match in full,
		// but LocalDate.parse keeps only the date part, so the HH:mm portion is checked and then
		// dropped. The date is taken as midnight in the server's default zone and shifted to the
		// station zone, which can move it to the previous evening for a station west of the
		// server.
		patientEvent.setEventData("none".equals(autoInactivationEventDate) ? "" : VistaDate.formatDateTime(LocalDate.parse(autoInactivationEventDate,parser).atStartOfDay(ZoneId.of(TimeZone.getDefault().getID())).withZoneSameInstant(vsd.getTimeZone())));
		patientEvent.setPatientDfnOrEdipi(vp.getDfn());
		try {
			Patient processedPatient = processPatientEventFlaggedByVistaInCurrentTransaction(patientEvent, jer, pseudoVSD);
			// A null result means nothing was saved: unknown patient, no change, or an ignored
			// rescission.
			return (processedPatient == null ? "Event not processed" : "Event for " + processedPatient.getDisplayName() + " processed") + ", see background job log for details.";
		} catch(gov.va.med.pcmm.service.validation.ServiceValidationException e) {
			// Validation failures return only their default message. Any other exception returns
			// its message followed by the full stack trace.
			return e.getDefaultMessage();
		} catch(Exception e1) {
			return e1.getMessage() + "\n" + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e1);
		}
	}
	
	/**
	 * Runs in whatever transaction the caller holds. It returns the saved patient only when some
	 * data changed, and null otherwise, including for unknown patients, unchanged data, skipped
	 * codes and ignored rescissions. jobExecutionResult may be null, in which case no job item is
	 * written.
	 */
	Patient processPatientEventFlaggedByVistaInCurrentTransaction(PcmmPatientEvent patientEvent, JobExecutionResult jobExecutionResult, VistaStationData vsd) throws Exception
	{
		String eventCode = patientEvent.getEventCode();
		String eventData = patientEvent.getEventData();
		String patientIEN = patientEvent.getPatientDfnOrEdipi();
		String stationNumber = vsd.getStationNumber();
		
		// Lookup is by DFN or EDIPI plus station number. A miss means the patient is not tracked
		// at that station.
		VistaPatient vp = vistaPatientDAO.findByDfnOrEdipiAndStationNumber(patientIEN, stationNumber);
		if(vp == null)
		{
			//---------------------------------------------------------------------------
			// Vista patient is unknown - ignore the event
			//---------------------------------------------------------------------------
			String msg = "An event for a VistA patient at station " + stationNumber + " with IEN \"" + patientIEN + "\" was skipped because PCMM isn't using this patient yet.";
			// The skip is recorded as a job item when a job is present. A failure to save that
			// item is swallowed so it cannot turn a skip into an error.
			if(jobExecutionResult != null)
			{
				JobExecutionResultItem item = new JobExecutionResultItem(ZonedDateTime.now());
				item.setJobExecutionResult(jobExecutionResult);
				item.setItemStatusMessageStr(msg);
				item.setEndTime(item.getStartTime());
				try {
					item = jobExecutionResultItemService.saveOrUpdate(item);
				} catch(Exception e) {}				
			}
			// this isn't actually an exception - just ignore it.
			return null;
		}
		Patient patient = vp.getPatient();

		UserPrincipal<?> currentUser = SecurityUtil.getCurrentUser();
		
		PatientEventType eventType = PatientEventType.getByCode(eventCode);

		// An unrecognised event code is a hard failure, unlike an unknown patient.
		if(eventType == null) {
			throw new ServiceException("Unexpected patient event code \"" + eventCode + "\", ignoring.");
		}
		
		boolean dataChanged = false;
		
		// log an informational item to the job
		JobExecutionResultItem item = new JobExecutionResultItem(ZonedDateTime.now());
		// One item per event, completed and saved after the switch. Branches that return early
		// never save it.
		item.setJobExecutionResult(jobExecutionResult);
		item.setReferencePatient(patient);
		
		switch(eventType)
		{
		case DEATH_UNASSIGNMENT:
		{	
			//---------------------------------------------------------------------------
			// DEATH_UNASSIGNMENT			
			//---------------------------------------------------------------------------
			String[] tokens = eventData.split("\\|");
			VistaDate vistaEventDateTime = new VistaDate(tokens[0]); // this will probably be a single day, but Vista could theoretically convey a rogue time
			// Normalised into the station's time zone while keeping the field values, so the date
			// reads as the station's local day.
			ZonedDateTime eventDateTime = vistaEventDateTime.getNormalizedWithZoneRetainFields(vsd.getTimeZone());
			// 1. find patient assignments for this patient at all PCMM-tracked stations with the same first three characters of the station number.
			List<Institution> institutionsWithSameCodePrefix = institutionDAO.getInstitutionsWithSameCodePrefix(StationsUtil.getThreeDigitStationNumber(stationNumber));
			// These ids drive both the filter on assignments below and the filter on VistA
			// patients when the death date is stored.
			List<Long> stationIds = PersistenceUtil.translateObjectsToIds(institutionsWithSameCodePrefix);
			// The query filters only by patient and by PENDING or ACTIVE status. Restricting to
			// the prefixed stations happens in the loop.
			List<PatientAssignment> pendingAndActiveAssignments = patientAssignmentDAO.findAssignmentsForCriteria(null, null, null, patient.getId(), null, null, null, null, LookupCriteria.anyOf(PatientAssignmentStatusType.PENDING, PatientAssignmentStatusType.ACTIVE), null);
			// A set, so a team with several affected assignments is flagged and alerted only once.
			Set<Team> uniqueTeams = new HashSet<Team>();
			for(PatientAssignment patAssign : pendingAndActiveAssignments)
			{
				Team patAssignTeam = patAssign.getTeam();
				Long patAssignTeamId = patAssignTeam.getId();
				long stationId = patAssignTeam.getInstitution().getId();
				if(stationIds.contains(stationId)) // it's for one of the same stations
				{
					if(patAssign.isTimelineActiveAsOfDate(eventDateTime)) // patient is in fact known to have been assigned as of the date of this record's event (which is often yesterday)
					{
						// 2. unassign all active patient assignments and cancel all pending patient assignments
						patientAssignmentService.unassignPatientFromTeam(patAssignTeamId, patient.getId(), eventDateTime, PatientUnassignmentStatusReasonType.DEATH_UNASSIGNMENT.getId(), currentUser, true, null);
						dataChanged = true;
						uniqueTeams.add(patAssignTeam);
					} else // otherwise inactivate the assignment with the remark that they were never an active patient
					if(patAssign.getStartDate() != null)
					{
						// It is not active as of the date of death. So just cancel it.
						if(patAssign.getStartDate().isAfter(eventDateTime)) {
							// An assignment that starts after the death is ended at its own start
							// date, so its end never precedes its start. Assignments neither
							// active at the death nor starting after it are left alone.
							patientAssignmentService.unassignPatientFromTeam(patAssignTeamId, patient.getId(), patAssign.getStartDate(), PatientUnassignmentStatusReasonType.DEATH_UNASSIGNMENT.getId(), currentUser, true, null);
							dataChanged = true;
							uniqueTeams.add(patAssignTeam);
						}						
					}	
				}
			}
			
			// 2. update VistaDeathDate for all Vista Patients
			VistaDate deathDate = null;
			// Only VistA patients at the prefixed stations are touched, and all of them receive
			// the same death date.
			for(VistaPatient vp1 : patient.getVistaPatients())
			{
				if(stationIds.contains(vp1.getInstitution().getId()))
				{
					// The authoritative death date is looked up once, from the first matching
					// VistA patient's station. It comes from the EHR when that station searches
					// the EHR, and from the PCMM RPC service otherwise.
					if(deathDate == null)
					{
						String stationNumber2 = vp1.getInstitution().getStationNumber();
						VistaStationData vsd2 = vistaStationDataDAO.findByStationNumber(stationNumber2);
						deathDate = vsd2.isSearchEHR() ? ehrPatientDAO.getPatientDoD(stationNumber2, vp1.getDfn()) : pcmmService.getPatientDod(stationNumber2, null, vp1.getDfn());
						if(deathDate == null) { // if we couldn't look it up, then just use the event date
							deathDate = vistaEventDateTime;
						}
					}
					VistaDate existingDeathDate = vp1.getVistaDeathDate();
					// Skipping equal or doubly missing values keeps dataChanged false when nothing
					// actually differs, which avoids needless saves and CPRS syncs.
					if(existingDeathDate == null && deathDate == null) {
						continue;
					}
					if(existingDeathDate != null && deathDate != null) {
						if(existingDeathDate.equals(deathDate)) {
							continue;
						}		
					}
					vp1.setVistaDeathDate(deathDate);
					dataChanged = true;
				}
			}

			// 3. Flag the teams for recompute and push
			for(Team uniqueTeam : uniqueTeams)
			{
				// Each affected team is queued for later validation with VistA update, then gets a
				// death-inactivation alert whose text is built from the patient's display name.
				teamService.flagLaterForValidationAndVistaUpdate(uniqueTeam.getId(), true, null);
				String msgOverride = messageSource.getMessage("patient.inactivation.death", new Object[]{patient.getDisplayName()}, Locale.getDefault());
				alertService.createAlerts(AlertTemplateType.PATIENT_INACTIVATED_DUE_TO_DEATH, uniqueTeam.getInstitution().getId(), uniqueTeam.getId(), null, patient.getId(), null, false, null, jobExecutionResult, msgOverride, null);
			}
			
			// 4. flag patient for CPRS update
			if(dataChanged) {
				// CPRS header sync is requested only when an assignment or a death date really
				// changed.
				vistaPatientDAO.flagForCPRSHeaderSyncByCriteria(Arrays.asList(patient.getId()), null);
			}
			
			// Reports "unknown" only when no VistA patient matched the prefixed stations, because
			// otherwise the event date fallback fills the value.
			item.setItemStatusMessageStr("Date of Death ("+ (deathDate==null ? "unknown" : deathDate.getDescription()) +") processed");
		}
		break;
		// Only the event station's VistA patient is checked for a death date before anything is
		// changed.
		case REACTIVATED_DUE_TO_RESCINDED_DEATH:
			
			//---------------------------------------------------------------------------
			// REACTIVATED_DUE_TO_RESCINDED_DEATH
			//---------------------------------------------------------------------------
			// Note: For the Vista event code REACTIVATED_DUE_TO_RESCINDED_DEATH, the eventData is unused.
			if(vp.getVistaDeathDate() == null) {
				// ignore it
				log.debug("Received rescinded date of death notification for patient {}, but their date of death is not set - ignoring...", patient.getDisplayNameLastFirst());
				// This early return skips the job item save further down, so an ignored rescission
				// leaves no job log entry.
				return null;
			}
			item.setItemStatusMessageStr("Date of Death rescinded for patient");
			// Only assignments at this station that were ended with the death reason are
			// reactivated. Each one flags and alerts its team, with no deduplication by team.
			SortedSet<PatientAssignment> reactivatedAssignments = patientAssignmentService.reactivatePatientAssignments(patient.getId(), stationNumber, true, PatientUnassignmentStatusReasonType.DEATH_UNASSIGNMENT);
			for(PatientAssignment a : reactivatedAssignments)
			{
				dataChanged = true;
				teamService.flagLaterForValidationAndVistaUpdate(a.getTeam().getId(), true, null);
				String msgOverride = messageSource.getMessage("patient.reactivation.revocation", new Object[]{patient.getDisplayName()}, Locale.getDefault());
				alertService.createAlerts(AlertTemplateType.PATIENT_REACTIVATED_DUE_TO_DEATH_REVOCATION, a.getTeam().getInstitution().getId(), a.getTeam().getId(), null, patient.getId(), null, false, null, jobExecutionResult, msgOverride, null);
			}
			
			List<Institution> institutionsWithSameCodePrefix = institutionDAO.getInstitutionsWithSameCodePrefix(StationsUtil.getThreeDigitStationNumber(stationNumber));
			List<Long> stationIds = PersistenceUtil.translateObjectsToIds(institutionsWithSameCodePrefix);
			// Death dates are cleared at every prefixed station, but dataChanged is set only where
			// a date was actually present.
			for(VistaPatient vp1 : patient.getVistaPatients())
			{
				if(stationIds.contains(vp1.getInstitution().getId()))
				{
					if(vp1.getVistaDeathDate() != null) {
						dataChanged = true;
					}
					vp1.setVistaDeathDate(null);
				}
			}
			break;
		// Other known event types change nothing and are logged as skipped.
		default:
			item.setItemStatusMessageStr("Event with code " + eventType + " skipped");
			log.debug("Skipping {} with code {}", PatientEventType.class.getSimpleName(), eventType);
			break;
		}

		if(jobExecutionResult != null)
		{
			// The item is marked successful regardless of whether data changed. A failure to save
			// it is swallowed so logging cannot fail the event.
			item.setItemSuccessful(true);
			item.setEndTime(item.getStartTime());
			try {
				item = jobExecutionResultItemService.saveOrUpdate(item);
			} catch(Exception e) {}				
		}
	
		// update only if necessary
		if(dataChanged)
		{
			// The patient is saved only when something changed, and the saved instance is returned
			// to the caller.
			return patientDAO.saveOrUpdate(patient);
		}
		return null;
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW, rollbackFor=ServiceValidationException.class)
	public Patient processPatientEventFlaggedByVista(PcmmPatientEvent patientEvent, JobExecutionResult jobExecutionResult, VistaStationData vsd) throws Exception
	{
		// Wraps the shared logic in a new transaction. It rolls back on the checked
		// ServiceValidationException as well as on Spring's default runtime exceptions.
		return processPatientEventFlaggedByVistaInCurrentTransaction(patientEvent, jobExecutionResult, vsd);
	}
	
	@Override
	@Async("patientAutoInactivationTaskExecutor")
	@Transactional(propagation=Propagation.REQUIRES_NEW, rollbackFor=ServiceValidationException.class)
	public Future<PatientAssignment> processNewEncounterDatesForPatientAssignment(long patientAssignmentId, SortedSet<EncounterInfo> encounterDatesWithTeamletMember, JobExecutionResult result, JobExecutionResultItem item, CISSUser user) throws ServiceValidationException {
		// Runs on the patientAutoInactivationTaskExecutor pool in its own transaction, as a
		// first-time run rather than a reprocess. The assignment comes back through an already
		// completed Future.
		PatientAssignment pa = processNewEncounterDatesForPatientAssignmentImpl(patientAssignmentId, encounterDatesWithTeamletMember, result, item, user, false);
		return new AsyncResult<>(pa);
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW, rollbackFor=ServiceValidationException.class)
	public PatientAssignment processNewEncounterDatesForPatientAssignmentImpl(long patientAssignmentId, SortedSet<EncounterInfo> encounterDatesWithTeamletMember, JobExecutionResult result, JobExecutionResultItem item, CISSUser user, boolean reprocess) throws ServiceValidationException {
		if(log.isDebugEnabled()) {
			log.debug("Processing new encounter dates for patient assignment ID {}:", patientAssignmentId);
			for(EncounterInfo ei : encounterDatesWithTeamletMember) {
				log.debug("\t{}", ei.getDateTime());
			}
		}
		// The team association is loaded with the assignment because the care type, station and
		// institution are read from it below.
		PatientAssignment pa = patientAssignmentDAO.findRequiredByPrimaryKey(patientAssignmentId,new QueryCustomization<>(PatientAssignmentAssociationFieldType.TEAM));
		boolean validationNeeded = false;
		boolean syncNeededAfterValidation = false;
		// Status is captured before any change, so it can be compared with the recalculated status
		// after the start date moves.
		PatientAssignmentStatusType currentStatus = pa.getAssignmentStatus().getLookupType();
		Team team = pa.getTeam();
		boolean primaryCare = team.getCareType().isPrimaryCare();
		ZonedDateTime earliestDate = pa.getStartDate();
		boolean isEHRFacility = vistaStationDataDAO.isEHRFacility(team.getSta3n());
		//----------------------------------
		// For EHR facilities, use the latest encounter import prior to the start date as the cutoff
		//----------------------------------
		if(isEHRFacility) {
			// For an EHR facility, the cutoff becomes the import date of the latest encounter
			// import before the start date. When no such import exists, the start date stays as
			// the cutoff.
			ImportLog  importLogPriorTo =  ehrImportLogDAO.findLatestImportLogPriorTo(ImportLogType.ENCOUNTER, earliestDate);
			if(importLogPriorTo != null) { 
				earliestDate = importLogPriorTo.getImportDate();
			}
		}
		// The helper picks the first and last valid encounters from the supplied set relative to
		// the cutoff, and proposes an assignment start date.
		PatientAssignmentEncounterDecisionInfo paedi = PatientAssignmentServiceImpl.getFirstAndLastValidEncounterInfos(patientAssignmentDAO, pa, encounterDatesWithTeamletMember, earliestDate);
		//---------------------------------------------------------------------------
		// If there are encounters, and we either have no earlier recorded encounter dates, or if our new last encounter is more recent than the recorded one
		//---------------------------------------------------------------------------
		ZonedDateTime existingLastEncounterDate = pa.getLastEncounterDate();
		// The last encounter only advances. For example, with day 10 recorded, a new last
		// encounter on day 12 replaces it, while one on day 8 is ignored.
		if(paedi.getLastEncounter() != null && (existingLastEncounterDate == null || existingLastEncounterDate.isBefore(paedi.getLastEncounter().getDateTime())))
		{
			log.debug("Setting last encounter date to {}", paedi.getLastEncounter().getDateTime());
			pa.setLastEncounterDate(paedi.getLastEncounter().getDateTime());
			Institution institution = team.getInstitution();
			// The encounter's staff is resolved by staff IEN at the team institution's three-digit
			// station.
			Staff lastEncounterStaff = staffDAO.findByIenAndStationNumber(paedi.getLastEncounter().getStaffIen(), institution.getSta3n());
			pa.setLastEncounterStaff(lastEncounterStaff);
		} // else our last encounter is the same or later from prior times that we've looked
		
		//---------------------------------------------------------------------------
		// For Primary Care patient assignments, when a first encounter occurs, update the assignment date to match the encounter date.
		//---------------------------------------------------------------------------
		if(primaryCare)
		{
			//---------------------------------------------------------------------------
			// if we have a new first encounter then we have lots of updating to do
			//---------------------------------------------------------------------------
			if(pa.getFirstEncounterDate() == null && paedi.getFirstEncounter() != null)
			{
				log.debug("Setting first encounter and start dates to {}", paedi.getFirstEncounter());
				// The first encounter is set only once. The start date moves to the proposed
				// start, and the team needs validation and a VistA sync.
				pa.setFirstEncounterDate(paedi.getFirstEncounter().getDateTime());
				pa.setStartDate(paedi.getProposedAssignmentStart());
				validationNeeded = true;
				syncNeededAfterValidation = true;
				SortedSet<PatientPositionAssignment> associatedPositions = pa.getAssociatedPositions();
				if(!associatedPositions.isEmpty())
				{
					// Only the earliest associated position assignment in the sorted set has its
					// start date moved.
					PatientPositionAssignment ppa = associatedPositions.first();
					if(ppa.getEndDate() == null || ppa.getEndDate().isAfter(paedi.getFirstEncounter().getDateTime())) // 1st real date can be in the future! - only right-shift an unknown end date or if 1st encounter happens before end date, to prevent a reverse date conflict
					{
						ppa.setStartDate(paedi.getFirstEncounter().getDateTime());
					}
				}
				// Saved before the status is recalculated from the updated dates and compared with
				// the status captured earlier.
				pa = patientAssignmentDAO.saveOrUpdate(pa);
				
				//---------------------------------------------------------------------------
				// if our status changed, then do stuff for validation
				//---------------------------------------------------------------------------
				PatientAssignmentStatusType newStatus = pa.getCalculatedAssignmentStatus();
				if(newStatus != currentStatus) {
					if(newStatus == PatientAssignmentStatusType.ACTIVE) {
						multiPCPService.patientAssignmentActivated(pa); // we need to timeline end all currently active patient assignments for multi-PCP first.
						// Other assignments at the same three-digit stations are unassigned. The
						// handler rethrows every validation failure, so it aborts this method and,
						// through rollbackFor, rolls the transaction back.
						patientAssignmentService.unassignOtherAssignmentsAcrossSameThreeDigitStations(new ServiceValidationExceptionHandlerService() // note that the exception handler always rethrows the exception
						{
							@Override
							public void handleException(ServiceValidationException ex) throws ServiceValidationException {
								throw ex;
							}
						}, pa);
					} else if(newStatus != PatientAssignmentStatusType.PENDING) {
						// Any new status other than ACTIVE or PENDING is treated as an
						// inactivation for multi-PCP handling.
						multiPCPService.patientAssignmentInactivated(pa, null, user);
					}
					pa = patientAssignmentDAO.saveOrUpdate(pa);
					vistaPatientService.flagLaterForCPRSHeaderSyncByCriteria(Arrays.asList(pa.getPatient().getId()));
					// Flushed and refreshed so the database state, including any changes made by
					// the multi-PCP and unassignment calls, is reloaded before continuing.
					patientAssignmentDAO.flushAndRefresh(pa);
				}								
			}
			
			//---------------------------------------------------------------------------
			// clear any scheduled auto-inactivation and its extension request
			//---------------------------------------------------------------------------
			if(pa.getAutoInactivationDate() != null)
			{
				// Any scheduled auto-inactivation and its extension request are cleared on every
				// primary care run, whether or not this batch held a new encounter.
				pa.setAutoInactivationDate(null);
				pa.setAutoInactivationExtensionRequestReason(null);
				pa.setAutoInactivationExtensionRequestComment(null);				
			}
		} else { // non PC can just set first encounter dates from encounter dates
			// Outside primary care, only the first encounter date is recorded. The start date and
			// status are left unchanged.
			if(pa.getFirstEncounterDate() == null && paedi.getFirstEncounter() != null)
			{
				log.debug("Setting first encounter date to {}", paedi.getFirstEncounter().getDateTime());
				pa.setFirstEncounterDate(paedi.getFirstEncounter().getDateTime());
				validationNeeded = true;
				syncNeededAfterValidation = true;
			}			
		}

		// This final save persists the last encounter changes and any auto-inactivation clearing.
		pa = patientAssignmentDAO.saveOrUpdate(pa);
		
		if(validationNeeded) 
		{
			//-------------------------------
			// queue up this team for later validation in a background thread and any VISTA push that we might need
			//-------------------------------
			teamService.flagLaterForValidationAndVistaUpdate(team.getId(), syncNeededAfterValidation, null);
		}
		
		item.setItemStatusMessageStr("Processed encounter dates for patient" + (reprocess ? " (reprocess)" : ""));
		item.setItemSuccessful(true);
		item.setEndTime(ZonedDateTime.now());
		item.setReferencePatient(pa.getPatient());
		item.setStatusException(null);
		
		// Saved through the item service's own new transaction.
		item = jobExecutionResultItemService.saveOrUpdateInNewTransaction(item);		
		return pa;
	}
			
	@Override
	@Async("patientAutoInactivationTaskExecutor")
	@Transactional(propagation=Propagation.REQUIRES_NEW, rollbackFor=ServiceValidationException.class)
	public Future<ZonedDateTime> flagStalePrimaryCarePatientAssignment(String stationNumber, PatientAssignment staleAssignment, int maxMonthsAllowedForFirstEncounter, int maxMonthsAllowedBetweenEncounters) {
		staleAssignment = patientAssignmentDAO.findRequiredByPrimaryKey(staleAssignment.getId());
		VistaStationData vsd = vistaStationDataDAO.findByStationNumber(stationNumber);
		// A pending assignment counts from its start date, using the first-encounter allowance. An
		// active one counts from its last encounter, using the between-encounters allowance.
		PatientAssignmentStatusType status = staleAssignment.getCalculatedAssignmentStatus();
		ZonedDateTime inactivationDate = null;
		//--------------------------------
		// First, we calculate the inactivation date as the allowed number of months from the start of the day of the appropriate start date.
		// This is an offset from the chosen start date.
		//--------------------------------
		if(status == PatientAssignmentStatusType.PENDING) {
			// figure maxMonthsAllowed beyond the start date
			inactivationDate = staleAssignment.getStartDate().toLocalDate().atStartOfDay(vsd.getTimeZone()).plusMonths(maxMonthsAllowedForFirstEncounter);
		} else if(status == PatientAssignmentStatusType.ACTIVE) { 
			// figure maxMonthsAllowed beyond the last encounter
			inactivationDate = staleAssignment.getLastEncounterDate().toLocalDate().atStartOfDay(vsd.getTimeZone()).plusMonths(maxMonthsAllowedBetweenEncounters);
		} else {
			// shouldn't ever get these statuses
			throw new AssertionError("Shouldn't get a status of " + status + " for a stale " + PatientAssignment.class.getSimpleName());
		}
		//--------------------------------
		// Second, After we have the calculated a inactivation date, we round to the 15th or the end of the month (i.e. last day)
		//--------------------------------
		if(inactivationDate.getDayOfMonth() <= 15) {
			// Rounding always moves forward: days 1 to 15 become the 15th, and days 16 onward
			// become the last day. For example, day 20 plus 12 months is day 20, which rounds to
			// that month's last day. plusMonths clamps first, so day 31 plus one month into a
			// 30-day month gives day 30, which rounds to day 30.
			inactivationDate = inactivationDate.withDayOfMonth(15);
		} else {
			inactivationDate = inactivationDate.with(TemporalAdjusters.lastDayOfMonth());
		}
				
		// set the expected date on the patient assignment, but don't terminate it.
		staleAssignment.setAutoInactivationDate(inactivationDate);
		// Only the date is stored here. Actual unassignment happens later through the
		// expired-assignment method.
		staleAssignment = patientAssignmentDAO.saveOrUpdate(staleAssignment);
		return new AsyncResult<ZonedDateTime>(inactivationDate);
	}
	/**
	 * Unassigns the patient of the given assignment from its team as of now, due to inactivity.
	 */
	@Override
	@Async("patientAutoInactivationTaskExecutor")
	@Transactional(propagation=Propagation.REQUIRES_NEW, rollbackFor=ServiceValidationException.class)
	public Future<ZonedDateTime> inactivateExpiredPrimaryCarePatientAssignment(long patientAssignmentId) throws ServiceValidationException {
		// Ends the assignment's team membership as of the current instant with the inactivity
		// reason and no acting user. The Future carries the instant that was used.
		PatientAssignment pa = patientAssignmentDAO.findByPrimaryKey(patientAssignmentId);
		ZonedDateTime inactiveDate = ZonedDateTime.now();
		Team team = pa.getTeam();
		Patient patient = pa.getPatient();
		pa = patientAssignmentService.unassignPatientFromTeam(team.getId(), patient.getId(), inactiveDate, PatientUnassignmentStatusReasonType.INACTIVITY_UNASSIGNMENT.getId(), null, true, null);
		return new AsyncResult<ZonedDateTime>(inactiveDate);
	}
}
