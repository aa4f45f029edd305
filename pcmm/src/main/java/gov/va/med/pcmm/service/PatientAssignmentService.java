/*
 * Declares the patient assignment operations that other services and jobs call. Most of them take
 * a UserPrincipal and a Serializable VistA auth token beside the ids and dates, and throw
 * ServiceValidationException when a change is refused. Several come in related sets: an overload
 * that adds one flag, a bulk-mode variant of a single-patient change, and operations keyed by one
 * assignment id instead of by team and patient.
 */
package gov.va.med.pcmm.service;

import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.lookup.AutoInactivateExtendReason;
import gov.va.med.pcmm.model.lookup.PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.service.validation.ServiceValidationException;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

/**
 * Assigns patients to teams and positions, and unassigns, transfers, moves, reverts and
 * reactivates their assignments.
 */
public interface PatientAssignmentService
{
	public PatientAssignment assignPatientToTeam(long teamId, long patientId, ZonedDateTime startDate, List<Long> positionIdList, UserPrincipal<?> currentUser, Serializable vistaAuthToken) throws ServiceValidationException;
	/**
	 * Same as the overload above, plus overridePACTBackdatingToFirstEncounterDate; callers that
	 * need no override use the shorter form.
	 */
	public PatientAssignment assignPatientToTeam(long teamId, long patientId, ZonedDateTime startDate, List<Long> positionIdList, UserPrincipal<?> currentUser, Serializable vistaAuthToken, boolean overridePACTBackdatingToFirstEncounterDate) throws ServiceValidationException;
	/**
	 * exHandler is a ServiceValidationExceptionHandlerService, which decides for each refusal
	 * whether to rethrow it and stop or to note it and go on.
	 */
	public void unassignOtherAssignmentsAcrossSameThreeDigitStations(ServiceValidationExceptionHandlerService exHandler, PatientAssignment pa) throws ServiceValidationException;
	/**
	 * Beyond the plain assignment arguments, this accepts override values for the first and last
	 * encounter dates, the last encounter staff, and the auto-inactivation date with its extension
	 * reason and comment.
	 */
	public PatientAssignment assignPatientToTeamWithStartDate(long teamId, long patientId, ZonedDateTime requestedStartDate, List<Long> positionIdList, ZonedDateTime overrideFirstEncounterDate, ZonedDateTime overrideLastEncounterDate, Staff overrideLastEncounterStaff, ZonedDateTime overrideAutoInactivationDate, AutoInactivateExtendReason overrideAutoInactivationExtensionReason, String overrideAutoInactivationExtensionRequestComment, UserPrincipal<?> currentUser, Serializable vistaAuthToken) throws ServiceValidationException;
	/**
	 * Adds the backdating override flag to the overload above, as the second assignPatientToTeam
	 * does.
	 */
	public PatientAssignment assignPatientToTeamWithStartDate(long teamId, long patientId, ZonedDateTime requestedStartDate, List<Long> positionIdList, ZonedDateTime overrideFirstEncounterDate, ZonedDateTime overrideLastEncounterDate, Staff overrideLastEncounterStaff, ZonedDateTime overrideAutoInactivationDate, AutoInactivateExtendReason overrideAutoInactivationExtensionReason, String overrideAutoInactivationExtensionRequestComment, UserPrincipal<?> currentUser, Serializable vistaAuthToken, boolean overridePACTBackdatingToFirstEncounterDate) throws ServiceValidationException;
	/**
	 * Takes only the new assignment, with no user or VistA token.
	 */
	public void adjustStartDatesIfNeeded(PatientAssignment newAssignment) throws ServiceValidationException;
	/**
	 * The reactivated assignments come back in a SortedSet; the three-digit-station flag and the
	 * required unassignment reason type decide which assignments of the patient are reactivated.
	 */
	public SortedSet<PatientAssignment> reactivatePatientAssignments(long patientId, String stationNumber, boolean includeAllMatchingThreeDigitStations, PatientUnassignmentStatusReasonType requiredStatusReasonType) throws ServiceValidationException;
	/**
	 * The bulk-mode unassign methods take the position or team, the patient, an effective date and
	 * a status change reason id, plus a flag for the VistA sync that follows validation.
	 */
	public PatientAssignment unassignPatientFromPositionInBulkMode(long positionId, long patientId, ZonedDateTime effectiveDate, long statusChangeReasonId, UserPrincipal<?> currentUser, boolean syncVistaAfterValidation, Serializable vistaAuthToken) throws ServiceValidationException;
	public PatientAssignment unassignPatientFromTeamInBulkMode(long teamId, long patientId, ZonedDateTime effectiveDate, long statusChangeReasonId, UserPrincipal<?> currentUser, boolean syncVistaAfterValidation, Serializable vistaAuthToken) throws ServiceValidationException;
	/**
	 * Separate VistA auth tokens cover the team left and the team joined; the ids are boxed Long,
	 * unlike the primitive long of the unassign methods.
	 */
	public PatientAssignment transferPatientBetweenTeamsInBulkMode(Long teamIdFrom, Long teamIdTo, List<Long> positionToTransferToIds, Long patientId, ZonedDateTime effectiveDate, Long statusChangeReasonId, UserPrincipal<?> currentUser, Serializable vistaAuthTokenForFromTeam, Serializable vistaAuthTokenForToTeam) throws ServiceValidationException;
	/**
	 * Takes boxed Long ids and an effective date, with no status change reason, since nothing is
	 * being ended.
	 */
	public PatientAssignment assignPatientToTeamInBulkMode(Long teamIdTo, List<Long> positionIdList, Long patientId, ZonedDateTime effectiveDate, UserPrincipal<?> currentUser, Serializable vistaAuthToken) throws ServiceValidationException;
	public PatientAssignment unassignPatientFromTeam(long teamId, long patientId, ZonedDateTime effectiveDate, long statusChangeReasonId, UserPrincipal<?> currentUser, boolean updateVistaAfterValidation, Serializable vistaAuthToken) throws ServiceValidationException;
	/**
	 * This and convertInactiveToCanceled pick one assignment by its teamPatientAssignId rather
	 * than by team and patient.
	 */
	public PatientAssignment revertInactive(long teamPatientAssignId, UserPrincipal<?> currentUser, boolean updateVistaAfterValidation, Serializable vistaAuthToken) throws ServiceValidationException;
	public PatientAssignment convertInactiveToCanceled(long teamPatientAssignId, UserPrincipal<?> currentUser, boolean updateVistaAfterValidation, Serializable vistaAuthToken) throws ServiceValidationException;
	/**
	 * Returns nothing and declares no checked exception, unlike the assignment changes around it.
	 */
	public void bulkUpdateForPositionStatusChange(long positionId, UserPrincipal<?> currentUser);
	/**
	 * This and movePatientBetweenPositions take the same patient, team, position id collection,
	 * effective date, user and token.
	 */
	public PatientAssignment movePatientToPositions(long patientId, long teamId, Collection<Long> positionIDs, ZonedDateTime effectiveDate, UserPrincipal<?> currentUser, Serializable vistaAuthToken) throws ServiceValidationException;
	public PatientAssignment movePatientBetweenPositions(long patientId, long teamId, Collection<Long> positionIDsToAssign, ZonedDateTime effectiveDate, UserPrincipal<?> currentUser, Serializable vistaAuthToken) throws ServiceValidationException;
	/**
	 * Declares no checked exception and takes the reason as free text, not as a lookup row.
	 */
	public void extendPatientInactivation(long patientAssignmentId, String extendReason, String extendComment);
	/**
	 * The int result is the count the update reports.
	 */
	public int updateIEN(long patientAssignmentId, String ien);
}
