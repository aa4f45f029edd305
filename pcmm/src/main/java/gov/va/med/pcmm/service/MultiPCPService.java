/*
 * Declares the MultiPCP request operations: saving a request together with its approval and
 * withdrawal fields, deleting requests, reacting to patient assignment and patient changes, and
 * looking up requests.
 */
package gov.va.med.pcmm.service;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.pcmm.model.lookup.MultiPCPStatusReason.MultiPCPStatusReasonType;
import gov.va.med.pcmm.model.lookup.PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.multiPCP.MultiPCP;
import gov.va.med.pcmm.model.multiPCP.MultiPCPApprovalStatusType;
import gov.va.med.pcmm.model.multiPCP.MultiPCPClinicalApprover;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.service.validation.ServiceValidationException;

import java.time.ZonedDateTime;

/**
 * MultiPCP (multi-PACT) requests: a patient with primary care at more than one station, the
 * approvals of the stations involved, and what assignment changes do to them.
 */
public interface MultiPCPService
{
	/**
	 * One call serves both creating and updating, with existingMultiPCPId naming the request to
	 * update; the approval and withdrawal fields travel in the same call as the request fields.
	 */
	public MultiPCP saveOrUpdateMultiPCP(Long existingMultiPCPId, Long patientId, Long currentStationId, Long stationId, MultiPCPStatusReasonType reasonType, String comment, Long teamId, MultiPCPClinicalApprover approvedBy, MultiPCPApprovalStatusType approvalStatus, String approvalComments, String withdrawDecision, String withdrawReason, String withdrawComment, CISSUser currentUser, boolean autoCreated) throws ServiceValidationException;
	public void delete(long multiPCPId);
	/**
	 * The int result lets callers learn how many requests were deleted for the coordinator user
	 * name.
	 */
	public int deleteByCriteria(String travelingVeteranCoordinatorCISSUserName);
	/**
	 * Unlike the activated and inactivated callbacks below, this one hands a PatientAssignment
	 * back to its caller.
	 */
	public PatientAssignment patientPrimaryCareAssignmentCreated(PatientAssignment pa) throws ServiceValidationException;
	public void patientAssignmentActivated(PatientAssignment pa) throws ServiceValidationException;
	public void patientAssignmentInactivated(PatientAssignment pa, PatientUnassignmentStatusReasonType inactivationReason, UserPrincipal<?> currentUser) throws ServiceValidationException;
	public void patientDeprecated(long patientId, Institution stationAtWhichDeprecated);
	/**
	 * The effectiveAsOfDate fixes the moment at which the requests are judged, and the station is
	 * the one asking for the assignment.
	 */
	public MultiPCP findLastNonCanceledMultiPCPRequest(Long stationRequestingAssignmentId, Long patientId, ZonedDateTime effectiveAsOfDate);
	/**
	 * paToSkip lets the caller leave one assignment out of the check, and the date fixes when the
	 * check applies.
	 */
	public boolean multiPCPMayNeedToBeCreated(Long patientId, Long stationId, ZonedDateTime dateForChecks, PatientAssignment paToSkip);
}
