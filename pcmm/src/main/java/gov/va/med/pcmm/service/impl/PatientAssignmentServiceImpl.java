package gov.va.med.pcmm.service.impl;

import gov.va.med.ciss.service.vista.RPCException;
import gov.va.med.ciss.service.vista.SimplePatientEncounterResult;
import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.pcmm.model.PreceptorAssignment;
import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.VistaStationData;
import gov.va.med.pcmm.model.lookup.AutoInactivateExtendReason;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus;
import gov.va.med.pcmm.model.lookup.PatientUnassignmentStatusReason;
import gov.va.med.pcmm.model.lookup.sds.Gender;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patient.VistaPatient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignmentEncounterDecisionInfo;
import gov.va.med.pcmm.model.patientAssignment.PatientPositionAssignment;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.model.team.TeamStatusTimelineEvent;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.PatientAssignmentDAO;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;
import gov.va.med.pcmm.persistence.queryCustomization.fieldTypes.PatientAssignmentAssociationFieldType;
import gov.va.med.pcmm.persistence.queryCustomization.fieldTypes.PositionAssociationFieldType;
import gov.va.med.pcmm.persistence.queryCustomization.fieldTypes.TeamAssociationFieldType;
import gov.va.med.pcmm.service.MultiPCPService;
import gov.va.med.pcmm.service.PatientAssignmentService;
import gov.va.med.pcmm.service.ServiceValidationExceptionHandlerService;
import gov.va.med.pcmm.service.VistaPatientService;
import gov.va.med.pcmm.service.VistaStationDataService;
import gov.va.med.pcmm.service.modelCapacity.ModelPanelSizeCalculationsService;
import gov.va.med.pcmm.service.scheduledJobs.EncounterInfo;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.service.validation.ValidationRequest;
import gov.va.med.pcmm.service.validation.ValidationResult;
import gov.va.med.pcmm.service.validation.validators.UserActionType;
import gov.va.med.pcmm.service.validation.validators.ValidationScopeType;
import gov.va.med.pcmm.service.validation.validators.ValidatorConfig;
import gov.va.med.pcmm.service.validation.validators.ValidatorType;
import gov.va.med.pcmm.util.DateUtil;
import gov.va.med.pcmm.util.SecurityUtil;
import gov.va.med.pcmm.util.StationsUtil;
import gov.va.med.pcmm.util.TimelineUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.resource.ResourceException;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.threeten.extra.Interval;

@Service
public class PatientAssignmentServiceImpl extends AbstractPCMMServiceImpl
		implements PatientAssignmentService {
	private static final Logger log = LoggerFactory
			.getLogger(PatientAssignmentServiceImpl.class);

	@Autowired
	private MultiPCPService multiPCPService;

	@Autowired
	private VistaStationDataService vistaStationDataService;

	@Autowired
	private VistaPatientService vistaPatientService;

	@Autowired
	private ModelPanelSizeCalculationsService modelPanelSizeCalculationsService;

	@Value("${firstEncounterValidForDays}")
	private int firstEncounterValidForDays;

	/**
	 * Per-thread flag set only while transferPatientBetweenTeamsInBulkMode runs. While it is true,
	 * assigning and unassigning skip the multi-PCP hooks, the cross-station unassignment and the
	 * PC/HBPC cross-unassignment; the transfer copies the multi-PCP data itself afterwards.
	 */
	private static ThreadLocal<Boolean> batchTransferBetweenTeams = new ThreadLocal<>();

	/**
	 * An unset value reads as false and is stored as false for this thread.
	 */
	private static boolean isBatchTransferBetweenTeams() {
		Boolean value = batchTransferBetweenTeams.get();
		if (value == null) {
			value = Boolean.FALSE;
			batchTransferBetweenTeams.set(value);
			value = batchTransferBetweenTeams.get();
		}
		return value.booleanValue();
	}

	private static void setBatchTransferBetweenTeams(boolean value) {
		batchTransferBetweenTeams.set(value ? Boolean.TRUE : Boolean.FALSE);
	}

	@Override
	public PatientAssignment assignPatientToTeam(long teamId, long patientId,
			ZonedDateTime startDate, List<Long> positionIdList,
			UserPrincipal<?> currentUser, Serializable vistaAuthToken)
					throws ServiceValidationException {
		return assignPatientToTeamWithStartDate(teamId, patientId, startDate,
				positionIdList, null, null, null, null, null, null, currentUser,
				vistaAuthToken);
	}

	@Override
	public PatientAssignment assignPatientToTeam(long teamId, long patientId,
			ZonedDateTime startDate, List<Long> positionIdList,
			UserPrincipal<?> currentUser, Serializable vistaAuthToken,
			boolean overridePACTBackdatingToFirstEncounterDate)
					throws ServiceValidationException {
		return assignPatientToTeamWithStartDate(teamId, patientId, startDate,
				positionIdList, null, null, null, null, null, null, currentUser,
				vistaAuthToken, overridePACTBackdatingToFirstEncounterDate);
	}

	/**
	 * Unassign other primary care assignments across the same three-digit station, when
	 * a new team assignment has been created.
	 * 
	 * @param exHandler if non-null, any {@link ServiceValidationException} is handed to it
	 * instead of being thrown.
	 * @param pa the newly created team assignment.
	 */
	@Override
	public void unassignOtherAssignmentsAcrossSameThreeDigitStations(ServiceValidationExceptionHandlerService exHandler, PatientAssignment pa)
			throws ServiceValidationException {
		Patient patient = pa.getPatient();
		String stationNumber = pa.getTeam().getInstitution().getStationNumber();
		// Matching works on the three-digit station, so a longer number such as a five-character
		// division keeps only its first three characters.
		if (stationNumber.length() > 3) {
			stationNumber = stationNumber.substring(0, 3);
		}
		// Pending and active primary care assignments for this patient anywhere in the three-digit
		// station that are active on or after the new start.
		List<PatientAssignment> allAssignmentsWithinSameThreeDigitStations = patientAssignmentDAO.findAssignmentsForCriteria(DateCriteria.activeOnOrAfterDate(pa.getStartDate()), null, stationNumber, patient.getId(), null, LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE), null, null, LookupCriteria.anyOf(new PatientAssignmentStatus.PatientAssignmentStatusType[] { PatientAssignmentStatus.PatientAssignmentStatusType.PENDING, PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE }), null);
		for (PatientAssignment otherAssn : allAssignmentsWithinSameThreeDigitStations) {
			if (otherAssn.equals(pa) || otherAssn.getTeam().getId().equals(pa.getTeam().getId())) {
				// newly-created assignment, or same-team, leave it alone
				continue;
			}
			try {
				// Ends the other assignment at the later of the two start dates, so it never ends
				// before it began.
				ZonedDateTime unassignmentDate = pa.getStartDate();
				if (unassignmentDate.isBefore(otherAssn.getStartDate())) {
					unassignmentDate = otherAssn.getStartDate();
				}
				// No user or token is passed here. VistA update after validation is always
				// requested.
				unassignPatientFromTeam(otherAssn.getTeam().getId(), otherAssn.getPatient().getId(), unassignmentDate, PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType.CROSS_FACILITY_TRANSFER.getId(), null, true, null);
			} catch (ServiceValidationException e) {
				if (exHandler != null) {
					exHandler.handleException(e);
				} else {
					throw e;
				}
			}
		}
	}

	@Override
	public PatientAssignment assignPatientToTeamWithStartDate(long teamId,
			long patientId, ZonedDateTime requestedStartDate,
			List<Long> positionIdList, ZonedDateTime overrideFirstEncounterDate,
			ZonedDateTime overrideLastEncounterDate,
			Staff overrideLastEncounterStaff, ZonedDateTime overrideAutoInactivationDate,
			AutoInactivateExtendReason overrideAutoInactivationExtensionReason,
			String overrideAutoInactivationExtensionRequestComment,
			UserPrincipal<?> currentUser, Serializable vistaAuthToken)
					throws ServiceValidationException {
		return assignPatientToTeamWithStartDate(teamId, patientId,
				requestedStartDate, positionIdList, overrideFirstEncounterDate,
				overrideLastEncounterDate, overrideLastEncounterStaff,
				overrideAutoInactivationDate,
				overrideAutoInactivationExtensionReason, 
				overrideAutoInactivationExtensionRequestComment,
				currentUser, vistaAuthToken, false);
	}

	@Override
	public PatientAssignment assignPatientToTeamWithStartDate(long teamId,
			long patientId, ZonedDateTime requestedStartDate,
			List<Long> positionIdList, ZonedDateTime overrideFirstEncounterDate,
			ZonedDateTime overrideLastEncounterDate,
			Staff overrideLastEncounterStaff, ZonedDateTime overrideAutoInactivationDate,
			AutoInactivateExtendReason overrideAutoInactivationExtensionReason,
			String overrideAutoInactivationExtensionRequestComment,
			UserPrincipal<?> currentUser, Serializable vistaAuthToken,
			boolean overridePACTBackdatingToFirstEncounterDate)
					throws ServiceValidationException {

		// user cannot make future-effective dated assignments
		if (requestedStartDate.isAfter(ZonedDateTime.now())) {
			throw new ServiceValidationException("patientassignment.error.futureEffectiveDateDisallowed");
		}

		Team team = teamDAO.findRequiredByPrimaryKey(teamId);
		boolean primaryCare = team.getCareType().isPrimaryCare();
		boolean primaryCareHBPC = team.getCareType().isPrimaryCareHBPC();
		Patient patient = patientDAO.findRequiredByPrimaryKey(patientId);
		PatientAssignment newAssignment = new PatientAssignment(team, patient);
		newAssignment.setSta3n(team.getInstitution().getSta3n());
		// Requested and start dates begin equal. The steps below may move the start earlier
		// (encounters) or later (other assignments, staff, preceptors).
		newAssignment.setRequestedAndStartDates(requestedStartDate);

		// For primary care teams, look up the first encounter/last encounter values
		// (which may move the start date before the requested start date).
		// Otherwise, reuse an existing assignment on the team if there is one.
		if (primaryCare) {
			setAssignmentDatesBasedOnEncounters(newAssignment,
					overrideFirstEncounterDate, overrideLastEncounterDate,
					overrideLastEncounterStaff, overridePACTBackdatingToFirstEncounterDate);

			// The start date may have been backdated before the requested start date;
			// move it past any primary care assignment that ends in between
			if (newAssignment.getStartDate().isBefore(requestedStartDate)) {
				// Runs only when encounter backdating moved the start earlier. The search covers
				// primary care assignments at the team's station that are active at the backdated
				// start.
				List<PatientAssignment> overlappingPatientAssignments = patientAssignmentDAO
						.findAssignmentsForCriteria(DateCriteria.activeAsOfDate(newAssignment.getStartDate()), null, team.getSta3n(), patientId, null, LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE), null, null, null, null);

				List<PatientAssignment> openEndedAssignments = new ArrayList<>();
				for (PatientAssignment pa : overlappingPatientAssignments) {
					// if the end date falls before the requested start date, then adjust the 
					// start date of the new assignment to be the end date of that assignment
					if (pa.getEndDate() != null && pa.getEndDate().isAfter(newAssignment.getStartDate()) && !pa.getEndDate().isAfter(requestedStartDate)) {
						// Each pass compares against the start as moved so far, so whatever the
						// order, the start ends at the latest end date that falls after the
						// backdated start and no later than the requested start.
						newAssignment.setStartDate(pa.getEndDate());
					}
					else if (pa.getEndDate() == null) {
						openEndedAssignments.add(pa);
					}
				}
				// For each open-ended assignment, the start moves forward one second while an
				// assignment of this patient on that team ends exactly at it. This is tried at
				// most 10 times, so the start moves by up to 10 seconds per open-ended assignment;
				// after the tenth try the last start is kept.
				for (PatientAssignment pa : openEndedAssignments) {
					int maxIterations = 10;
					for (int iteration = 0; iteration < maxIterations; iteration++) {
						List<PatientAssignment> conflictingAssignments = this.patientAssignmentDAO
								.findAssignmentWithSamePatientSameTeamSameEndDate(
										pa.getPatient().getId(), pa.getTeam().getId(),
										newAssignment.getStartDate());

						if (conflictingAssignments.isEmpty()) {
							break;
						}
						// try adjusting the start date until one works or we run out of iterations
						newAssignment.setStartDate(newAssignment.getStartDate().plusSeconds(1L));
					}
				}
			}

			// verify no other assignments starts/ends active on the specified start date
			List<PatientAssignment> dupAssmts = this.patientAssignmentDAO
					.findAssignmentsForCriteria(DateCriteria.activeAsOfDate(newAssignment.getStartDate()), newAssignment.getTeam().getId(), null, newAssignment.getPatient().getId(), null, null, null, null, null, null, null);
			if ((dupAssmts != null) && (!dupAssmts.isEmpty()))
				for (PatientAssignment pa : dupAssmts) {
					// An assignment blocks the new one only if it is not canceled, began on or
					// before the new start, and is still open or ends after it. Assignments with
					// no status never block.
					if ((pa.getAssignmentStatus() != null) && (!pa.getAssignmentStatus().getLookupType().equals(PatientAssignmentStatus.PatientAssignmentStatusType.CANCELED)) && ((pa.getStartDate() == null) || (!pa.getStartDate().isAfter(newAssignment.getStartDate()))) && ((pa.getEndDate() == null) || (pa.getEndDate().isAfter(newAssignment.getStartDate())))) {
						throw new ServiceValidationException("validation.patientAlreadyAssignedToTeam", new Serializable[] { newAssignment.getPatient().getDisplayName(), newAssignment.getTeam().getName() });
					}
				}
			// Position assignments are created only now, after every adjustment to the start date
			// above, because they take that start date.
			createPCPositionAssignments(requestedStartDate, positionIdList,
					newAssignment);
		} else {
			// On non-primary-care teams an existing assignment is reused and updated by the save
			// below instead of a second one being created.
			PatientAssignment existingAssignment = searchForExistingAssignmentForNonPCTeams(
					patientId, requestedStartDate, team, newAssignment);
			if (existingAssignment != null) {
				newAssignment = existingAssignment;
			}

			// Backdating is never overridden here. For non-primary-care teams the encounters set
			// only the encounter dates, never the start date.
			setAssignmentDatesBasedOnEncounters(newAssignment, overrideFirstEncounterDate,
					overrideLastEncounterDate, overrideLastEncounterStaff, false);

			createNonPCPositionAssignments(requestedStartDate, positionIdList,
					newAssignment);
		}

		// Must follow position creation, because it reads the associated positions and moves their
		// start dates too.
		adjustStartDatesIfNeeded(newAssignment);

		// If passed in, these override any previously calculated
		// auto-inactivation settings
		
		if (overrideAutoInactivationDate != null) {
			newAssignment.setAutoInactivationDate(overrideAutoInactivationDate);
		}
		if (overrideAutoInactivationExtensionReason != null) {
			newAssignment.setAutoInactivationExtensionRequestReason(overrideAutoInactivationExtensionReason);
		}
		if (overrideAutoInactivationExtensionRequestComment != null) {
			newAssignment.setAutoInactivationExtensionRequestComment(overrideAutoInactivationExtensionRequestComment);
		}

		// Saved before the multi-PCP hook, the unassignments and validation, which all need the
		// generated id.
		newAssignment = patientAssignmentDAO.saveOrUpdate(newAssignment);
		if ((primaryCare) && (!isBatchTransferBetweenTeams())) {
			newAssignment = multiPCPService
					.patientPrimaryCareAssignmentCreated(newAssignment);

			// A pending assignment does not end primary care assignments on other teams in the
			// station. Only an active one does.
			if (PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE == newAssignment.getCalculatedAssignmentStatus()) {
				unassignOtherAssignmentsAcrossSameThreeDigitStations(null, newAssignment);
			}
		}

		if (((primaryCare) || (primaryCareHBPC)) && (!isBatchTransferBetweenTeams())) {
			ZonedDateTime newInactiveDate;
			DateCriteria dateCriteria = DateCriteria.activeOnOrAfterDate(newAssignment
					.getStartDate());
			// The cross care type is searched: a primary care assignment ends overlapping HBPC
			// assignments, and an HBPC assignment ends overlapping primary care ones.
			LookupCriteria<CareType.CareTypeValue> ctv = LookupCriteria.is(primaryCare ? CareType.CareTypeValue.PRIMARY_CARE_HBPC : CareType.CareTypeValue.PRIMARY_CARE);

			List<PatientAssignment> patientAssignments = patientAssignmentDAO
					.findAssignmentsForCriteria(dateCriteria, null, team.getInstitution().getSta3n(), patientId, null, ctv, null, null, null, null, new QueryCustomization(PatientAssignmentAssociationFieldType.TEAM));

			for (PatientAssignment pa : patientAssignments) {
				// active assignments need to be unassigned with
				// unassignmentStatus set to PROVIDER_CHANGE and
				// effectiveDate set to the new assignment
				// start date

				// inactive assignments need to be reverted and then
				// unassigned we check if the effectiveDate is after the start
				// date of the assignment being processed and if yes, then we
				// adjust the effectiveDate to the new assignment start date
				if (pa.getEndDate() != null) {
					revertInactive(pa.getId(), SecurityUtil.getCurrentUser(), true,
							null);
				}

				// in any case, we then unassign patients from teams
				newInactiveDate = newAssignment.getStartDate().isAfter(
						pa.getStartDate()) ? newAssignment.getStartDate() : pa
								.getStartDate();

				unassignPatientFromTeam(pa.getTeam().getId(), pa.getPatient().getId(),
						newInactiveDate, PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType.PROVIDER_CHANGE
						.getId(), currentUser, true, vistaAuthToken);
			}
		}

		// Runs against the saved assignment and its position ids. The first error found is thrown.
		ValidationRequest vr = new ValidationRequest(UserActionType.PATIENT_ASSIGNMENT);
		populateValidationRequestForPatientAssignOrRevert(newAssignment, vr);
		ValidationResult validationResult = this.validationService.execute(vr, team.getId().longValue(), currentUser);
		validationResult.throwFirstErrorIfPresent();

		// Reloaded because the unassignments above may already have saved this team, and the flags
		// are then set on current state.
		this.teamDAO.refresh(team);
		team.flagForValidationAndVistaUpdate(true, vistaAuthToken);
		team = teamDAO.saveOrUpdate(team);

		// flag other teams associated for this patient
		for (PatientAssignment assignment : patientAssignmentDAO.findAssignmentsForCriteria(null, null, null, patientId, null, null, null, null, null, null, new QueryCustomization(PatientAssignmentAssociationFieldType.TEAM))) {
			Team otherTeam = assignment.getTeam();
			if (!otherTeam.equals(team)) {
				teamDAO.refresh(otherTeam);
				// Flag for validation; request a Vista update only if the team's last validation failed
				boolean hasError = otherTeam.getLastValidationError() != null;
				otherTeam.flagForValidationAndVistaUpdate(hasError, null);
				teamDAO.saveOrUpdate(otherTeam);
			}
		}

		// If the new assignment team is flagged to have the CPRS header, then
		// set the CPRS Header update date (the OLD patient assignment team, if there
		// was one, should already have been flagged above for update)
		if (team.getCareType().isReflectedInCPRSHeader()) {
			vistaPatientService
					.flagLaterForCPRSHeaderSyncByCriteria(Arrays.asList(new Long[] { patient
							.getId() }));
		}

		// refresh so the patient's position assignments will be re-retrieved,
		// firstEncounterDate refreshed, etc.
		this.patientAssignmentDAO.flushAndRefresh(newAssignment);
		// Model panel size is recalculated only for female patients.
		applyFemalePatientAdjustmentToModelCapacity(newAssignment, team);

		return newAssignment;
	}

	/**
	 * Needs saved ids on the assignment and on every position assignment. All validators are then
	 * scoped to the team's three-digit station.
	 */
	public void populateValidationRequestForPatientAssignOrRevert(PatientAssignment newAssignment, ValidationRequest vr) {
		long id = newAssignment.getId().longValue();

		// Check for overlap between preceptee and preceptor assignment
		vr.add(ValidatorType.PAT_ASSN_INSIDE_AP_PRECEPTEE_DATES, ValidationScopeType.PATIENT_ASSIGNMENT, id);

		// Check that patient PCP to DCP assignment falls within their PCP assignment
		vr.add(ValidatorType.PAT_ASSN_TO_DCP_INSIDE_PCP_DATES, ValidationScopeType.PATIENT_ASSIGNMENT, id);

		vr.add(ValidatorType.PAT_ASSN_NO_OVERLAP_WITHIN_TEAM, ValidationScopeType.PATIENT_ASSIGNMENT, id);
		vr.add(ValidatorType.PAT_ASSN_ACTIVE_WHEN_TEAM_ACTIVE, ValidationScopeType.PATIENT_ASSIGNMENT, id);
		vr.add(ValidatorType.PAT_ASSN_NO_DUAL_PCP_WITHIN_SAME_STATION, ValidationScopeType.PATIENT_ASSIGNMENT, id);
		vr.add(ValidatorType.PAT_ASSN_NO_DUAL_HBPC_WITHIN_SAME_THREE_DIGIT_STATIONS, ValidationScopeType.PATIENT_ASSIGNMENT, id);
		vr.add(ValidatorType.PAT_ASSN_HBPC_NO_OVERLAP_PC_WITHIN_SAME_STATION, ValidationScopeType.PATIENT_ASSIGNMENT, id);
		vr.add(ValidatorType.PAT_ASSN_PC_NO_OVERLAP_HBPC_WITHIN_SAME_STATION, ValidationScopeType.PATIENT_ASSIGNMENT, id);
		vr.add(ValidatorType.PAT_ASSN_MISSING_EXPLICIT_DCP_ASSIGNMENT, ValidationScopeType.PATIENT_ASSIGNMENT, id);
		vr.add(ValidatorType.PAT_POS_ASSN_TO_UNIQUE_ROLES, ValidationScopeType.PATIENT_ASSIGNMENT, id);
		vr.add(ValidatorType.PAT_ASSN_MULTIPLE_EXPLICIT_DCP_ASSIGNMENT, ValidationScopeType.PATIENT_ASSIGNMENT, id);

		for (PatientPositionAssignment ppa : newAssignment.getAssociatedPositions()) {
			vr.add(ValidatorType.PAT_POS_ASSN_ENSURE_POSITION_ACTIVE, ValidationScopeType.PATIENT_POSITION_ASSIGNMENT, ppa.getId()
					.longValue());
			vr.add(ValidatorType.PAT_POS_ASSN_RANGES_WITHIN_STAFF_ASSN_RANGES, ValidationScopeType.PATIENT_POSITION_ASSIGNMENT, ppa
					.getId().longValue());

			// Only 1 team role position assigned to patient within 3
			// digit station
			vr.add(ValidatorType.PAT_POS_ASSN_TEAM_ROLE_ONLY_ALLOWED_ONE_WITHIN_THREE_DIGIT_STATION, ValidationScopeType.PATIENT_POSITION_ASSIGNMENT, ppa.getId()
					.longValue(), newAssignment.getTeam().getSta3n());

			vr.add(ValidatorType.PAT_POS_ASSN_NO_OVERLAP_WITHIN_TEAM, ValidationScopeType.PATIENT_POSITION_ASSIGNMENT, ppa.getId()
					.longValue());
		}

		for (ValidatorConfig vc : vr.getValidators()) {
			vc.setSta3n(newAssignment.getTeam().getSta3n());
		}
	}

	/**
	 * Returns, in order of preference: the earliest assignment on the team active after the
	 * requested start, with its requested and start dates moved to the requested start; an
	 * assignment active on that date, with its dates kept; or the passed-in new assignment.
	 */
	private PatientAssignment searchForExistingAssignmentForNonPCTeams(
			long patientId, ZonedDateTime requestedStartDate, Team team,
			PatientAssignment newAssignment) {
		List<PatientAssignment> assignmentsAfterStartDate = this.patientAssignmentDAO
				.findAssignmentsForCriteria(DateCriteria.activeAfterDate(requestedStartDate), team.getId(), null, patientId, null, null, null, null, null, null, new QueryCustomization(
						Integer.valueOf(0), Integer.valueOf(1), PatientAssignmentAssociationFieldType.TEAM).setOrderBy("pt.startDate"));
		if (!assignmentsAfterStartDate.isEmpty()) {
			// for all non-primary care teams,
			// we automatically grab the first assignment
			// after requested start date.
			newAssignment = assignmentsAfterStartDate.get(0);
			newAssignment.setRequestedAndStartDates(requestedStartDate);
		} else {
			List<PatientAssignment> patientAssignments = patientAssignmentDAO
					.findAssignmentsForCriteria(DateCriteria.activeAsOfDate(requestedStartDate), team.getId(), null, patientId, null, null, null, null, null, null, new QueryCustomization(PatientAssignmentAssociationFieldType.TEAM));

			if (!patientAssignments.isEmpty()) {
				newAssignment = patientAssignments.get(0);
			}
		}
		return newAssignment;
	}

	/**
	 * Only the first position id is used. If it is missing or inactive on the requested start, the
	 * team's PCP position on that date is used instead. When no position is found, the method
	 * throws.
	 */
	private void createPCPositionAssignments(ZonedDateTime requestedStartDate,
			List<Long> positionIdList, PatientAssignment newAssignment)
					throws ServiceValidationException {
		Team team = newAssignment.getTeam();
		Patient patient = newAssignment.getPatient();

		// If a position list was passed in (for example, when a patient
		// or team is transferred) and it is non-empty and active then that
		// one will be used. Otherwise, the default PCP position stored
		// for that team as of the specified effectiveStartDate will be used.
		Position position = null;
		boolean defaultPCPPositionSelected = false;
		if (CollectionUtils.isNotEmpty(positionIdList)) {
			long positionId = positionIdList.get(0).longValue();
			position = this.positionDAO.findRequiredByPrimaryKey(positionId);
			if (!position.isActiveAsOfDate(requestedStartDate)) {

				defaultPCPPositionSelected = true;
				position = this.positionDAO.findPCPPositionForPrimaryCareTeamAsOfDate(
						requestedStartDate, team.getId());
			}
		} else {
			defaultPCPPositionSelected = true;

			position = this.positionDAO.findPCPPositionForPrimaryCareTeamAsOfDate(
					requestedStartDate, team.getId());
		}
		List<Position> positionAssignments = new ArrayList();
		if (position != null) {
			positionAssignments.add(position);
			SortedSet<StaffAssignment> staffAssignmentTimeline = position.getStaffTimeline();
			if (!staffAssignmentTimeline.isEmpty()) {
				List<StaffAssignment> concurrentStaffAssignments = TimelineUtil
						.getActiveAssignments(staffAssignmentTimeline,
								newAssignment.getStartDate());
				if (!concurrentStaffAssignments.isEmpty()) {
					StaffAssignment currentStaffAssignment = concurrentStaffAssignments
							.iterator().next();
					// If the first staff assignment returned starts after the patient assignment,
					// the patient assignment start moves up to it.
					if (currentStaffAssignment.getStartDate().isAfter(
							newAssignment.getStartDate()))
						newAssignment.setStartDate(currentStaffAssignment.getStartDate());
				}
			}
			// An explicitly chosen position also has its start checked against the team's PCP
			// position staffing. That PCP position is only consulted and is never added as an
			// assignment.
			if (!defaultPCPPositionSelected) {
				// look up PCP position
				position = this.positionDAO.findPCPPositionForPrimaryCareTeamAsOfDate(
						requestedStartDate, team.getId());
				staffAssignmentTimeline = position == null ? Collections.emptySortedSet() : position.getStaffTimeline();
				if (!staffAssignmentTimeline.isEmpty()) {
					List<StaffAssignment> concurrentStaffAssignments = TimelineUtil
							.getActiveAssignments(staffAssignmentTimeline,
									newAssignment.getStartDate());
					if (!concurrentStaffAssignments.isEmpty()) {
						StaffAssignment currentStaffAssignment = concurrentStaffAssignments
								.iterator().next();
						if (currentStaffAssignment.getStartDate().isAfter(
								newAssignment.getStartDate()))
							newAssignment.setStartDate(currentStaffAssignment.getStartDate());
					}
				}
			}
			createPositionAssignments(newAssignment, positionAssignments, newAssignment
					.getStartDate());
		} else {
			throw new ServiceValidationException(
					"patientassignment.error.noPatientPositionsExist", new Serializable[] { patient
							.getDisplayNameLastFirstAndSSNLast4(), team.getName() });
		}
	}

	/**
	 * Removes ids from positionIdList in place, so the caller's list must be mutable and changes.
	 * If none of the ids resolves to a position, the method throws.
	 */
	private void createNonPCPositionAssignments(ZonedDateTime requestedStartDate,
			List<Long> positionIdList, PatientAssignment newAssignment)
					throws ServiceValidationException {
		Team team = newAssignment.getTeam();
		Patient patient = newAssignment.getPatient();

		// Grab the positions whose IDs are on the passed-in list.

		Map<Long, Position> positionAssignments = this.positionDAO.findByPrimaryKeys(positionIdList);
		if (positionAssignments.isEmpty()) {
			throw new ServiceValidationException(
					"patientassignment.error.noPatientPositionsExist", new Serializable[] { patient
							.getDisplayNameLastFirstAndSSNLast4(), team.getName() });
		}
		if (newAssignment.isPersistent()) {
			for (PatientPositionAssignment ppa : newAssignment.getAssociatedPositions()) {
				// Positions still open on or after the requested start are kept and dropped from
				// the list, so no duplicate is created for them.
				if (positionIdList.contains(ppa.getPosition().getId())) {
					if ((ppa.getEndDate() == null)
							|| (ppa.getEndDate().isAfter(requestedStartDate))) {
						// The argument is a Long, so List.remove(Object) runs and removes by
						// value, not by index.
						positionIdList.remove(ppa.getPosition().getId());
					}
				} else if ((ppa.getEndDate() == null)
						|| (ppa.getEndDate().isAfter(requestedStartDate))) {
					// Open positions that are no longer listed are ended at the requested start.
					ppa.setEndDate(requestedStartDate);
				}
			}
		}
		positionAssignments = this.positionDAO.findByPrimaryKeys(positionIdList);
		createPositionAssignments(newAssignment, positionAssignments.values(),
				requestedStartDate);
	}

	private void createPositionAssignments(PatientAssignment newAssignment,
			Collection<Position> positionAssignments, ZonedDateTime startDate) {
		for (Position position : positionAssignments) {
			// Links both sides of the relation and copies the assignment's station.
			PatientPositionAssignment ppr = new PatientPositionAssignment();
			ppr.setPatientAssignment(newAssignment);
			newAssignment.getAssociatedPositions().add(ppr);
			ppr.setPosition(position);
			ppr.setStartDate(startDate);
			ppr.setSta3n(newAssignment.getSta3n());
		}
	}

	/**
	 * The encounter overrides must be passed both or neither. When they are given and backdating
	 * is not overridden, they are stored as is and no encounter lookup runs. With the backdating
	 * override, the encounters are looked up anyway and the start date is not moved.
	 */
	private void setAssignmentDatesBasedOnEncounters(PatientAssignment assignment,
			ZonedDateTime overrideFirstEncounterDate,
			ZonedDateTime overrideLastEncounterDate, Staff overrideLastEncounterStaff,
			boolean overridePACTBackdatingToFirstEncounterDate) throws ServiceValidationException {

		if ((overrideFirstEncounterDate != null && overrideLastEncounterDate == null) ||
				(overrideLastEncounterDate != null && overrideFirstEncounterDate == null))
			throw new IllegalArgumentException(
					"Both override encounter date values must be specified, or both unspecified");
		else if ((overrideFirstEncounterDate != null) && (!overridePACTBackdatingToFirstEncounterDate)) {
			assignment.setFirstEncounterDate(overrideFirstEncounterDate);
			assignment.setLastEncounterDate(overrideLastEncounterDate);
			assignment.setLastEncounterStaff(overrideLastEncounterStaff);
			return;
		}

		Team team = assignment.getTeam();
		Patient patient = assignment.getPatient();

		Institution institution = team.getInstitution();
		String vistaStationNumber = StationsUtil.getThreeDigitStationNumber(institution
				.getStationNumber());
		VistaPatient vp = patient.getVistaPatientForStationNumber(vistaStationNumber);

		// No vista patient record for this station: fail here.
		if (vp == null) {
			throw new ServiceValidationException("");
		}

		// If this patient has a non-null death date, then warn the
		// PACT-assign user that the patient is dead and do not create the assignment.
		if (vp.getVistaDeathDate() != null) {
			// A patient with a VistA death date cannot be assigned.
			throw new ServiceValidationException("patientassignment.error.patientDead", new Serializable[] {
					patient.getDisplayNameLastFirstAndSSNLast4(),
					vp.getVistaDeathDate().getNormalized().format(
							DateTimeFormatter.ofPattern("M/d/yyyy")) });
		}

		SortedSet<EncounterInfo> encounterDates = null;
		try {
			encounterDates = getDatesForEncountersWithTeamletMembers(
					vistaStationNumber, team, vp);
		} catch (ResourceException | RPCException | ParseException e) {
			log.error(
					"Couldn't retrieve the last encounter date for new patient team assignment, leaving empty for now-",
					e);
		}

		if (CollectionUtils.isEmpty(encounterDates)) {
			log.debug("No encounter dates found");
		} else {
			log.debug("Post-processing encounter dates for assignment {}",
					assignment);
			boolean primaryCare = team.getCareType().isPrimaryCare();
			// The cutoff is midnight of the requested start day minus firstEncounterValidForDays.
			// For example, a start at 15:30 with a setting of 90 gives midnight 90 days before
			// that day.
			ZonedDateTime dateCutoff = assignment.getRequestedStartDate()
					.toLocalDate()
					.atStartOfDay(assignment.getRequestedStartDate().getZone())
					.minusDays(firstEncounterValidForDays);
			log.debug("initial date cutoff = {}", dateCutoff);

			PatientAssignmentEncounterDecisionInfo paedi = getFirstAndLastValidEncounterInfos(patientAssignmentDAO, assignment, encounterDates, dateCutoff);

			if (paedi.getFirstEncounter() != null) {
				// Only primary care without the backdating override takes the proposed start.
				// Otherwise just the first encounter date is recorded.
				if (primaryCare && !overridePACTBackdatingToFirstEncounterDate) {
					assignment.setFirstEncounterDate(paedi.getFirstEncounter()
							.getDateTime());
					assignment.setStartDate(paedi.getProposedAssignmentStart());
				} else {
					assignment.setFirstEncounterDate(paedi.getFirstEncounter()
							.getDateTime());
				}
			}

			if (paedi.getLastEncounter() != null) {
				assignment.setLastEncounterDate(paedi.getLastEncounter()
						.getDateTime());

				// The last-encounter provider is found by IEN at the team's station and may be
				// null.
				Staff lastEncounterStaff = staffDAO.findByIenAndStationNumber(
						paedi.getLastEncounter().getStaffIen(),
						institution.getSta3n());
				assignment.setLastEncounterStaff(lastEncounterStaff);
			}
		}
	}

	/**
	 * Adjust start dates if needed for precepter.
	 */
	@Override
	public void adjustStartDatesIfNeeded(PatientAssignment newAssignment)
			throws ServiceValidationException {
		boolean primaryCare = newAssignment.getTeam().getCareType()
				.isPrimaryCare();
		// Check for preceptor assignments of the assigned positions.
		if (primaryCare) {
			SortedSet<PatientPositionAssignment> positionAssignments = newAssignment
					.getAssociatedPositions();
			List<Long> precepteePositionIds = new ArrayList<>();
			for (PatientPositionAssignment ppa : positionAssignments) {
				Position position = ppa.getPosition();
				precepteePositionIds.add(position.getId());
			}

			List<PreceptorAssignment> list = this.preceptorAssignmentDAO
					.findByCriteria(null, null, null, null, precepteePositionIds,
							null, DateCriteria.activeOnOrAfterDate(ZonedDateTime.now()));
			ZonedDateTime minStartDate = null;
			// Keeps the latest start among the preceptor assignments active now or later.
			for (PreceptorAssignment pa : list) {
				if ((minStartDate == null)
						|| (pa.getStartDate().isAfter(minStartDate))) {
					minStartDate = pa.getStartDate();
				}
			}

			// tweak the patient assignment start date if need be to match when
			// the preceptor was assigned
			if (minStartDate != null && newAssignment.getStartDate().isBefore(minStartDate)) {
				List<PatientPositionAssignment> associatedPositions = new ArrayList<>(newAssignment.getAssociatedPositions());
				for (PatientPositionAssignment ppa : associatedPositions) {
					// If the position assignment ends before the preceptor
					// assignment starts, throw an exception
					if (ppa.getEndDate() != null && ppa.getEndDate().isBefore(minStartDate)) {
						throw new ServiceValidationException(
								"patientassignment.error.preceptorRelationships",
								new Serializable[] { ppa.getPosition().getDescription(),
										ppa.getStartDate(), ppa.getEndDate(),
										minStartDate });
					}

					if (ppa.getStartDate() == null
							|| ppa.getStartDate().isBefore(minStartDate)) {
						ppa.setStartDate(minStartDate);
					}
				}
				newAssignment.setStartDate(minStartDate);
			}

			// Adjust the startDate of this updated assignment to be equal to the endDate of an HBPC
			// assignment if they overlap.
			DateCriteria dateCriteria = DateCriteria.activeAsOfDate(newAssignment.getStartDate());
			List<PatientAssignment> overlappingHBPCAssignments = patientAssignmentDAO.findAssignmentsForCriteria(dateCriteria, newAssignment.getTeam().getId(), newAssignment.getTeam().getInstitution().getSta3n(), newAssignment.getPatient().getId(), null, LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE_HBPC), null, null, LookupCriteria.anyOf(new PatientAssignmentStatus.PatientAssignmentStatusType[] { PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE, PatientAssignmentStatus.PatientAssignmentStatusType.INACTIVE }), null);
			for (PatientAssignment pa : overlappingHBPCAssignments) {
				if (pa.getEndDate() != null) {
					if (pa.getEndDate().isAfter(newAssignment.getStartDate())) {
						newAssignment.setStartDate(pa.getEndDate());
					}

					for (PatientPositionAssignment ppa : newAssignment.getAssociatedPositions()) {
						if (minStartDate != null && ppa.getStartDate().isBefore(minStartDate)) {
							ppa.setStartDate(minStartDate);
						}
					}
				}
			}

		}
	}

	private void applyFemalePatientAdjustmentToModelCapacity(PatientAssignment newAssignment, Team team) {
		Gender patientGender = newAssignment.getPatient().getGender();
		if (patientGender != null && patientGender.getCode().equalsIgnoreCase(Gender.GenderType.FEMALE.getCode())) {
			modelPanelSizeCalculationsService.calculateModelPanelSizeForTeamChanges(team.getId());
		}
	}

	/**
	 * Retrieves the sorted dates when the patient had an encounter with
	 * a teamlet member during the time that staff member was on the teamlet.
	 * 
	 * @param division
	 *            the division whose encounters to search for
	 * @param team
	 *            Team whose teamlet members to query
	 * @param vp
	 *            VistaPatient to query against
	 * @return the qualifying encounters
	 */
	private SortedSet<EncounterInfo> getDatesForEncountersWithTeamletMembers(
			String division, Team team, VistaPatient vp)
					throws ResourceException, RPCException, ParseException {
		VistaStationData stationData = vistaStationDataService
				.getOrCreateByStation(division);

		CareType careType = team.getCareType();

		log.debug(
				"Getting dates for encounters with teamlet members: division = {}, {}, {}",
				division, team, vp);

		// Determine the earliest encounter date permitted based on now() and
		// the firstEncounterValidForDays setting, with one extra day of cushion
		ZonedDateTime earliestDate = ZonedDateTime.now().minusDays(
				firstEncounterValidForDays + 1);

		Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> encounters = null;
		if (stationData.isSearchEHR()) {
			encounters = ehrEncounterDAO
					.getEncountersByProviderIENThenPatientEDIPI(division,
							vp.getDfn(), earliestDate, null);
		} else {
			encounters = pcmmEncounterService
					.getEncountersByProviderIENThenPatientDFN(division,
							vp.getDfn(), earliestDate, null,
							stationData.getTimeZone(),
							new PcmmPatientEncounterResultFilter(careType));
		}

		log.debug("Building list of teamlet members for team {} (ID {})",
				team.getName(), team.getId());

		Map<Staff, List<Interval>> teamletMembers = staffDAO
				.findEncounterQualifiedTeamletMembers(team.getId(), Interval
						.of(earliestDate
								.toLocalDateTime()
								.atZone(earliestDate.getZone())
								.toInstant(), ZonedDateTime.now()
								.toLocalDateTime()
								.atZone(ZonedDateTime.now().getZone())
								.toInstant()));

		// Keyed by IEN, because encounters are grouped by provider IEN.
		Map<String, List<Interval>> teamletIENs = new HashMap<>();

		for (Map.Entry<Staff, List<Interval>> entry : teamletMembers.entrySet()) {
			Staff teamletMember = entry.getKey();
			if (log.isDebugEnabled())
				log.debug("Adding teamlet member {} with IEN {}",
						teamletMember.getDisplayNameLastFirst(),
						teamletMember.getIen());
			teamletIENs.put(teamletMember.getIen(), entry.getValue());
		}

		SortedSet<EncounterInfo> results = new TreeSet<>();

		for (Map.Entry<String, Map<String, SortedSet<SimplePatientEncounterResult>>> entry : encounters
				.entrySet()) {
			List<Interval> intervalsForStaff = teamletIENs
					.get(entry.getKey());

			if (intervalsForStaff == null) {
				log.debug(
						"Skipping provider IEN {} since it's not on the teamlet",
						entry.getKey());
			} else {
				for (SortedSet<SimplePatientEncounterResult> encounterResults : entry
						.getValue().values()) {
					for (SimplePatientEncounterResult encounterResult : encounterResults) {
						ZonedDateTime encounterDateTime = encounterResult
								.getEncounterDateTime();
						ZonedDateTime encounterCompletedDateTime = encounterResult
								.getCheckoutCompletedDateTime();
						String encounterStaffIen = encounterResult
								.getProviderIEN();

						for (Interval i : intervalsForStaff) {
							// An encounter counts once, if it falls inside any of that member's
							// intervals on the teamlet. The set is a TreeSet, so an encounter
							// comparing equal to one already added is dropped.
							if (i.contains(encounterDateTime.toInstant())) {
								log.debug("Adding encounter date {}",
										encounterDateTime);
								results.add(new EncounterInfo(
										encounterDateTime,
										encounterCompletedDateTime,
										encounterStaffIen));
								break;
							} else {
								log.debug(
										"Skipping staff interval {} for staff with IEN {} since it doesn't contain the encounter date {}",
										i, entry.getKey(), encounterDateTime);
							}
						}
					}
				}
			}
		}
		return results;
	}

	/**
	 * Scans from newest to oldest and stops at the first encounter that does not qualify. Only the
	 * unbroken run of newest qualifying encounters counts. For example, with cutoff D and
	 * encounters at D-2, D+1 and D+5, the last is D+5, the first is D+1, and D-2 ends the scan.
	 */
	public static PatientAssignmentEncounterDecisionInfo getFirstAndLastValidEncounterInfos(PatientAssignmentDAO patientAssignmentDAO, PatientAssignment patientAssignment, SortedSet<EncounterInfo> encounterInfos, ZonedDateTime encountersValidOnOrAfter) {

		log.debug("Calculating first and last valid encounter dates");

		Team team = patientAssignment.getTeam();
		boolean primaryCare = team.getCareType().isPrimaryCare();

		ZonedDateTime proposedAssignmentStart = patientAssignment.getRequestedStartDate();
		ZonedDateTime teamActivationDate = null;
		// The first ACTIVE event in the timeline order is taken as the activation date.
		for (TeamStatusTimelineEvent e : team.getTimeline()) {
			if (PCMMStatus.PCMMStatusType.ACTIVE.getCode().equals(
					e.getStatus().getCode())) {
				teamActivationDate = e.getEffectiveDate();
				log.debug(
						"Discarding encounter dates before team activation on {}",
						teamActivationDate);
				break;
			}
		}

		// Encounters before the team's activation date don't count
		if (teamActivationDate != null
				&& (encountersValidOnOrAfter == null || encountersValidOnOrAfter
				.isBefore(teamActivationDate))) {
			encountersValidOnOrAfter = teamActivationDate;
		}

		// An encounter date that matches the cutoff date is valid

		boolean allowEncounterToEqualLatestEndDate = true;

		List<EncounterInfo> reversedInfos = new ArrayList(encounterInfos);
		Collections.reverse(reversedInfos);

		EncounterInfo firstEncounterAfterCutoff = null;
		EncounterInfo lastEncounterAfterCutoff = null;
		for (EncounterInfo ei : reversedInfos) {
			ZonedDateTime dt = ei.getDateTime();
			ZonedDateTime cdt = ei.getCompletionDateTime();

			// Keep encounters on or after the cutoff date; the first one seen
			// (searching BACKWARDS) is the last encounter
			if (((allowEncounterToEqualLatestEndDate)
					&& (!dt.isBefore(encountersValidOnOrAfter)))
					|| ((!allowEncounterToEqualLatestEndDate)
					&& (dt.isAfter(encountersValidOnOrAfter)))) {

				if (lastEncounterAfterCutoff == null)
					lastEncounterAfterCutoff = ei;

				// Identify the earliest eligible encounter case
				// If we have multiple firstEncounters
				// we want the earliest-occurring one.
				firstEncounterAfterCutoff = ei;
				// searching BACKWARDS through the list
			} else if (((primaryCare) && (allowEncounterToEqualLatestEndDate)
					&& (cdt != null) && (!cdt.isBefore(proposedAssignmentStart))
					&& (!cdt.isBefore(encountersValidOnOrAfter)))
					|| (
							(!allowEncounterToEqualLatestEndDate)
							&&
							(cdt.isAfter(proposedAssignmentStart)) &&
							(cdt
									.isAfter(encountersValidOnOrAfter)))) {
				// For primary care, an encounter before the cutoff still counts
				// if its checkout was completed on or after the proposed start
				// and the cutoff

				if (lastEncounterAfterCutoff == null)
					lastEncounterAfterCutoff = ei;

				// Identify the earliest eligible encounter case
				// If we have multiple firstEncounters
				// we want the earliest-occurring one.
				firstEncounterAfterCutoff = ei;
				// searching BACKWARDS through the list
			} else
				// stop at the first encounter that doesn't qualify
				break;
		}
		if (log.isDebugEnabled()) {
			log.debug(
					"Returning firstEncounter={}, lastEncounter={}, proposedStartDate={}",
					firstEncounterAfterCutoff == null ? null
							: firstEncounterAfterCutoff.getDateTime(),
					lastEncounterAfterCutoff == null ? null
							: lastEncounterAfterCutoff.getDateTime(),
					proposedAssignmentStart);
		}

		PatientAssignmentEncounterDecisionInfo result = new PatientAssignmentEncounterDecisionInfo();
		result.setFirstEncounter(firstEncounterAfterCutoff);
		result.setLastEncounter(lastEncounterAfterCutoff);

		// Check to see if the firstEncounter date occurs before or
		// overlaps another
		// assignment for this patient. If so, the proposed assignment date
		// will be shifted forward.

		if (primaryCare) {

			// Backdates to the first encounter only when both its time and its checkout completion
			// fall before the requested start.
			if ((firstEncounterAfterCutoff != null)
					&& (firstEncounterAfterCutoff.getCompletionDateTime() != null)
					&& (firstEncounterAfterCutoff.getDateTime() != null)
					&& (firstEncounterAfterCutoff.getDateTime().isBefore(proposedAssignmentStart))
					&& (firstEncounterAfterCutoff.getCompletionDateTime()
							.isBefore(proposedAssignmentStart))) {
				proposedAssignmentStart = firstEncounterAfterCutoff.getDateTime();
			}

			List<PatientAssignment> otherAssignments = null;

			log.debug("Searching for other primary care encounters");

			// Covers the patient's active and inactive primary care assignments at every station.
			// Each ended one pushes the start to its end, and each open one pushes the start to
			// its own start if that is not earlier.
			otherAssignments = patientAssignmentDAO.findAssignmentsForCriteria(null, null, null, patientAssignment.getPatient().getId(), null, LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE), null, null, LookupCriteria.anyOf(new PatientAssignmentStatus.PatientAssignmentStatusType[] { PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE, PatientAssignmentStatus.PatientAssignmentStatusType.INACTIVE }), null, new QueryCustomization(PatientAssignmentAssociationFieldType.MULTI_PCP_STATUS));

			for (PatientAssignment otherAssignment : otherAssignments) {
				if (otherAssignment.equals(patientAssignment)) {
					continue;
				}
				ZonedDateTime endDate = otherAssignment.getEndDate();
				if (endDate != null) {
					if (endDate.isAfter(proposedAssignmentStart)) {

						proposedAssignmentStart = endDate;
					}
				} else {
					ZonedDateTime startDate = otherAssignment.getStartDate();
					if ((startDate != null)
							&& (!startDate.isBefore(proposedAssignmentStart))) {
						proposedAssignmentStart = startDate;
					}
				}
			}
		}

		result.setProposedAssignmentStart(proposedAssignmentStart);

		return result;
	}

	/**
	 * Reopens the inactivated assignments, clearing their end date and reason. Only position
	 * assignments that ended exactly when the assignment ended are reopened.
	 */
	@Override
	public SortedSet<PatientAssignment> reactivatePatientAssignments(
			long patientId, String stationNumber,
			boolean includeAllMatchingThreeDigitStations,
			PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType requiredStatusReasonType)
					throws ServiceValidationException {
		SortedSet<PatientAssignment> inactivatedAssignments = patientAssignmentDAO
				.findInactivatedAssignments(patientId, stationNumber,
						includeAllMatchingThreeDigitStations,
						requiredStatusReasonType);
		SortedSet<PatientAssignment> updatedAssignments = new TreeSet<PatientAssignment>();

		boolean needsCPRSHeaderRecalculation = false;
		for (PatientAssignment pa : inactivatedAssignments) {
			ZonedDateTime endDate = pa.getEndDate();
			CareType careType = pa.getTeam().getCareType();

			// if this care type is reflected in the CPRS header, then flag
			// it for later update
			if (careType.isReflectedInCPRSHeader()) {
				needsCPRSHeaderRecalculation = true;
			}
			pa.setEndDate(null);
			pa.setUnassignmentReason(null);
			SortedSet<PatientPositionAssignment> associatedPositions = pa
					.getAssociatedPositions();
			for (PatientPositionAssignment ppa : associatedPositions) {
				// Position assignments that ended earlier than the assignment stay ended.
				if (ppa.getEndDate().compareTo(endDate) == 0) {
					ppa.setEndDate(null);
				}
			}
			pa = this.patientAssignmentDAO.saveOrUpdate(pa);
			if (careType.isPrimaryCare()) {
				pa = this.multiPCPService.patientPrimaryCareAssignmentCreated(pa);
			}
			updatedAssignments.add(pa);
		}

		// If this was because of a DoD removal, then mark the reactivated
		// assignments as reassigned after the DoD was removed
		if (requiredStatusReasonType == PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType.DEATH_UNASSIGNMENT) {
			PatientUnassignmentStatusReason dodRescindedStatusReason = patientUnassignmentStatusReasonDAO
					.findByLookup(PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType.REASSIGNED_AFTER_DOD_REMOVED);
			for (PatientAssignment pa : updatedAssignments) {
				pa.setUnassignmentReason(dodRescindedStatusReason);
				pa = patientAssignmentDAO.saveOrUpdate(pa);
			}
		}

		// Anything where the CPRS header for the patient needs to be
		// changed should be batched (with the rest of the updates for this
		// run) and flagged for later CPRS update.
		if (needsCPRSHeaderRecalculation) {
			// Reached only when something was reactivated, so the set is not empty. All entries
			// belong to the one patient.
			Patient patient = inactivatedAssignments.first()
					.getPatient();
			vistaPatientService
					.flagLaterForCPRSHeaderSyncByCriteria(Arrays.asList(new Long[] { patient
							.getId() }));
		}

		return updatedAssignments;
	}

	/**
	 * Unassign a patient from a position along with any unassignment of the
	 * team if this is the last assigned position for the provided patient
	 * assignment.
	 *
	 * @param positionId
	 *             the id of the position to be unassigned
	 * @param patientId
	 *             the patient id that is assigned to the position for unassignment.
	 * @param effectiveDate
	 *             the date of unassignment
	 * @param statusChangeReasonId
	 *             the reason to be supplied if effecting a team unassignment
	 * @param currentUser
	 *             the user performing the unassignment
	 * @param syncVistaAfterValidation
	 *             a boolean indicating if VistA is to be updated after validation
	 *             is successful
	 * @param vistaAuthToken
	 *             a security token an external process might provide in order to
	 *             leverage that external user's credentials for any RPCs that
	 *             might be needed
	 * @return the patient assignment
	 * @throws ServiceValidationException
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW, value = "transactionManager", rollbackFor = {
			ServiceValidationException.class })
	public PatientAssignment unassignPatientFromPositionInBulkMode(
			long positionId, long patientId, ZonedDateTime effectiveDate,
			long statusChangeReasonId, UserPrincipal<?> currentUser,
			boolean syncVistaAfterValidation, Serializable vistaAuthToken)
					throws ServiceValidationException {

		Position position = positionDAO.findRequiredByPrimaryKey(positionId,
				new QueryCustomization(PositionAssociationFieldType.TIMELINE));
		if (!position.isActiveAsOfDate(effectiveDate)) {
			throw new ServiceValidationException("effectiveDate",
					"position.unassign.error.positionNotActive", new Serializable[] { position.getRoleAndDescription(),
							position.getTeam().getName(), effectiveDate });
		}
		if (!position.getTeam().isActiveAsOfDate(effectiveDate)) {
			throw new ServiceValidationException("effectiveDate",
					"team.unassign.error.teamNotActive", new Serializable[] { position.getTeam()
							.getName(), effectiveDate });
		}
		if (effectiveDate.isAfter(ZonedDateTime.now())) {
			throw new ServiceValidationException("effectiveDate",
					"position.unassign.error.futureEffectiveDateDisallowed", new Serializable[0]);
		}

		Team team = position.getTeam();
		PatientAssignment activeAssignment = getRequiredActivePatientAssignmentForTeam(
				patientId, effectiveDate, team);

		// Any other open position means the team assignment stays. Position assignments that
		// already ended raise lastEndDate to the latest of their end dates.
		boolean isLastPositionAssigned = true;
		ZonedDateTime lastEndDate = effectiveDate;
		for (PatientPositionAssignment ppa : activeAssignment
				.getAssociatedPositions()) {
			if (ppa.getEndDate() == null) {
				if (!ppa.getPosition().getId().equals(positionId)) {
					isLastPositionAssigned = false;
				}
				// set end date of the position to be unassigned
				// to effectiveDate
				else {
					ppa.setEndDate(effectiveDate);
					ppa = patientPositionAssignmentDAO.saveOrUpdate(ppa);
				}
			} else if (ppa.getEndDate().isAfter(lastEndDate)) {
				lastEndDate = ppa.getEndDate();
			}

		}
		if (isLastPositionAssigned) {
			// The team assignment ends at the later of effectiveDate and any earlier position end.
			// For example, effective day D with another position ended at D+3 ends it at D+3.
			return unassignPatientFromTeam(team.getId(), patientId, lastEndDate,
					statusChangeReasonId, currentUser, syncVistaAfterValidation,
					vistaAuthToken);
		}

		// flag team for validation with specified behavior to update Vista
		// after successful validation
		teamDAO.refresh(team);
		team.flagForValidationAndVistaUpdate(syncVistaAfterValidation,
				vistaAuthToken);
		team = teamDAO.saveOrUpdate(team);

		// If the team's CPRS header is to be updated, then flag the patient
		// for
		// later CPRS sync along with all other patients being updated for this
		// run
		if (team.getCareType().isReflectedInCPRSHeader()) {
			vistaPatientService
					.flagLaterForCPRSHeaderSyncByCriteria(Arrays
							.asList(patientId));
		}

		applyFemalePatientAdjustmentToModelCapacity(activeAssignment, team);

		return activeAssignment;
	}

	/**
	 * Pending or active assignments on the team as of the date. The first one returned is used,
	 * and the method throws when there is none.
	 */
	private PatientAssignment getRequiredActivePatientAssignmentForTeam(
			long patientId, ZonedDateTime effectiveDate, Team team)
					throws ServiceValidationException {
		List<PatientAssignment> activeAssignments = patientAssignmentDAO
				.findAssignmentsForCriteria(DateCriteria
						.activeAsOfDate(effectiveDate), team.getId(), null,
						patientId, null, null, null, null, LookupCriteria.anyOf(
								PatientAssignmentStatus.PatientAssignmentStatusType.PENDING,
								PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE), null);
		if (activeAssignments.isEmpty()) {
			Patient patient = patientDAO.findRequiredByPrimaryKey(patientId);
			throw new ServiceValidationException(
					"effectiveDate",
					"patientassignment.error.patientNotActiveOnTeam",
					new Serializable[] { patient
							.getDisplayNameLastFirstAndSSNLast4(), team.getName(),
							effectiveDate });

		}
		return activeAssignments.get(0);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW, value = "transactionManager", rollbackFor = {
			ServiceValidationException.class })
	public PatientAssignment unassignPatientFromTeamInBulkMode(long teamId,
			long patientId, ZonedDateTime effectiveDate, long statusChangeReasonId,
			UserPrincipal<?> currentUser, boolean syncVistaAfterValidation,
			Serializable vistaAuthToken) throws ServiceValidationException {
		return unassignPatientFromTeam(teamId, patientId, effectiveDate,
				statusChangeReasonId, currentUser, syncVistaAfterValidation, vistaAuthToken);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW, value = "transactionManager", rollbackFor = {
			ServiceValidationException.class })
	public PatientAssignment transferPatientBetweenTeamsInBulkMode(
			Long teamIdFrom, Long teamIdTo, List<Long> positionToTransferToIds,
			Long patientId, ZonedDateTime effectiveDate, Long statusChangeReasonId,
			UserPrincipal<?> currentUser, Serializable vistaAuthTokenForFromTeam,
			Serializable vistaAuthTokenForToTeam) throws ServiceValidationException {
		Team fromTeam = teamDAO.findRequiredByPrimaryKey(teamIdFrom.longValue(),
				new QueryCustomization(TeamAssociationFieldType.TIMELINE));
		Team toTeam = teamDAO.findRequiredByPrimaryKey(teamIdTo.longValue());

		// must throw validation error if team does not have same care type
		if (!fromTeam.getCareType().equals(toTeam.getCareType())) {
			throw new ServiceValidationException(
					"team.massReassign.error.differentCareTypes");
		}
		if (!fromTeam.isActiveAsOfDate(effectiveDate)) {
			throw new ServiceValidationException("effectiveDate",
					"team.unassign.error.teamNotActive", new Serializable[] { fromTeam
							.getName(), effectiveDate });
		}
		if (effectiveDate.isAfter(ZonedDateTime.now())) {
			throw new ServiceValidationException("effectiveDate",
					"team.unassign.error.futureEffectiveDateDisallowed", null);
		}
		PatientAssignment activeAssignment = getRequiredActivePatientAssignmentForTeam(
				patientId, effectiveDate, fromTeam);
		// Copied before unassigning, which clears the auto-inactivation date and extension reason
		// of the old assignment.
		ZonedDateTime lastEncounterDate = activeAssignment.getLastEncounterDate();
		ZonedDateTime autoInactivationDate = activeAssignment.getAutoInactivationDate();
		Staff lastEncounterStaff = activeAssignment.getLastEncounterStaff();
		AutoInactivateExtendReason reason = activeAssignment.getAutoInactivationExtensionRequestReason();
		String extensionRequestComment = activeAssignment.getAutoInactivationExtensionRequestComment();

		// Must be cleared in finally, or later work on a pooled thread would skip the multi-PCP
		// and cross-unassignment steps.
		setBatchTransferBetweenTeams(true);

		PatientAssignment originalPa;
		PatientAssignment newPa;
		try {
			originalPa = unassignPatientAssignment(
					activeAssignment, effectiveDate, statusChangeReasonId.longValue(),
					true, currentUser, vistaAuthTokenForFromTeam);

			// Both encounter overrides come from the old last encounter date, so they are either
			// both set or both null, as setAssignmentDatesBasedOnEncounters requires.
			newPa = assignPatientToTeamWithStartDate(teamIdTo
					.longValue(), patientId.longValue(), effectiveDate,
					positionToTransferToIds, lastEncounterDate, lastEncounterDate,
					lastEncounterStaff, autoInactivationDate, reason, extensionRequestComment, 
					currentUser, vistaAuthTokenForToTeam);
		} finally {
			// the flag is per thread; clear it so later work on this thread is unaffected
			setBatchTransferBetweenTeams(false);
		}

		// The multi-PCP data moves to the new assignment and is then cleared from the old one. The
		// batch flag kept the hooks from doing this during the transfer.
		if (originalPa.getMultiPCP() != null) {
			newPa.setMultiPCP(originalPa.getMultiPCP());
		}
		if (originalPa.getMultiPCPStatus() != null) {
			newPa.setMultiPCPStatus(originalPa.getMultiPCPStatus());
		}
		newPa.setMassReassignPreviousPatientAssignment(originalPa);
		newPa = patientAssignmentDAO.saveOrUpdate(newPa);

		originalPa.setMultiPCP(null);
		originalPa.setMultiPCPStatus(null);
		originalPa = patientAssignmentDAO.saveOrUpdate(originalPa);

		return newPa;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW, value = "transactionManager", rollbackFor = {
			ServiceValidationException.class })
	public PatientAssignment assignPatientToTeamInBulkMode(Long teamIdTo,
			List<Long> positionIdList,
			Long patientId, ZonedDateTime effectiveDate,
			UserPrincipal<?> currentUser, Serializable vistaAuthToken)
					throws ServiceValidationException {
		return assignPatientToTeam(teamIdTo, patientId,
				effectiveDate, positionIdList, currentUser, vistaAuthToken);
	}

	@Override
	public PatientAssignment unassignPatientFromTeam(long teamId,
			long patientId, ZonedDateTime effectiveDate, long statusChangeReasonId,
			UserPrincipal<?> currentUser, boolean updateVistaAfterValidation,
			Serializable vistaAuthToken) throws ServiceValidationException {

		Team team = this.teamDAO.findRequiredByPrimaryKey(teamId, new QueryCustomization(
				TeamAssociationFieldType.TIMELINE));
		if (!team.isActiveAsOfDate(effectiveDate)) {
			throw new ServiceValidationException("effectiveDate",
					"team.unassign.error.teamNotActive", new Serializable[] { team.getName(),
							effectiveDate });
		}
		if (effectiveDate.isAfter(ZonedDateTime.now())) {
			throw new ServiceValidationException("effectiveDate",
					"team.unassign.error.futureEffectiveDateDisallowed",
					new Serializable[0]);
		}

		PatientAssignment activeAssignment = getRequiredActivePatientAssignmentForTeam(
				patientId, effectiveDate, team);

		return unassignPatientAssignment(activeAssignment, effectiveDate,
				statusChangeReasonId, updateVistaAfterValidation, currentUser, vistaAuthToken);
	}

	@Override
	public PatientAssignment revertInactive(long teamPatientAssignId,
			UserPrincipal<?> currentUser, boolean updateVistaAfterValidation,
			Serializable vistaAuthToken) throws ServiceValidationException {
		PatientAssignment pa = this.patientAssignmentDAO
				.findRequiredByPrimaryKey(teamPatientAssignId);
		Team t = pa.getTeam();

		// only process assignments with INACTIVE status
		if (!PatientAssignmentStatus.PatientAssignmentStatusType.INACTIVE
				.getCode().equals(pa.getAssignmentStatus().getCode())) {
			throw new ServiceValidationException("effectiveDate",
					"teamPatientAssignment.revertInactive.error.badStatus",
					new Serializable[] { t.getName() });
		}

		PatientUnassignmentStatusReason unassignmentReason = pa
				.getUnassignmentReason();
		// Assignments unassigned for inactivity cannot be reverted.
		if (unassignmentReason.getLookupType() == PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType.INACTIVITY_UNASSIGNMENT) {
			throw new ServiceValidationException(
					"teamPatientAssignment.revertInactive.error.inactivityRevertInvalid");
		}
		pa.setEndDate(null);
		pa.setUnassignmentReason(null);
		SortedSet<PatientPositionAssignment> associatedPositions = pa
				.getAssociatedPositions();
		if (!associatedPositions.isEmpty()) {
			// Only the last position assignment in sorted order is reopened.
			associatedPositions.last().setEndDate(null);
		}
		pa = this.patientAssignmentDAO.saveOrUpdate(pa);

		// Run the reverted assignment through the primary care
		// assignment creation process again
		pa = this.multiPCPService.patientPrimaryCareAssignmentCreated(pa);

		ValidationRequest vr = new ValidationRequest(UserActionType.PATIENT_ASSIGNMENT_REVERT);
		populateValidationRequestForPatientAssignOrRevert(pa, vr);

		ValidationResult validationResult = this.validationService.execute(vr, t.getId().longValue(), currentUser);
		validationResult.throwFirstErrorIfPresent();

		// flag associated team for validation and possible Vista update if all
		// is valid
		this.teamDAO.refresh(t);
		t.flagForValidationAndVistaUpdate(updateVistaAfterValidation,
				vistaAuthToken);
		t = this.teamDAO.saveOrUpdate(t);

		// flag other teams associated for this patient after successful
		// validation
		// and update vista as needed and requested
		Long patientId = pa.getPatient().getId();
		flagOtherTeamsForPatient(vistaAuthToken, t, patientId.longValue());

		// If the reverting team's CPRS header is to be updated, then flag the
		// patient
		// for later CPRS sync along with all other patients being updated for
		// this
		// run
		if (t.getCareType().isReflectedInCPRSHeader()) {
			vistaPatientService
					.flagLaterForCPRSHeaderSyncByCriteria(Arrays.asList(new Long[] { patientId }));
		}

		applyFemalePatientAdjustmentToModelCapacity(pa, t);

		return pa;
	}



	@Override
	public PatientAssignment convertInactiveToCanceled(
			long teamPatientAssignId, UserPrincipal<?> currentUser,
			boolean updateVistaAfterValidation, Serializable vistaAuthToken)
					throws ServiceValidationException {
		// Just set the first encounter date to null so the assignment's
		// status becomes canceled.

		PatientAssignment pa = this.patientAssignmentDAO
				.findRequiredByPrimaryKey(teamPatientAssignId);
		Team t = pa.getTeam();

		// only process assignments with INACTIVE status
		if (!PatientAssignmentStatus.PatientAssignmentStatusType.INACTIVE
				.getCode().equals(pa.getAssignmentStatus().getCode())) {
			throw new ServiceValidationException("effectiveDate",
					"teamPatientAssignment.convertInactiveToCanceled.error.badStatus",
					new Serializable[] { t.getName() });
		}

		// Unlike revertInactive, this runs no validation and does not flag the patient's other
		// teams.
		pa.setFirstEncounterDate(null);
		pa = this.patientAssignmentDAO.saveOrUpdate(pa);

		// flag associated team for Vista and DB update if all is valid
		this.teamDAO.refresh(t);
		t.flagForValidationAndVistaUpdate(updateVistaAfterValidation,
				vistaAuthToken);
		t = this.teamDAO.saveOrUpdate(t);

		return pa;
	}

	private PatientAssignment unassignPatientAssignment(
			PatientAssignment assignment, ZonedDateTime effectiveDate,
			long statusChangeReasonId, boolean updateVistaAfterValidation,
			UserPrincipal<?> user, Serializable vistaAuthToken)
					throws ServiceValidationException {

		Team team = assignment.getTeam();
		Patient patient = assignment.getPatient();
		long patientId = patient.getId();

		// For death unassignments, keep the end date from being on or
		// before the start date
		if ((!effectiveDate.isAfter(assignment.getStartDate())) && (statusChangeReasonId == PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType.DEATH_UNASSIGNMENT
				.getId())) {
			effectiveDate = assignment.getStartDate().plusSeconds(1L);
		}
		assignment.setEndDate(effectiveDate);
		PatientUnassignmentStatusReason unassignmentReason = this.patientUnassignmentStatusReasonDAO
				.findByPrimaryKey(statusChangeReasonId);
		assignment.setUnassignmentReason(unassignmentReason);
		assignment.setAutoInactivationDate(null);
		assignment.setAutoInactivationExtensionRequestReason(null);
		Iterator<PatientPositionAssignment> it = assignment
				.getAssociatedPositions().iterator();
		while (it.hasNext()) {
			PatientPositionAssignment ppa = it.next();
			// Position assignments that start after the end are removed outright. Open ones, or
			// ones ending later, are cut to the end.
			if (ppa.getStartDate().isAfter(effectiveDate)) {
				it.remove();
			}
			// Update end dates of existing position assignments to be effective
			// date.
			else if ((ppa.getEndDate() == null)
					|| (ppa.getEndDate().isAfter(effectiveDate))) {
				ppa.setEndDate(effectiveDate);
			}

		}
		assignment = this.patientAssignmentDAO.saveOrUpdate(assignment);
		// Skipped during a bulk transfer, which moves the multi-PCP data itself.
		if ((assignment.getTeam().getCareType().isPrimaryCare()) && (!isBatchTransferBetweenTeams())) {
			this.multiPCPService.patientAssignmentInactivated(assignment,
					unassignmentReason.getLookupType(), user);
		}

		// flag associated team for Vista and DB update if all is valid
		this.teamDAO.refresh(team);
		team.flagForValidationAndVistaUpdate(updateVistaAfterValidation,
				vistaAuthToken);
		team = this.teamDAO.saveOrUpdate(team);

		// flag other teams associated for this patient after successful
		// unassignment
		// and update vista as needed and requested
		flagOtherTeamsForPatient(vistaAuthToken, team, patientId);

		// If the unassigning team's CPRS header is to be updated, then flag the
		// patient for later CPRS sync along with all other patients being
		// updated
		// for this run
		if (team.getCareType().isReflectedInCPRSHeader()) {
			vistaPatientService
					.flagLaterForCPRSHeaderSyncByCriteria(Arrays.asList(new Long[] { patientId }));
		}

		applyFemalePatientAdjustmentToModelCapacity(assignment, team);
		return assignment;
	}

	/**
	 * Each other team of the patient is flagged once, with VistA update always requested.
	 */
	public void flagOtherTeamsForPatient(Serializable vistaAuthToken, Team team, long patientId) {
		List<PatientAssignment> otherAssignments = patientAssignmentDAO.findAssignmentsForCriteria(null, null, null, patientId, null, null, null, null, null, null);

		Set<Long> uniqueTeams = new HashSet<>();
		for (PatientAssignment otherAssignment : otherAssignments) {
			Long otherTeamId = otherAssignment.getTeam().getId();
			if (!team.getId().equals(otherTeamId)) {
				uniqueTeams.add(otherTeamId);
			}
		}

		for (Long otherTeamId : uniqueTeams) {
			teamDAO.flagForValidationAndVistaUpdate(otherTeamId, true, vistaAuthToken);
		}
	}



	@Override
	public void bulkUpdateForPositionStatusChange(long positionId, UserPrincipal<?> currentUser) {

	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW, value = "transactionManager", rollbackFor = {
			ServiceValidationException.class })
	public PatientAssignment movePatientToPositions(
			long patientId, long teamId,
			Collection<Long> positionIDs,
			ZonedDateTime effectiveDate,
			UserPrincipal<?> currentUser, Serializable vistaAuthToken)
					throws ServiceValidationException {
		return movePatientBetweenPositions(patientId, teamId, positionIDs,
				effectiveDate, currentUser, vistaAuthToken);
	}

	/**
	 * For a non-primary-care team an empty id list assigns no positions, so every current position
	 * is ended or deleted.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW, value = "transactionManager", rollbackFor = {
			ServiceValidationException.class })
	public PatientAssignment movePatientBetweenPositions(long patientId,
			long teamId,
			Collection<Long> positionIDsToAssign, ZonedDateTime effectiveDate,
			UserPrincipal<?> currentUser, Serializable vistaAuthToken)
					throws ServiceValidationException {
		Team team = teamDAO.findRequiredByPrimaryKey(teamId);
		String localEffectiveDate = DateUtil.localFormat(currentUser,
				effectiveDate);

		// determine whether an active patient assignment exists as of this date
		List<PatientAssignment> ptas = this.patientAssignmentDAO
				.findAssignmentsForCriteria(
						DateCriteria.activeAsOfDate(effectiveDate), teamId,
						null, patientId, null, null, null, null, null, null);

		if (ptas.isEmpty()) {
			Patient p = patientDAO.findRequiredByPrimaryKey(patientId);
			throw new ServiceValidationException(
					"patientassignment.error.patientNotActiveOnTeam",
					p.getDisplayNameLastFirstAndSSNLast4(), team.getName(),
					localEffectiveDate);
		}
		PatientAssignment pta = ptas.get(0);

		Map<Long, Position> positionsToAssign = null;
		if (CollectionUtils.isEmpty(positionIDsToAssign)) {
			positionsToAssign = new HashMap<>();

			if (team.getCareType().isPrimaryCare()) {
				// look up default position for a patient assignment to a PC
				// team
				Position positionToTransferTo = positionDAO
						.findPCPPositionForPrimaryCareTeamAsOfDate(
								effectiveDate, teamId);
				if (positionToTransferTo == null) {
					throw new ServiceValidationException(
							"patientassignment.error.missingPositionToTransferTo",
							team.getName(), localEffectiveDate);
				}
				positionsToAssign.put(positionToTransferTo.getId(),
						positionToTransferTo);
			}
		} else {
			positionsToAssign = positionDAO.findByPrimaryKeys(positionIDsToAssign);
		}

		// adjust position assignment for patient as of this date
		List<PatientPositionAssignment> positionAssignmentsOnOrAfterEffectiveDate = patientPositionAssignmentDAO
				.findByCriteria(patientId, null, teamId, DateCriteria
						.activeOnOrAfterDate(effectiveDate), null, null,
						null);

		Set<Long> changedPatientPositionAssignmentIds = new HashSet<>();

		for (PatientPositionAssignment currentPpa : positionAssignmentsOnOrAfterEffectiveDate) {
			// position assignments started before the effective date are kept or ended;
			// later ones are deleted
			if (currentPpa.getStartDate().isBefore(effectiveDate)) {

				Long currentPositionId = currentPpa.getPosition().getId();
				if (positionsToAssign.containsKey(currentPositionId)) {
					// A kept position follows the team assignment's end date.
					currentPpa.setEndDate(pta.getEndDate());
					positionsToAssign.remove(currentPositionId);
				} else {
					currentPpa.setEndDate(effectiveDate);
				}
				currentPpa = patientPositionAssignmentDAO
						.saveOrUpdate(currentPpa);
				changedPatientPositionAssignmentIds
				.add(currentPpa.getId());
			} else {
				patientPositionAssignmentDAO.delete(currentPpa.getId());
			}
		}

		for (Position p : positionsToAssign.values()) {
			PatientPositionAssignment ppr = new PatientPositionAssignment();
			ppr.setPatientAssignment(pta);
			ppr.setPosition(p);
			ppr.setStartDate(effectiveDate);
			// New position assignments start at the effective date and end with the team
			// assignment.
			ppr.setEndDate(pta.getEndDate());
			ppr.setSta3n(team.getInstitution().getSta3n());
			ppr = patientPositionAssignmentDAO.saveOrUpdate(ppr);
			changedPatientPositionAssignmentIds.add(ppr.getId());
		}

		ValidationRequest vr = new ValidationRequest(UserActionType.PATIENT_ASSIGNMENT);
		vr.add(ValidatorType.PAT_ASSN_MISSING_EXPLICIT_DCP_ASSIGNMENT, ValidationScopeType.PATIENT_ASSIGNMENT, pta
				.getId().longValue());
		vr.add(ValidatorType.PAT_POS_ASSN_TO_UNIQUE_ROLES, ValidationScopeType.PATIENT_ASSIGNMENT, pta
				.getId().longValue());
		for (Long changedId : changedPatientPositionAssignmentIds) {
			vr.add(ValidatorType.PAT_POS_ASSN_ENSURE_POSITION_ACTIVE, ValidationScopeType.PATIENT_POSITION_ASSIGNMENT, changedId
					.longValue());
			vr.add(ValidatorType.PAT_POS_ASSN_RANGES_WITHIN_STAFF_ASSN_RANGES, ValidationScopeType.PATIENT_POSITION_ASSIGNMENT, changedId
					.longValue());
			vr.add(ValidatorType.PAT_POS_ASSN_TEAM_ROLE_ONLY_ALLOWED_ONE_WITHIN_THREE_DIGIT_STATION, ValidationScopeType.PATIENT_POSITION_ASSIGNMENT, changedId
					.longValue(), pta.getTeam().getSta3n());
		}
		ValidationResult validationResult = this.validationService.execute(vr, team.getId().longValue(), currentUser);
		validationResult.throwFirstErrorIfPresent();

		// flag team for validation with current behavior to update Vista after
		// successful validation
		team.flagForValidationAndVistaUpdate(true, vistaAuthToken);
		team = this.teamDAO.saveOrUpdate(team);

		// If the team's CPRS header is to be updated, then flag the patient for
		// later CPRS sync along with all other patients being updated for this
		// run
		if (team.getCareType().isReflectedInCPRSHeader()) {
			this.vistaPatientService.flagLaterForCPRSHeaderSyncByCriteria(Arrays
					.asList(new Long[] { patientId }));
			this.teamDAO.flushAndRefresh(team);
		}
		this.patientAssignmentDAO.flushAndRefresh(pta);

		return pta;
	}

	@Override
	public void extendPatientInactivation(long patientAssignmentId,
			String extendReason, String extendComment) {
		PatientAssignment pa = this.patientAssignmentDAO
				.findRequiredByPrimaryKey(patientAssignmentId);

		// Push the auto-inactivation date out by another 183 days.
		ZonedDateTime autoInactivationDate = pa.getAutoInactivationDate();
		// don't process if there's no inactivation date set yet
		if (autoInactivationDate == null) {
			return;
		}
		// The 183 days are added to the current auto-inactivation date, not to today. An
		// assignment without that date is left unchanged.
		ZonedDateTime newAutoInactivationDate = autoInactivationDate
				.plusDays(183L);

		pa.setAutoInactivationDate(newAutoInactivationDate);
		pa.setAutoInactivationExtensionRequestReason(autoInactivateExtendReasonDAO.findByCode(extendReason));
		pa.setAutoInactivationExtensionRequestComment(extendComment);
		pa = patientAssignmentDAO.saveOrUpdate(pa);

		// flag the team for validation
		Team team = pa.getTeam();
		// Only validation is flagged. No VistA update is requested.
		team.setValidationNeeded(true);
		team = teamDAO.saveOrUpdate(team);
	}

	@Override
	public int updateIEN(long patientAssignmentId, String ien) {
		return patientAssignmentDAO.updateIEN(patientAssignmentId, ien);
	}
}
