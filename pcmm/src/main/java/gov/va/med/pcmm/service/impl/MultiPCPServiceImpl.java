package gov.va.med.pcmm.service.impl;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.pcmm.model.alert.Alert;
import gov.va.med.pcmm.model.alert.template.AlertTemplate;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.MultiPCPStatus;
import gov.va.med.pcmm.model.lookup.MultiPCPStatusReason;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus;
import gov.va.med.pcmm.model.lookup.PatientUnassignmentStatusReason;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.multiPCP.MultiPCP;
import gov.va.med.pcmm.model.multiPCP.MultiPCPApproval;
import gov.va.med.pcmm.model.multiPCP.MultiPCPApprovalStatusType;
import gov.va.med.pcmm.model.multiPCP.MultiPCPClinicalApprover;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.criteria.DateCriteria;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;
import gov.va.med.pcmm.persistence.queryCustomization.fieldTypes.PatientAssignmentAssociationFieldType;
import gov.va.med.pcmm.service.MultiPCPService;
import gov.va.med.pcmm.service.PatientAssignmentService;
import gov.va.med.pcmm.service.ServiceValidationExceptionHandlerService;
import gov.va.med.pcmm.service.VistaPatientService;
import gov.va.med.pcmm.service.alert.AlertService;
import gov.va.med.pcmm.service.messaging.events.MultiPCPEvent;
import gov.va.med.pcmm.service.messaging.listeners.CommonEventsJMSService;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.util.StationsUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service
public class MultiPCPServiceImpl extends AbstractPCMMServiceImpl implements MultiPCPService
   {
      private final static Logger log = LoggerFactory.getLogger(MultiPCPServiceImpl.class);

      @Autowired
      private AlertService alertService;
      @Autowired
      private PatientAssignmentService patientAssignmentService;
      @Autowired
      private VistaPatientService vistaPatientService;
	  @Autowired
	  private MessageSource messageSource;
	  @Autowired
	  private CommonEventsJMSService commonEventsJMSService;
      
      /**
       * The value is read as months by every minusMonths cutoff in this class. The injected value
       * replaces the initializer.
       */
      @Value("${multiPcp.approval.validityPeriod}")
      private int multiPcpApprovalValidityPeriod = 24;
      
      /**
       * When false, cancelMultiPCP does not copy the canceled status onto linked pending
       * assignments.
       */
      @Value("${multiPcp.propagateStatusToAssignments}")
      private boolean propagateStatusToAssignments = false;
      
      /**
       * The branches are checked in order: no id creates a request, then a withdraw decision of
       * "Y", then APPROVED, then DENIED, and anything else updates reason and comment. A withdraw
       * therefore wins over an approval status given in the same call. On create, patientId,
       * currentStationId and stationId are unboxed to long, so null there throws a
       * NullPointerException.
       */
      @Override
      public MultiPCP saveOrUpdateMultiPCP(Long existingMultiPCPId,
                                           Long patientId,
                                           Long currentStationId,
                                           Long stationId,
			 	                           gov.va.med.pcmm.model.lookup.MultiPCPStatusReason.MultiPCPStatusReasonType reasonType,
					                       String comment,
										   Long teamId,
										   MultiPCPClinicalApprover approvedBy,
										   MultiPCPApprovalStatusType approvalStatus,
										   String approvalComments,
										   String withdrawDecision,
										   String withdrawReason,
			 						       String withdrawComment,
			 						       CISSUser currentUser,
			 						       boolean autoCreated) throws ServiceValidationException 
      {
         MultiPCP m = null;
         
         if(existingMultiPCPId == null)
         {
        	m = createNewMultiPCPRequest(patientId, currentStationId, stationId, reasonType, comment, teamId, autoCreated);
         }		
		else if("Y".equalsIgnoreCase(withdrawDecision))
		{
			m = withdrawMultiPCP(existingMultiPCPId, patientId, currentStationId, withdrawComment, withdrawReason, currentUser);
		}
		else if(MultiPCPApprovalStatusType.APPROVED == approvalStatus)
		{	
			m = approveMultiPCP(existingMultiPCPId, patientId, currentStationId, reasonType, comment, approvalComments, approvedBy, currentUser);
		}
		else if(MultiPCPApprovalStatusType.DENIED == approvalStatus)
		{
			m = denyMultiPCP(existingMultiPCPId, patientId, currentStationId, approvalComments, approvedBy, currentUser);
		}
		else
		{
			m = updateExistingMultiPCP(existingMultiPCPId, patientId, currentStationId, reasonType, comment);
		}			
         
         return m;
      }

	/**
	 * An existing PENDING or APPROVED request for this 3-digit station and patient blocks
	 * creation. A DENIED or CANCELED one does not.
	 */
	private MultiPCP createNewMultiPCPRequest(long patientId,
											  long currentStationId,
											  long stationId,
											  gov.va.med.pcmm.model.lookup.MultiPCPStatusReason.MultiPCPStatusReasonType reasonType,
											  String comment, Long teamId, boolean autoCreated) throws ServiceValidationException {
		//fail if a pending or approved request already exists for the station and patient
		performPreCreateChecks(stationId, patientId);
			
		MultiPCP m = new MultiPCP();
			
		m = populateMultiPCP(m, patientId, currentStationId, stationId, reasonType, comment);
			
		// populateMultiPCP has already saved the new request. This save keeps the approvals it
		// added, and it gives the id the informational alert needs.
		m = multiPCPDAO.saveOrUpdate(m);
		
		//send creation process to admins/alert
		commonEventsJMSService.sendMultiPACTCreationInformationalAlert(m.getId(), patientId);
		
		return m;
	}
	
	/**
	 * Shared by create and update. Every call puts the request back to PENDING, an update of an
	 * existing request included.
	 */
	private MultiPCP populateMultiPCP(MultiPCP m,
									   long patientId,
									   long currentStationId,
									   long stationId,
									   gov.va.med.pcmm.model.lookup.MultiPCPStatusReason.MultiPCPStatusReasonType reasonType,
									   String comment) throws ServiceValidationException {
		if(m.isPersistent()) {
			// A persistent request is reloaded before its fields are overwritten.
			m = multiPCPDAO.findByPrimaryKey(m.getId());
		}
	
		Institution destinationInstitution = institutionDAO.findByPrimaryKey(stationId);
		Institution currentInstitution = institutionDAO.findByPrimaryKey(currentStationId);
		
		Patient patient = patientDAO.findByPrimaryKey(patientId);
		m.setPatient(patient);
		MultiPCPStatus status = multiPCPStatusDAO.findByLookup(MultiPCPStatus.MultiPCPStatusType.PENDING);
		m.setStatus(status);
		m.setSourceInstitution(currentInstitution);
		m.setDestinationInstitution(destinationInstitution);
		
		if(reasonType != null)
		{
			MultiPCPStatusReason reason = multiPCPStatusReasonDAO.findByLookup(reasonType);
			m.setReason(reason);
		}
		else
		{
			// A null reason clears any reason set before.
			m.setReason(null);
		}
		
		m.setComments(comment);
		
		//must save prior to creating approvals else unsaved transient object issue on save
		if(!m.isPersistent()) {
			// The approval step below throws when the patient has no active primary care
			// assignment, after this save has already happened.
			m = multiPCPDAO.saveOrUpdate(m);
		}
		
		//create approvals for pc pat assignments if needed. Applies if a PC assignment is ACTIVE but without
		//a corresponding MultiPCP request and the current user is either not the active PC assignment facility
		//staff or the current user wishes to oveerride the assignments for some reason.
		createMultiPCPApprovalRequestsIfNeeded(patientId, m, true);
		
		return m;
		
	}
	
	private void performPreCreateChecks(long stationId, long patientId) throws ServiceValidationException
	{
		Institution destinationInstitution = institutionDAO.findByPrimaryKey(stationId);
		Patient patient = patientDAO.findByPrimaryKey(patientId);
		
		// The look-back starts multiPcpApprovalValidityPeriod months before now. Example: with 24,
		// a pending request from 30 months ago is not found and does not block.
		MultiPCP existingNonCanceled = findLastNonCanceledMultiPCPRequest(destinationInstitution.getId(), patientId, ZonedDateTime.now().minusMonths(multiPcpApprovalValidityPeriod));
			
		if(existingNonCanceled != null && 
		   (existingNonCanceled.getStatus().getCode().equals(MultiPCPStatus.MultiPCPStatusType.PENDING.getCode()) ||
		    existingNonCanceled.getStatus().getCode().equals(MultiPCPStatus.MultiPCPStatusType.APPROVED.getCode()))) {
			throw new ServiceValidationException("multipcp.alreadyexists", destinationInstitution.getStationNumber(),
					patient.getDisplayNameLastFirstAndSSNLast4());
		}
	}

	private MultiPCP updateExistingMultiPCP(Long existingMultiPCPId, long patientId, long currentStationId,
			gov.va.med.pcmm.model.lookup.MultiPCPStatusReason.MultiPCPStatusReasonType reasonType, String comment)
			throws ServiceValidationException {
		 MultiPCP m = multiPCPDAO.findRequiredByPrimaryKey(existingMultiPCPId);
			
		 // The destination station stays as it was; only the source, reason and comment are set
		 // again.
		 m = populateMultiPCP(m, patientId, currentStationId, m.getDestinationInstitution().getId(), reasonType, comment);
		
		 m = multiPCPDAO.saveOrUpdate(m);
		 return m;
	}

	private MultiPCP withdrawMultiPCP(Long existingMultiPCPId, long patientId, long currentStationId, String withdrawComment,
			String withdrawReason, CISSUser currentUser) throws ServiceValidationException {
		MultiPCP m = multiPCPDAO.findRequiredByPrimaryKey(existingMultiPCPId);
		
		// withdrawReason is a reason code, looked up by code and turned into its lookup type.
		m = cancelMultiPCP(m, multiPCPStatusReasonDAO.findByCode(withdrawReason).getLookupType(), withdrawComment);
		
		//apply the canceled status to any linked pat assignments
		applyMultiPCPToAssignmentsAtInstitution(currentUser, m);
		
		// The cancel has already been applied to the pending assignments at the destination. Those
		// assignments are linked and, unless inactive, unassigned.
		return m;
	}

	private void sendCancelationInformationalAlerts(MultiPCP m)
	{
		Long patientId = m.getPatient().getId();
		Patient patient = patientDAO.findByPrimaryKey(patientId);
		
		//alert balance of approvers of state
		String msgOverride = messageSource.getMessage("multipcp.cancellation.overall.informational.alert", 
				new Object[]{patient.getDisplayName(), m.getDestinationInstitution().getDisplayName()}, 
				Locale.getDefault());
		// Every approving station gets the informational alert, the requesting station included.
		for(MultiPCPApproval mAppr: m.getMultiPCPApprovals())
		{
			alertService.createAlerts(AlertTemplate.AlertTemplateType.MULTIPCP_REQUEST_CANCELED, mAppr.getApprovingStation().getId(), 
					null, null, patientId, m.getId(), false, null, 
					null, msgOverride, null);
		}
	}

	private void sendRelocationActionAlerts(MultiPCP m, Long patientId) {

		Patient patient = patientDAO.findByPrimaryKey(patientId);
		
		//send actionable alert to all approvers
		for(MultiPCPApproval mAppr: m.getMultiPCPApprovals())
		{
			String msgOverride = messageSource.getMessage("multipcp.approval.relocation.overall.action.alert", 
					new Object[]{patient.getDisplayName(), m.getDestinationInstitution().getDisplayName()}, 
					Locale.getDefault());
			
			MultiPCPEvent event = new MultiPCPEvent();
			event.setApprovingInstitutionId(mAppr.getApprovingStation().getId());
			event.setPatientId(patientId);
			event.setMultiPcpId(m.getId());
			event.setOverrideMessage(msgOverride);
			try
			{
				// Each failure is logged and the loop moves on, so one failed message does not
				// stop the alerts to the other approvers.
				commonEventsJMSService.requestCreateRelocationCompleteActionableAlert(event);
			}
			catch (Exception e)
			{
				log.error("Failed to send actionable alerts for relocation completed.",e);
			}
			
		}
		
		//send info alert to all approvers
		for(MultiPCPApproval mAppr: m.getMultiPCPApprovals())
		{
			String msgOverride = messageSource.getMessage("multipcp.approval.relocation.overall.informational.alert", 
					new Object[]{patient.getDisplayName(), m.getDestinationInstitution().getDisplayName()}, 
					Locale.getDefault());
			MultiPCPEvent event = new MultiPCPEvent();
			event.setApprovingInstitutionId(mAppr.getApprovingStation().getId());
			event.setPatientId(patientId);
			event.setMultiPcpId(m.getId());
			event.setOverrideMessage(msgOverride);
			try
			{
				commonEventsJMSService.requestCreateRelocationCompleteInformationalAlert(event);
			}
			catch (Exception e)
			{
				log.error("Failed to send informational alerts for relocation completed.",e);
			}
		}
		
	}

	private MultiPCP approveMultiPCP(Long existingMultiPCPId, long patientId, long currentStationId,
			gov.va.med.pcmm.model.lookup.MultiPCPStatusReason.MultiPCPStatusReasonType reasonType, String comment,
			String approvalComments, MultiPCPClinicalApprover clinicalApprover, CISSUser currentUser) 
					throws ServiceValidationException {
		
		MultiPCP m = multiPCPDAO.findRequiredByPrimaryKey(existingMultiPCPId);
		
		//get current approval request and approve it.
		Institution currentInstitution = institutionDAO.findByPrimaryKey(currentStationId);
		
		// A reason given here replaces the stored one. With no reason given, approval needs one
		// already on the request.
		if(reasonType != null)
		{
			MultiPCPStatusReason reason = multiPCPStatusReasonDAO.findByLookup(reasonType);
			m.setReason(reason);
		}
		else
		{
			
			if(m.getReason() == null && reasonType == null)
			{
				throw new ServiceValidationException("multipcp.reasonRequired");
			}
		}
		m.setComments(comment);
		
		// If the current station has no approval on the request, nothing is saved and no alert is
		// sent. The request comes back with only its in-memory reason and comment changed.
		MultiPCPApproval multiPCPApprovalBeingActedUpon = m.getApprovalForStation(currentInstitution);
		if(multiPCPApprovalBeingActedUpon != null)
		{
			multiPCPApprovalBeingActedUpon.setApprovalDecisionDate(ZonedDateTime.now());
			multiPCPApprovalBeingActedUpon.setComments(approvalComments);
			multiPCPApprovalBeingActedUpon.setTravelingVeteranCoordinator(currentUser);
			multiPCPApprovalBeingActedUpon.setClinicalApprover(clinicalApprover);
			multiPCPApprovalBeingActedUpon.setApproved(true);
			
			//save changes to approval request
			multiPCPApprovalBeingActedUpon = multiPCPApprovalDAO.saveOrUpdate(multiPCPApprovalBeingActedUpon);
			
			// This must come after the requesting station's approval is saved as approved. Only
			// then are approvals created for other 3-digit stations with active primary care (see
			// canActivePCAssignmentBasedApprovalsBeCreated).
			createMultiPCPApprovalRequestsIfNeeded(patientId, m, false);
			
			boolean needCprsRecalc = false;
			
			// This is checked after those new approvals are added. Their undecided state keeps the
			// whole request PENDING, and only the acting station's own vote is left out.
			boolean allOthersApproved = areAllRequestsApproved(m, currentInstitution);
			
			if(allOthersApproved)
			{
				//mark MultiPCP as approved
				m.setStatus(multiPCPStatusDAO.findByLookup(MultiPCPStatus.MultiPCPStatusType.APPROVED));
				m.setRequestApprovedDate(ZonedDateTime.now());
			
				// Pending assignments at the destination are linked and their status mirrored
				// before the query below. That query picks only assignments linked to this
				// request.
				applyMultiPCPToAssignmentsAtInstitution(currentUser, m);
				
				// The last argument limits the query to assignments linked to this request.
				List<PatientAssignment> patientAssignments = patientAssignmentDAO.findAssignmentsForCriteria(
						DateCriteria.activeAsOfDate(ZonedDateTime.now(ZoneId.of(TimeZone.getDefault().getID()))), 
						null, null, patientId, null, 
						LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE), 
						null, null, 
						LookupCriteria.is(PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE),
						m.getId());
				
				for(PatientAssignment pa: patientAssignments)
				{
					//Ensure PA was at correct station - only act if correct
					if(pa.getTeam().getInstitution().getId().equals(m.getDestinationInstitution().getId()))
					{
						// Only assignments whose calculated status is now ACTIVE get the
						// activation handling and the unassignment of overlapping teams.
						if(pa.getCalculatedAssignmentStatus() ==
								   PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE) {
							patientAssignmentActivated(pa);
							// Unassign overlapping primary care teams.
							patientAssignmentService.unassignOtherAssignmentsAcrossSameThreeDigitStations(new ServiceValidationExceptionHandlerService() {
								// This handler rethrows any conflict, so the approval fails
								// instead of waiting for a confirmation.
								@Override
								public void handleException(ServiceValidationException ex) throws ServiceValidationException {
									// Throw errors, since we wouldn't need them to allow confirmation like normal.
									throw ex;
								}
							}, pa);
							
							if(pa.getTeam().getCareType().isReflectedInCPRSHeader()) {
								needCprsRecalc = true;
							}
						}
					}
				}
			} 
			
			// The request is saved before the CPRS header sync is queued and before the alerts go
			// out.
			m = multiPCPDAO.saveOrUpdate(m);
			
			if(needCprsRecalc) {
				vistaPatientService.flagLaterForCPRSHeaderSyncByCriteria(Arrays.asList(new Long[] {patientId}));
			}
			
			sendApprovedInformationalAlerts(multiPCPApprovalBeingActedUpon, patientId);
		}	
		
		return m;
	}

	private void sendApprovedInformationalAlerts(MultiPCPApproval multiPCPApprovalBeingActedUpon, Long patientId) {
		
		MultiPCP m = multiPCPApprovalBeingActedUpon.getMultiPCP();
		
		Patient patient = patientDAO.findByPrimaryKey(patientId);
		
		//Create alert for approver stating approval.
		String msgOverride = messageSource.getMessage("multipcp.approval.request.informational.alert", 
				new Object[]{patient.getDisplayName(), 
							multiPCPApprovalBeingActedUpon.getMultiPCP().getDestinationInstitution().getDisplayName(),
							multiPCPApprovalBeingActedUpon.getApprovingStation().getDisplayName()}, 
				Locale.getDefault());
		
		for(MultiPCPApproval mAppr: m.getMultiPCPApprovals())
		{
			// Every other approving station hears of this station's vote; the acting station does
			// not.
			if(!mAppr.getApprovingStation().getId().equals(multiPCPApprovalBeingActedUpon.getApprovingStation().getId()))
			{
				MultiPCPEvent event = new MultiPCPEvent();
				event.setApprovingInstitutionId(mAppr.getApprovingStation().getId());
				event.setMultiPcpId(m.getId());
				event.setPatientId(patientId);
				event.setOverrideMessage(msgOverride);
				event.setOverallApproval(false);
				try
				{
					commonEventsJMSService.requestProcessMultiPCPApproved(event);
				}
				catch (Exception e)
				{
					log.error("Failed to send alerts for MultiPCP approval.",e);
				}
			}
		}
		
		//send more substantive alert to balance of approvers if all have approved.
		
		String messageOverride = messageSource.getMessage("multipcp.approval.overall.informational.alert", 
				new Object[]{patient.getDisplayName(), 
							multiPCPApprovalBeingActedUpon.getMultiPCP().getDestinationInstitution().getDisplayName()}, 
				Locale.getDefault());
		// When the whole request is APPROVED, every approving station, the acting one included,
		// also gets the overall alert.
		if(m.getStatus().getLookupType() == MultiPCPStatus.MultiPCPStatusType.APPROVED)
		{
			for(MultiPCPApproval mAppr: m.getMultiPCPApprovals())
			{
				MultiPCPEvent event = new MultiPCPEvent();
				event.setApprovingInstitutionId(mAppr.getApprovingStation().getId());
				event.setMultiPcpId(m.getId());
				event.setPatientId(patientId);
				event.setOverrideMessage(messageOverride);
				event.setOverallApproval(true);
				try
				{
					commonEventsJMSService.requestProcessMultiPCPApproved(event);
				}
				catch (Exception e)
				{
					log.error("Failed to send alerts for MultiPCP approval.",e);
				}
			}
		}
	}

	private MultiPCP denyMultiPCP(Long existingMultiPCPId, long patientId, long currentStationId,
			String approvalComments, MultiPCPClinicalApprover clinicalApprover, CISSUser currentUser) throws ServiceValidationException {
		
		MultiPCP m = multiPCPDAO.findRequiredByPrimaryKey(existingMultiPCPId);

		//get current approval request and deny it.
		Institution currentInstitution = institutionDAO.findByPrimaryKey(currentStationId);
	
		// One denial marks the whole request DENIED, whatever other approvals are still undecided.
		MultiPCPApproval multiPCPApprovalBeingActedUpon = m.getApprovalForStation(currentInstitution);
		if(multiPCPApprovalBeingActedUpon != null)
		{
			multiPCPApprovalBeingActedUpon.setApprovalDecisionDate(ZonedDateTime.now());
			multiPCPApprovalBeingActedUpon.setComments(approvalComments);
			multiPCPApprovalBeingActedUpon.setTravelingVeteranCoordinator(currentUser);
			multiPCPApprovalBeingActedUpon.setClinicalApprover(clinicalApprover);
			multiPCPApprovalBeingActedUpon.setApproved(false);
			//save changes to approval request
			multiPCPApprovalBeingActedUpon = multiPCPApprovalDAO.saveOrUpdate(multiPCPApprovalBeingActedUpon);
				
			//mark MultiPCPs as denied
			m.setStatus(multiPCPStatusDAO.findByLookup(MultiPCPStatus.MultiPCPStatusType.DENIED));
			// The approved date is also set on denial, as the date of the decision.
			m.setRequestApprovedDate(ZonedDateTime.now());
				
			// With the DENIED status, pending assignments at the destination are linked and,
			// unless already inactive, unassigned.
			applyMultiPCPToAssignmentsAtInstitution(currentUser, m);
				
			m = multiPCPDAO.saveOrUpdate(m);
				
			//Create alerts for approvers stating denial.
			sendDeniedInformationalAlerts(multiPCPApprovalBeingActedUpon, patientId);
		}
		
		return m;
	}
	
	private void sendDeniedInformationalAlerts(MultiPCPApproval multiPCPApprovalBeingActedUpon, Long patientId) {
		MultiPCP m = multiPCPApprovalBeingActedUpon.getMultiPCP();
		
		Patient patient = patientDAO.findByPrimaryKey(patientId);
		
		//send denied alert to balance of approvers
		String msgOverride = messageSource.getMessage("multipcp.denial.overall.informational.alert", 
				new Object[]{patient.getDisplayName(), 
				multiPCPApprovalBeingActedUpon.getMultiPCP().getDestinationInstitution().getDisplayName()}, 
				Locale.getDefault());
		
		
		// The denial alert goes to every approving station, the one that denied included.
		for(MultiPCPApproval mAppr: m.getMultiPCPApprovals())
		{
			MultiPCPEvent event = new MultiPCPEvent();
			event.setApprovingInstitutionId(mAppr.getApprovingStation().getId());
			event.setMultiPcpId(m.getId());
			event.setPatientId(patientId);
			event.setOverrideMessage(msgOverride);
			try
			{
				commonEventsJMSService.requestProcessMultiPCPDenied(event);
			}
			catch (Exception e)
			{
				log.error("Failed to send alerts for MultiPCP approval.",e);
			}
		}
	}

	/**
	 * Creates an *ACTIONABLE* alert for purposes of generating an MPROV manual update request for the balance 
	 * of the TVCs in the multi-station MultiPCP to vote on the MultiPCP request. It is *not* an "informational"
	 * alert to provide information on action taken.
	 * 
	 * @param patientId
	 * @param m
	 * @param stationAtWhichAlertCreated
	 */
	private void createApprovalActionNeededActionableAlert(long patientId, MultiPCP m, Institution stationAtWhichAlertCreated) 
	{
		Patient patient = patientDAO.findByPrimaryKey(patientId);
		
		String alertMsgKey = "multipcp.created.approvers.action.alert"; 
		
		//override text if we're notifying initiating TVC.
		if(m.getDestinationInstitution().getId().equals(stationAtWhichAlertCreated.getId()))
		{
			// When the alert is for the destination station, the initiating coordinator gets a
			// message of its own.
			alertMsgKey = "multipcp.created.initiatingtvc.action.alert";
		}
				
		String msgOverride = messageSource.getMessage(alertMsgKey, 
				new Object[]{patient.getDisplayName(), m.getDestinationInstitution().getDisplayName()}, 
				Locale.getDefault());
		
		MultiPCPEvent event = new MultiPCPEvent();
		event.setMultiPcpId(m.getId());
		event.setPatientId(patientId);
		event.setApprovingInstitutionId(stationAtWhichAlertCreated.getId());
		event.setOverrideMessage(msgOverride);
		try
		{
			commonEventsJMSService.requestCreateApprovalActionNeededActionableAlert(event);
		}
		catch (Exception e)
		{
			// A failed message is only logged; the caller goes on as though the alert was sent.
			log.error("Failed to send actionable alerts for MultiPCP approval.",e);
		}
	}
	
	/**
	 * this method should be called whenever a Multi-PCP request is created or updated. It's role
	 * is to add any required approval sub requests per station. This will be the requesting
	 * station and the station of any active PC.
	 * 
	 * @throws ServiceValidationException - only thrown if there are no active PC assignments and checkForActivePCAssignments is set. 
	 */
	private void createMultiPCPApprovalRequestsIfNeeded(Long patientId, 
			                                            MultiPCP m,
			                                            boolean checkForActivePCAssignments) throws ServiceValidationException
	{
		ZonedDateTime now = LocalDateTime.now().atZone(ZoneId.of(TimeZone.getDefault().getID()));
				     
		//Get all current active PC assignments for the patient spanning stations, regardless
		//of logged in user's station.
		List<PatientAssignment> activePCPAssigments = patientAssignmentDAO.findAssignmentsForCriteria(DateCriteria.activeAsOfDate(now), 
				null, null, patientId, null, 
				LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE), 
				null, null, 
				LookupCriteria.is(PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE),
				null);
				     
		//Create approval for station requesting MultiPCP, regardless of station having an active 
		//PC Assignment.
		MultiPCPApproval multiPCPApprovalForRequestingStation = m.getApprovalForStation(m.getDestinationInstitution());
		// The requesting station's approval is created once, undecided, and gets its actionable
		// alert just once.
		if(multiPCPApprovalForRequestingStation == null)
		{
			multiPCPApprovalForRequestingStation = new MultiPCPApproval(m, m.getDestinationInstitution(), null);
			m.getMultiPCPApprovals().add(multiPCPApprovalForRequestingStation);
			createApprovalActionNeededActionableAlert(patientId, m, m.getDestinationInstitution());
		}
		
		//Iterate through active assignments and create approval request if needed.
		if(!activePCPAssigments.isEmpty()) 
		{
			for(PatientAssignment patAssign: activePCPAssigments)
			{
				// On a new request the requesting approval is still undecided, so no station gets
				// an approval yet. They are added when the request is approved (see
				// approveMultiPCP).
				if(canActivePCAssignmentBasedApprovalsBeCreated(m, patAssign)) 
				{
					String mpcpDestInstCode = m.getDestinationInstitution().getSta3n();
					String activeAssignmentInstCode = patAssign.getTeam().getInstitution().getSta3n();
					
					// Assignments in the destination's own sta3n never get an approval of their
					// own.
					if(!activeAssignmentInstCode.equals(mpcpDestInstCode)) 
					{
						MultiPCPApproval multiPCPApproval = new MultiPCPApproval(m, patAssign.getTeam().getInstitution(), patAssign);
						m.getMultiPCPApprovals().add(multiPCPApproval);
						
						//release to MQ to generate alerts
						createApprovalActionNeededActionableAlert(patientId, m, patAssign.getTeam().getInstitution());
					}	
				}
			}
		}
		else if(checkForActivePCAssignments)
		{
			// The exception applies only when there is no active primary care assignment and the
			// check was asked for. Approval passes false.
			Patient patient = patientDAO.findByPrimaryKey(patientId);
			throw new ServiceValidationException("multipcp.noActiveAssignments",
					patient.getDisplayNameLastFirstAndSSNLast4());
		}
	}
	
	/**
	 * encapsulates rules needed to determine if an active PC assignment based approval request may be created
	 * or not. These rules are:
	 * -there must not be an existing MultiPCPApproval for the station of the PC assignment.
	 * -the requesting station's MultiPCPApproval must exist and it must be approved (and not rejected - if an
	 * approval exists but is null in value we have an unfilled requesting station MultiPCPApproval).
	 * -a MultiPCP reason should be present.
	 * 
	 * @param m
	 * @param patAssign
	 */
	private boolean canActivePCAssignmentBasedApprovalsBeCreated(MultiPCP m,
			                                                     PatientAssignment patAssign) 
	{
		boolean approvalsCanBeCreated = false;
		
		MultiPCPApproval multiPCPApprovalForActiveAssignmentStation = m.getApprovalForStation(patAssign.getTeam().getInstitution());
		boolean noExistingApprovalRequestForStation = (multiPCPApprovalForActiveAssignmentStation == null);
		
		boolean reasonSpecified = (m.getReason() != null);
		
		MultiPCPApproval multiPCPApprovalForRequestingStation = m.getApprovalForStation(m.getDestinationInstitution());
		// isApproved() is a Boolean: null means undecided, so only TRUE counts as approved.
		boolean requestingStationApprovalObtained = (multiPCPApprovalForRequestingStation != null) &&
				                                    (multiPCPApprovalForRequestingStation.isApproved() != null) && 
				                                    multiPCPApprovalForRequestingStation.isApproved();
		
		approvalsCanBeCreated = noExistingApprovalRequestForStation && 
				                reasonSpecified &&
				                requestingStationApprovalObtained;
		
		return approvalsCanBeCreated;
	}

	/**
	 * Apply the MultiPCP and its status to any related pending Patient Assignments at the
	 * requesting station, unassigning them if the MultiPCP was denied or canceled.
	 * 
	 * @param currentUser
	 * @param m
	 * @throws ServiceValidationException 
	 */
	private void applyMultiPCPToAssignmentsAtInstitution(UserPrincipal<?> currentUser, MultiPCP m) throws ServiceValidationException {
		//apply status to pending assignments at the requesting station.
		Institution destinationInstitution = m.getDestinationInstitution();
		Long patientId = m.getPatient().getId();
		
		// This covers all pending primary care assignments of the patient active now. The loop
		// below keeps only those at the exact destination institution.
		List<PatientAssignment> pendingPCAssigments = patientAssignmentDAO.findAssignmentsForCriteria(
				DateCriteria.activeAsOfDate(ZonedDateTime.now(ZoneId.of(TimeZone.getDefault().getID()))), 
				null, null, patientId, null, 
				LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE), 
				null, null, 
				LookupCriteria.is(PatientAssignmentStatus.PatientAssignmentStatusType.PENDING),
				null);
		
		MultiPCPStatus.MultiPCPStatusType statusType = m.getStatus().getLookupType();
		
		for(PatientAssignment pa: pendingPCAssigments)
		{
			Team team = pa.getTeam();
			if(team.getInstitution().equals(destinationInstitution))
			{
				//link MultiPCP to assignment and mirror state.
				pa.setMultiPCP(m);
				pa.setMultiPCPStatus(m.getStatus());
				pa = patientAssignmentDAO.saveOrUpdate(pa);
				
				// Only DENIED or CANCELED requests unassign, and only assignments that are not
				// already inactive. PENDING and APPROVED only copy the status.
				if((statusType == MultiPCPStatus.MultiPCPStatusType.DENIED ||
				    statusType == MultiPCPStatus.MultiPCPStatusType.CANCELED) &&
					pa.getCalculatedAssignmentStatus() !=
					PatientAssignmentStatus.PatientAssignmentStatusType.INACTIVE) {
					patientAssignmentService.unassignPatientFromTeam(team.getId(),
							 				              patientId,
							 				              ZonedDateTime.now(),
							 				              PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType.NO_LONGER_NEEDED.getId(),
							 				              currentUser,
							 				              true,
							 				              null);
				}
			}
		}
	}

	private boolean areAllRequestsApproved(MultiPCP m, Institution excludeStation) 
	{
		boolean allOthersApproved = true;
		//now verify all stations are approved.
		for(MultiPCPApproval existingApprovalRequest: m.getMultiPCPApprovals())
		{
			// The excluded station is skipped. With no other approvals the result is true.
			// Example: A approved and B undecided, with A excluded, gives false.
			boolean otherStation = !existingApprovalRequest.getApprovingStation().equals(excludeStation);
				
			if(otherStation) 
			{
				boolean pending = (existingApprovalRequest.isApproved() == null);
				boolean denied = !pending && !existingApprovalRequest.isApproved();
				if(pending || denied) 
				{
					allOthersApproved = false;
					break;
				}
			}
		}
		return allOthersApproved;
	}

	/**
	 * The request's alerts are deleted first, then the request.
	 */
	@Override
	public void delete(long multiPCPId) 
	{
		//delete alerts associated with multiPCP.
		alertService.deleteByCriteria(null, null, null, null, null, multiPCPId, null, null);
		
		//delete multi pcp.
		multiPCPDAO.delete(multiPCPId);
	}

	@Override
	public int deleteByCriteria(String travelingVeteranCoordinatorCISSUserName)
	{
		return multiPCPDAO.deleteByCriteria(travelingVeteranCoordinatorCISSUserName);
	}

	/* (non-Javadoc)
	 * @see gov.va.med.pcmm.service.MultiPCPService#patientPrimaryCareAssignmentCreated(gov.va.med.pcmm.model.patientAssignment.PatientAssignment)
	 * 
	 * This code should be invoked once for each PC assignment created.
	 */
	@Override
	public PatientAssignment patientPrimaryCareAssignmentCreated(PatientAssignment pa) throws ServiceValidationException 
	{
		//Determine if multi-pcp request should be created - generally, if there are other stations with 
		//active PC assignments.
		Patient patient = pa.getPatient();
		Long patientId = patient.getId();
		
		Long stationRequestingAssignmentId = pa.getTeam().getInstitution().getId();
		
		// The new assignment itself is skipped, so it cannot count as an assignment elsewhere.
		boolean activePrimaryCareAssignmentsExistElsewhere = multiPCPMayNeedToBeCreated(pa.getPatient().getId(), pa.getTeam().getInstitution().getId(), pa.getStartDate(), pa);
		
		if(activePrimaryCareAssignmentsExistElsewhere)
		{
			// The look-back is counted from the assignment's start date, not from now, so a start
			// date is needed here.
			MultiPCP lastNonCanceledMultiPCP = findLastNonCanceledMultiPCPRequest(stationRequestingAssignmentId, patientId, pa.getStartDate().minusMonths(multiPcpApprovalValidityPeriod));
		
			MultiPCP multiPCPToAssociate = null;
			
			//if no last non-canceled MultiPCP then create another MultiPCP
			if(lastNonCanceledMultiPCP == null)
			{
				// The auto-created request has no reason and no user. Creating it throws if the
				// patient has no active primary care assignment now.
				multiPCPToAssociate = saveOrUpdateMultiPCP(null, 
						  patientId, 
						  stationRequestingAssignmentId, /*currently same concept but is oddly a fork for alerting purposes.*/
						  stationRequestingAssignmentId, 
						  null, 
						  null, 
						  null, 
						  null, /*approved by*/ 
						  null, /*approval status*/ 
						  null, /*approval comments*/
						  null, /*withdraw decision*/ 
						  null, /*withdraw reason*/ 
						  null, /*withdraw comment*/
						  null, /*current user*/
						  true /*auto-created*/);
			}
			else
			{
				//else if last non-canceled is denied then create another MultiPCP request
				MultiPCPStatus.MultiPCPStatusType statusType = lastNonCanceledMultiPCP.getStatus().getLookupType();
				
				// A DENIED last request leads to a new one. An APPROVED or PENDING one is reused,
				// and no other status links anything.
				if(statusType == MultiPCPStatus.MultiPCPStatusType.DENIED)
				{
					//add MultiPCP request
					multiPCPToAssociate = saveOrUpdateMultiPCP(null, 
											  patientId, 
											  stationRequestingAssignmentId, /*currently same concept but is oddly a fork for alerting purposes.*/
											  stationRequestingAssignmentId, 
											  null, 
											  null, 
											  null, 
											  null, /*approved by*/ 
											  null, /*approval status*/ 
											  null, /*approval comments*/
											  null, /*withdraw decision*/ 
											  null, /*withdraw reason*/ 
											  null, /*withdraw comment*/
											  null, /*current user*/
											  true /*auto-created*/);
				}
				//else if last non-canceled is approved then mirror MultiPCP on PA
				else if (statusType == MultiPCPStatus.MultiPCPStatusType.APPROVED)
				{
					multiPCPToAssociate = lastNonCanceledMultiPCP;
				}
				//else if last non-canceled is pending then link it to the PA
				else if (statusType == MultiPCPStatus.MultiPCPStatusType.PENDING)
				{
					multiPCPToAssociate = lastNonCanceledMultiPCP;
				}
			}
			
			//associate MultiPCP to PA
			if(multiPCPToAssociate != null) {
				pa.setMultiPCP(multiPCPToAssociate);
				pa.setMultiPCPStatus(multiPCPToAssociate.getStatus());
				pa = patientAssignmentDAO.saveOrUpdate(pa);
				
				//If this pat assignment already has a first encounter and the MultiPCP is approved
				//then make sure patient assignment active actions take place.
				if(pa.getFirstEncounterDate() != null && multiPCPToAssociate.getStatus().getLookupType() == MultiPCPStatus.MultiPCPStatusType.APPROVED)
				{
					// An assignment that already has a first encounter and is linked to an
					// approved request is activated at once.
					patientAssignmentActivated(pa);
				}
			}
			
		}
		else if(PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE == pa.getCalculatedAssignmentStatus())
		{
			// When there is no other-station primary care, only an assignment that is already
			// ACTIVE gets the activation handling.
			patientAssignmentActivated(pa);
		}
		
		return pa;
	}

	/**
	 * Cancels a relocation MultiPCP as auto-canceled on relocation completion and alerts
	 * all approvers.
	 */
	private void handleRelocationMultiPACTs(MultiPCP mPCPAssociated, Long patientId)
	{
		// The request is canceled with the relocation reason, without cancelMultiPCP, so the
		// alerts sent are the relocation ones, not the cancellation ones.
		MultiPCPStatus status = multiPCPStatusDAO.findByLookup(MultiPCPStatus.MultiPCPStatusType.CANCELED);
		mPCPAssociated.setStatus(status);
		mPCPAssociated.setCancelReason(multiPCPStatusReasonDAO.findByLookup(MultiPCPStatusReason.MultiPCPStatusReasonType.AUTO_CANCELED_PATIENT_RELOCATION_COMPLETION));
		mPCPAssociated = multiPCPDAO.saveOrUpdate(mPCPAssociated);
		
		sendRelocationActionAlerts(mPCPAssociated, patientId);
	}

	@Override
	/**
	 * this method should be called for both existing PC pat assignments where the
	 * assignment goes active and for new patient assignments where the status is
	 * either embedded or seeded during create based on first encounter date != null.
	 */
	public void patientAssignmentActivated(PatientAssignment pa) throws ServiceValidationException
	{
		// For a permanent relocation request, activation only closes that request. No approvals
		// are added and no pending assignments are linked.
		if(pa.getMultiPCP() != null && pa.getMultiPCP().getReason() != null && pa.getMultiPCP().getReason().getLookupType() == MultiPCPStatusReason.MultiPCPStatusReasonType.PERMANENT_RELOCATION)
		{
			//Handle MultiPCP request if exists for senior station
			MultiPCP mPCPAssociated = pa.getMultiPCP();

			//For purposes of logging the history of the relocation close out the MultiPCP associated with
			//the source station.

			//close out MultiPCP associated with the requesting (now retired) facility.
			//Send alert with template to all facilities saying complete.
			handleRelocationMultiPACTs(mPCPAssociated, pa.getPatient().getId());
			return;
		}

		//get pending requests for the patient where the station at which the assignment went
		//active is not yet an approver.
		List<Long> multiPCPsNeedingApproverAdded = createListOfMultiPCPsNeedingApproverToBeAdded(pa.getPatient().getId(), pa.getTeam().getInstitution().getId()); 
		
		// This covers pending requests in the validity window that have no approval for this exact
		// station id.
		if(multiPCPsNeedingApproverAdded.size() > 0) 
		{
			//for each valid open MultiPCP, add approver request for station when in a different 3 digit station.
			for(Long mPcpId: multiPCPsNeedingApproverAdded)
			{
				// Each request is reloaded by id, since an earlier iteration may have saved it.
				MultiPCP multiPCP = multiPCPDAO.findByPrimaryKey(mPcpId); //refresh list
				
				String currentStationCode = pa.getTeam().getInstitution().getCode();
				String mpcpDestinationStationCode = multiPCP.getDestinationInstitution().getCode();

				// A station in the request's own 3-digit station is never added as an approver.
				if(!StationsUtil.getThreeDigitStationNumber(currentStationCode).equals(StationsUtil.getThreeDigitStationNumber(mpcpDestinationStationCode)))
				{
					MultiPCPApproval mappr = new MultiPCPApproval(multiPCP, pa.getTeam().getInstitution(), pa);
					multiPCP.getMultiPCPApprovals().add(mappr);
					multiPCP = multiPCPDAO.saveOrUpdate(multiPCP);		
				}
			}
		}

		// Link a MultiPCP (existing or newly created) to any pending primary care assignments for the patient
		// that have none and whose 3 digit station does not match the pa station.
		List<PatientAssignment> pendingAssignmentsForPatient = patientAssignmentDAO.findAssignmentsForCriteria(
				null, null, null, pa.getPatient().getId(), null, 
				LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE), 
				null, null, 
				LookupCriteria.is(PatientAssignmentStatus.PatientAssignmentStatusType.PENDING),
				null);

		// All pending primary care assignments of the patient are read, with no date limit.
		for(PatientAssignment pendingAssignment: pendingAssignmentsForPatient)
		{
			// Skip if matching MultiPCP detected.
			if(pendingAssignment.getMultiPCP() != null) {
				continue;
			}
			
			String currentStationCode = pa.getTeam().getInstitution().getCode();
			String mpcpDestinationStationCode = pendingAssignment.getTeam().getInstitution().getCode();

			// Only unlinked pending assignments in another 3-digit station are linked. An existing
			// PENDING or APPROVED request in the window is reused; otherwise one is auto-created.
			if(!StationsUtil.getThreeDigitStationNumber(currentStationCode).equals(StationsUtil.getThreeDigitStationNumber(mpcpDestinationStationCode))) 
			{
				MultiPCP existingNonCanceled = findLastNonCanceledMultiPCPRequest(pendingAssignment.getTeam().getInstitution().getId(), 
																		          pendingAssignment.getPatient().getId(), 
																		          ZonedDateTime.now().minusMonths(multiPcpApprovalValidityPeriod));
				
				if(existingNonCanceled != null && 
						   (existingNonCanceled.getStatus().getCode().equals(MultiPCPStatus.MultiPCPStatusType.PENDING.getCode()) ||
						    existingNonCanceled.getStatus().getCode().equals(MultiPCPStatus.MultiPCPStatusType.APPROVED.getCode()))) {
					pendingAssignment.setMultiPCP(existingNonCanceled);
					pendingAssignment.setMultiPCPStatus(existingNonCanceled.getStatus());
				} else {
					
					// This can throw a ServiceValidationException when the patient has no active
					// primary care assignment now.
					MultiPCP multiPCPCreated = saveOrUpdateMultiPCP(null, 
										  pendingAssignment.getPatient().getId(),
										  pendingAssignment.getTeam().getInstitution().getId(),
										  pendingAssignment.getTeam().getInstitution().getId(),
										  null,
										  null,
										  null,
										  null,
										  null,
										  null,
										  null,
										  null,
										  null,
										  null,
										  true/*auto-created*/);
					pendingAssignment.setMultiPCP(multiPCPCreated);
					pendingAssignment.setMultiPCPStatus(multiPCPCreated.getStatus());		
				}

				patientAssignmentDAO.saveOrUpdate(pendingAssignment);
			}
		}
	}

	private void handlePatientAssignmentInactivationWherePatientHasOrphanedRequests(PatientAssignment pa, UserPrincipal<?> currentUser) throws ServiceValidationException {
		long patientId = pa.getPatient().getId();
		
		// determine if this patient *does not* have any other active primary care assignments.
		
		List<PatientAssignment> otherAssignments = patientAssignmentDAO.findAssignmentsForCriteria(
				   DateCriteria.activeOnOrAfterDate(ZonedDateTime.now(ZoneId.of(TimeZone.getDefault().getID()))), 
				   null, null, patientId, null, LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE), 
				   null, null, 
				   LookupCriteria.is(PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE),
				   null);
		
		//remove the patient assignment being inactivated.
		Iterator<PatientAssignment> it = otherAssignments.iterator();
		// The inactivated assignment may still be returned, so it is removed by id. It is removed
		// only once.
		while(it.hasNext()) {
			PatientAssignment assignment = it.next();
			if(assignment.getId().equals(pa.getId())) {
				it.remove();
				break;
			}
		}
		
		// Orphaned requests are canceled only when the patient has no other active primary care
		// assignment now or later.
		if(!otherAssignments.isEmpty()) {
			//active assignments count. Do not delete.
			return;
		}
		
		//Detect pending MultiPCPs whose only sub-request is an undecided one for the requesting station.
		ZonedDateTime cutoffDate = null;
		// A null cutoff means every pending request of the patient, however old.
		List<MultiPCP> multiPCPs = multiPCPDAO.findByCriteria(patientId, null, null, false, cutoffDate, MultiPCPStatus.MultiPCPStatusType.PENDING, null);
		if(multiPCPs.isEmpty()) {
			return;
		}
		
		multiPCPLoop:
		for(MultiPCP multiPCP: multiPCPs) {
			Institution destinationInstitution = multiPCP.getDestinationInstitution();
			List<MultiPCPApproval> approvals = multiPCP.getMultiPCPApprovals();
			// The only requests that qualify are those whose single approval is an undecided one
			// for the requesting station.
			if(approvals.size() != 1) {
				continue;
			}
			MultiPCPApproval approval = approvals.get(0);
			if(!approval.getApprovingStation().equals(destinationInstitution) || approval.getApprovalDecisionDate() != null) {
				continue;
			}

			//cancel MultiPCP and clear associations to pend pat assignments
			cancelMultiPCP(multiPCP,
					  MultiPCPStatusReason.MultiPCPStatusReasonType.AUTO_CANCELED_PATIENT_UNASSIGNMENT_PENDING_TEAM,
					  "Automatically canceled due to patient unassignment");
			
			
			//Remove link for any pending assignments and reactivate any active assignments at the request station.
			List<PatientAssignment> associatedAssigments = patientAssignmentDAO.findAssignmentsForCriteria(DateCriteria.activeAsOfDate(ZonedDateTime.now(ZoneId.of(TimeZone.getDefault().getID()))), 
					null, null, 
					patientId, null, LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE), 
					null, null, 
					LookupCriteria.is(PatientAssignmentStatus.PatientAssignmentStatusType.PENDING),
					multiPCP.getId());
			
			for(PatientAssignment pendingPa: associatedAssigments) {
				
				pendingPa.setMultiPCP(null);
				pendingPa.setMultiPCPStatus(null);
				pendingPa = patientAssignmentDAO.saveOrUpdate(pendingPa);

				if(pendingPa.getCalculatedAssignmentStatus() == PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE) {
					patientAssignmentActivated(pendingPa);
					// The first assignment that turns ACTIVE ends both loops, so any later
					// orphaned requests stay as they are in this call.
					break multiPCPLoop; //there should only be one assignment in this station.
				}
				
			}
		}	
	}
	
	private void handlePatientAssignmentInactivationWhereStationIsApprover(PatientAssignment pa) throws ServiceValidationException
	{
		long patientId = pa.getPatient().getId();
		
		Institution teamStation = pa.getTeam().getInstitution();
		
		// Candidates match by 3-digit station. The approval removed below must still match the
		// exact institution; otherwise the request is skipped.
		List<MultiPCP> multiPCPsNeedingApproverRemoved = createListOfMultiPCPsNeedingApproverToBeRemoved(patientId, teamStation.getId());
		for(MultiPCP multiPCP: multiPCPsNeedingApproverRemoved) 
		{	
			MultiPCPApproval mappr = multiPCP.getApprovalForStation(teamStation);
			
			if(mappr == null) {
				continue;
			}
			multiPCP.getMultiPCPApprovals().remove(mappr);
			// The approval leaves the collection and is then deleted by id, together with this
			// station's alerts for the request.
			multiPCPApprovalDAO.delete(mappr.getId());
			
			//delete the alerts of the removed approver station.
			SortedMap<VAFacility,SortedSet<Alert>> alertsToRemoveMap = alertDAO.findAlertsForCriteria(
					null, 
					Arrays.asList(new Long[] { teamStation.getId() }), 
					null, null, null, null, null, null, 
					multiPCP.getId());
			for(SortedSet<Alert> facilityAlerts: alertsToRemoveMap.values()) {
				for(Alert alert: facilityAlerts) {
					alertDAO.delete(alert.getId());
				}		
			}
			
			//if no approvers remain or only the requesting station remains then cancel MPROV.
			//if all resultant approvers are approved then set MPROV as approved.
			MultiPCPApproval forRequestingStation = multiPCP.getApprovalForStation(multiPCP.getDestinationInstitution());
			
			// A single remaining approval that is the requesting station's own leaves no other
			// station to vote, so the request is canceled.
			boolean onlyRemainingApproverIsRequestingStation = forRequestingStation != null &&
					 multiPCP.getMultiPCPApprovals().size() == 1; // only requesting station vote/approval on mpcp.
			
			boolean multiPCPShouldBeCanceled = multiPCP.getMultiPCPApprovals().isEmpty() ||
										      onlyRemainingApproverIsRequestingStation;
			
			if(multiPCPShouldBeCanceled) 
			{
				//clear out any create/approval alert directed toward the other stations associated
				//with multiPCP since it will now auto-cancel.
				SortedMap<VAFacility,SortedSet<Alert>> alerts = alertDAO.findAlertsForCriteria(
						null, //currentInstitution 
						null, //institutionsForSharingAlertComparison
						null, //copiedToTVCId
						null, //patientId 
						null, //patientAssignmentId, 
						null, //patientConnectedTeamId
						null, //patientStopCodeId
					    null, //batch job id
					    multiPCP.getId()); //multipcp id
				for(SortedSet<Alert> facilityAlerts: alerts.values()) {
					for(Alert alert: facilityAlerts) {
						alertDAO.delete(alert.getId());
					}		
				}
				
				multiPCP = cancelMultiPCP(multiPCP, 
										  MultiPCPStatusReason.MultiPCPStatusReasonType.AUTO_CANCELED_PATIENT_UNASSIGNMENT_PENDING_TEAM,
										  "Automatically canceled due to patient unassignment");
				// Links are cleared only when the requester alone remains. When no approval is
				// left, the assignments keep the link and get the canceled status.
				updatePatientAssignmentsForMultiPCPStatusChange(multiPCP, onlyRemainingApproverIsRequestingStation);
			} 
			else 
			{
				//now verify all stations are approved.
				boolean allOthersApproved = areAllRequestsApproved(multiPCP, teamStation);
				
				if(allOthersApproved) 
				{
					MultiPCPStatus approvedStatus = multiPCPStatusDAO.findByLookup(MultiPCPStatus.MultiPCPStatusType.APPROVED);
					multiPCP.setStatus(approvedStatus);
					multiPCP.setRequestApprovedDate(ZonedDateTime.now());
					multiPCP = multiPCPDAO.saveOrUpdate(multiPCP);
					
					// Assignments that move from pending to ACTIVE through this approval get the
					// activation handling.
					updatePatientAssignmentsForMultiPCPStatusChange(multiPCP, false);
				}
			}
		}
	}
	
	private void updatePatientAssignmentsForMultiPCPStatusChange(MultiPCP multiPCP, boolean removeMultiPCPFromAssignment) throws ServiceValidationException
	{
		//find assignments associated with hte pending multiPCP
		List<PatientAssignment> assignmentsToUpdate = patientAssignmentDAO.findAssignmentsForCriteria(null,
				null, null,	null, null,	null, null, null, null, multiPCP.getId());
		
		//update status as needed for multiPCPs and activate patient assignments if approval.
		for(PatientAssignment assignment: assignmentsToUpdate)
		{
			// The old status is read before the change, so only a move into ACTIVE triggers
			// activation.
			PatientAssignmentStatus.PatientAssignmentStatusType oldStatus = assignment.getCalculatedAssignmentStatus();
	
			if(removeMultiPCPFromAssignment)
			{
				assignment.setMultiPCP(null);
				assignment.setMultiPCPStatus(null);
			}
			else
			{
				assignment.setMultiPCPStatus(multiPCP.getStatus());
			}
			
			assignment = patientAssignmentDAO.saveOrUpdate(assignment);
			
			//process MultiPCP being approved if assignment goes from pending -> active.
			if(oldStatus != PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE &&
			   assignment.getCalculatedAssignmentStatus() == PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE)
			{
				patientAssignmentActivated(assignment);
			}
		}
	}
	
	/**
	 * When a patient assignment gets inactivited we must perform three potential actions:
	 * 
	 * 1. If the current station does not equal the Multi-PCP requesting station and an unapproved MultiPCP exists with this station as a requesting
	 * station and a NULL approval then autocancel.
	 * 
	 * 2. If the current station and active assignment status change results in no active PC assignments where any MultiPCP is linked above that 
	 * has been approved auto-cancel.
	 * 
	 * 3. For those approvals for which the current user is associated then if no approval or unapproved then auto-cancel,
	 * 		else if previously not approved and now all remaining approvals are positive then approve, 
	 * 			 else just modify approval list and refresh any links to assignment for remaining (now pending or canceled).
	 * 
	 * If the unassignment is due to death then only the pending requests where the station is an approver are canceled.
	 */
	@Override
	public void patientAssignmentInactivated(PatientAssignment pa, PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType inactivationReason, UserPrincipal<?> currentUser) throws ServiceValidationException
	{
		// For a death, only requests where the station is an approver are canceled. Otherwise the
		// order is: requests from this station as requester, then its approvals, then the
		// patient's orphaned requests.
		MultiPCPStatusReason.MultiPCPStatusReasonType mpcpStatusReasonType = mapUnassignReasonCodeToMPactStatusChangeReason(inactivationReason);
		
		if(inactivationReason == PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType.DEATH_UNASSIGNMENT) 
		{
			// Cancel any pending multipact requests associated with the approvers matching the pat assignment as DECEASED.
			cancelMultiPCPRequestsWhereStationIsApprover(pa.getPatient().getId(), pa.getTeam().getInstitution(), null,
						MultiPCPStatusReason.MultiPCPStatusReasonType.DECEASED, 
						"Automatically canceled due to patient death being recorded");
		}
		else
		{
			//handle case 1. - cancel pending requests where the station of the inactivated assignment is the requester.
			handlePatientAssignmentInactivationWhereStationIsRequester(pa, 
					mpcpStatusReasonType,
					"Auto canceled due to patient unassignment from pending team",
					MultiPCPStatus.MultiPCPStatusType.PENDING);
			
			//handle case 2. - remove the station as approver from pending requests and cancel or approve
			//the requests depending on the remaining approvers.
			handlePatientAssignmentInactivationWhereStationIsApprover(pa);
			
			// If no other active primary care assignment remains and there exists a pending request whose only
			// sub-request is an undecided one for the requesting station then cancel it and unlink its pending assignments.
			handlePatientAssignmentInactivationWherePatientHasOrphanedRequests(pa, currentUser);
		}	
	}

	private MultiPCPStatusReason.MultiPCPStatusReasonType mapUnassignReasonCodeToMPactStatusChangeReason(
			PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType unassignmentReasonType) 
	{
		// Any reason not listed below maps to the unassignment-from-pending-team reason.
		MultiPCPStatusReason.MultiPCPStatusReasonType mpcpStatusReasonType =  MultiPCPStatusReason.MultiPCPStatusReasonType.AUTO_CANCELED_PATIENT_UNASSIGNMENT_PENDING_TEAM;
		
		if(unassignmentReasonType == PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType.DEATH_UNASSIGNMENT)
		{
			mpcpStatusReasonType = MultiPCPStatusReason.MultiPCPStatusReasonType.DECEASED;
		} 
		else if (unassignmentReasonType == PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType.PATIENT_RELOCATED)
		{
			mpcpStatusReasonType = MultiPCPStatusReason.MultiPCPStatusReasonType.PERMANENT_RELOCATION;
		}
		else if (unassignmentReasonType == PatientUnassignmentStatusReason.PatientUnassignmentStatusReasonType.INVALID_PATIENT_IDENTITY) 
		{
			mpcpStatusReasonType = MultiPCPStatusReason.MultiPCPStatusReasonType.AUTO_CANCELED_PATIENT_IDENTITY_ISSUE;
		}
		return mpcpStatusReasonType;
	}

	/* (non-Javadoc)
	 * @see gov.va.med.pcmm.service.MultiPCPService#patientDeprecated(long, gov.va.med.pcmm.model.lookup.sds.Institution)
	 */
	@Override
	public void patientDeprecated(long patientId, 
			                      Institution stationAtWhichDeprecated)
	{
		//Work one: cancel all *pending* requests for which the deprecated station was the approver.
		cancelMultiPCPRequestsWhereStationIsApprover(patientId, stationAtWhichDeprecated, null,
				MultiPCPStatusReason.MultiPCPStatusReasonType.AUTO_CANCELED_PATIENT_IDENTITY_ISSUE, 
				"Automatically canceled due to MVI message");
		
		//Work two: cancel all requests for which the deprecated station was the requester.
		handlePatientInactivationWhereStationIsRequester(patientId, stationAtWhichDeprecated, MultiPCPStatusReason.MultiPCPStatusReasonType.AUTO_CANCELED_PATIENT_IDENTITY_ISSUE, 
				"Automatically canceled due to MVI message", null);
	}
	
	/**
	 * Cancels the pending multi-pcp requests for a patient where the station (or its 3 digit equivalent) is an approver.
	 * 
	 * @param patientId
	 * @param patientAssignmentStation
	 * @param statusTypesToInclude
	 */
	private void cancelMultiPCPRequestsWhereStationIsApprover(long patientId, Institution patientAssignmentStation, 
			                                     MultiPCPStatus.MultiPCPStatusType statusTypesToInclude, 
			                                     MultiPCPStatusReason.MultiPCPStatusReasonType cancelReasonType,
			                                     String cancelComments)
	{
		// Every pending request with an approver in the same 3-digit station is canceled, whatever
		// its age.
		List<MultiPCP> multiPCPsNeedingApproverRemoved = createListOfMultiPCPsNeedingApproverToBeRemoved(patientId, patientAssignmentStation.getId());
	
		for(MultiPCP m: multiPCPsNeedingApproverRemoved) 
		{
			//close out the MultiPCP.
			m = cancelMultiPCP(m, cancelReasonType, cancelComments);
		}
	}

	/**
	 * cancels multi-pact requests for which the request station is the
	 * station at which the active PC assignment is being inactivated.
	 * Only requests with the statusTypeToLimitTo status are affected.
	 * 
	 * @param pa
	 */
	private void handlePatientAssignmentInactivationWhereStationIsRequester(PatientAssignment pa, 
			MultiPCPStatusReason.MultiPCPStatusReasonType cancelReasonType, 
			String cancelComments, 
			MultiPCPStatus.MultiPCPStatusType statusTypeToLimitTo) throws ServiceValidationException
	{
		//Encompasses case 1. from above.
		
		if(!pa.getTeam().getCareType().isPrimaryCare()) {
			// Only primary care assignments affect requests.
			return;
		}
		
		long patientId = pa.getPatient().getId();
		Institution stationAtWhichPatientAssignmentInactivated = pa.getTeam().getInstitution();
		
		ZonedDateTime cutoffDate = ZonedDateTime.now().minusMonths(multiPcpApprovalValidityPeriod);
		
		//if the pat assignment has a start date before the cutoff
		//than take the assignment start date as the cutoff date *if* including pending requests.
		if(pa.getStartDate() != null && pa.getStartDate().isBefore(cutoffDate) && MultiPCPStatus.MultiPCPStatusType.PENDING.equals(statusTypeToLimitTo)) {
			// For pending requests, an assignment older than the window widens the window to the
			// start date. Example: with 24 months, an assignment started 30 months ago looks back
			// 30 months.
			cutoffDate = pa.getStartDate();
		}
		
		List<MultiPCP> multiPCPs = multiPCPDAO.findByCriteria(patientId, null, stationAtWhichPatientAssignmentInactivated.getId(), false, cutoffDate, 
				statusTypeToLimitTo, MultiPCPStatus.MultiPCPStatusType.CANCELED);
		for(MultiPCP m: multiPCPs) 
		{
			// After the cancel, linked assignments get the canceled status and are activated if
			// that makes them ACTIVE.
			cancelMultiPCP(m, cancelReasonType, cancelComments);
			
			//mirror the canceled status on linked pat assignments.
			updatePatientAssignmentsForMultiPCPStatusChange(m, false);
			
		}
	}
	
	/**
	 * cancels pending or approved Multi-PCPs for the patient for which the requesting station
	 * matches the 3 digit station at which the patient was deprecated.
	 * 
	 * @param patientId
	 * @param stationAtWhichPatientDeprecated
	 */
	private void handlePatientInactivationWhereStationIsRequester(long patientId, Institution stationAtWhichPatientDeprecated,
			                                                      MultiPCPStatusReason.MultiPCPStatusReasonType cancelReasonType, 
			                                                      String cancelComments, 
			                                                      MultiPCPStatus.MultiPCPStatusType statusTypeToLimitTo)
	{
		ZonedDateTime cutoffDate = ZonedDateTime.now().minusMonths(multiPcpApprovalValidityPeriod);
		
		List<MultiPCP> multiPCPs = multiPCPDAO.findByCriteria(patientId, null, null, false, cutoffDate, 
				                                              statusTypeToLimitTo, MultiPCPStatus.MultiPCPStatusType.CANCELED);
		for(MultiPCP m: multiPCPs) 
		{
			String stationCodeWherePatientDeprecated = stationAtWhichPatientDeprecated.getCode();
			String mPCPRequesterStationCode = m.getDestinationInstitution().getCode();
			// The requester matches by 3-digit station code, not by exact institution.
			if(StationsUtil.getThreeDigitStationNumber(stationCodeWherePatientDeprecated).equals(StationsUtil.getThreeDigitStationNumber(mPCPRequesterStationCode))) 
			{
				//close out the MultiPCP.
				m = cancelMultiPCP(m, cancelReasonType, cancelComments);
			}
		}
		
		//now deal with old pending mpacts - cancel pending requests created before the cutoff date
		//which the above query does not return.
		if(statusTypeToLimitTo == null || MultiPCPStatus.MultiPCPStatusType.PENDING.equals(statusTypeToLimitTo)) {
			
			// With no status limit, or a PENDING one, a second query looks through pending
			// requests of every age.
			List<MultiPCP> pendingMultiPCPs = multiPCPDAO.findByCriteria(patientId, null, null, false, null, 
										                                 MultiPCPStatus.MultiPCPStatusType.PENDING, MultiPCPStatus.MultiPCPStatusType.CANCELED);
			for(MultiPCP m: pendingMultiPCPs) 
			{
				String stationCodeWherePatientDeprecated = stationAtWhichPatientDeprecated.getCode();
				String mPCPRequesterStationCode = m.getDestinationInstitution().getCode();
				// The creation-date check limits this pass to pending requests older than the
				// cutoff, which the first query left out.
				if(m.getRecordCreatedDate().isBefore(cutoffDate) && StationsUtil.getThreeDigitStationNumber(stationCodeWherePatientDeprecated).equals(StationsUtil.getThreeDigitStationNumber(mPCPRequesterStationCode))) 
				{
					//close out the MultiPCP.
					m = cancelMultiPCP(m, cancelReasonType, cancelComments);
				}
			} // end loop.
		}	
	}
	
	/**
	 * Cancel the MultiPCP by:
	 * 1. Marking the state as canceled.
	 * 2. No formal sub-statuses.
	 * 3. updating any related patient assignments with the MultiPCP status.
	 * 
	 * Note: it is assumed that the caller is deleting any non-actionable alerts - e.g. any alert not associated
	 * with the current logged in user. 
	 * 
	 * Note: this code will *not* unlink assignments.
	 */
	private MultiPCP cancelMultiPCP(MultiPCP m, MultiPCPStatusReason.MultiPCPStatusReasonType cancelReasonType, String cancelComments)
	{
		// The status is always CANCELED. The reason and comments are overwritten only when given,
		// so a null keeps the earlier value.
		MultiPCPStatus status = multiPCPStatusDAO.findByLookup(MultiPCPStatus.MultiPCPStatusType.CANCELED);
		m.setStatus(status);
		if(cancelReasonType != null)
		{
			m.setCancelReason(multiPCPStatusReasonDAO.findByLookup(cancelReasonType));
		}
		if(cancelComments != null) {
			m.setCancelComments(cancelComments);
		}
		m = multiPCPDAO.saveOrUpdate(m);
		
		// Linked assignments get the new status before the alerts go out.
		propagateMultiPCPStatusToLinkedAssignments(m);
		
		sendCancelationInformationalAlerts(m);
		
		return m;
	}

	private void propagateMultiPCPStatusToLinkedAssignments(MultiPCP m) {
		
		// Only pending primary care assignments active now and linked to this request are touched.
		// Each is saved only when its status differs.
		if(propagateStatusToAssignments){
			//get pending primary care assignments for patient linked to the MultiPCP
			List<PatientAssignment> pas = patientAssignmentDAO.findAssignmentsForCriteria(
					DateCriteria.activeAsOfDate(ZonedDateTime.now()), 
					null, null, m.getPatient().getId(), null, 
					LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE), 
					null, null, 
					LookupCriteria.anyOf(PatientAssignmentStatus.PatientAssignmentStatusType.PENDING),
					m.getId());
			//update as needed
			for(PatientAssignment pa: pas) {
				if(!m.getStatus().equals(pa.getMultiPCPStatus())) {
					pa.setMultiPCPStatus(m.getStatus());
					patientAssignmentDAO.saveOrUpdate(pa);
				}
			}	
		}
		
	}

	@Override
	public MultiPCP findLastNonCanceledMultiPCPRequest(Long stationRequestingAssignmentId, 
			 										   Long patientId, 
			 										   ZonedDateTime effectiveAsOfDate)
	{
		Institution stationRequestingAssignment = institutionDAO.findByPrimaryKey(stationRequestingAssignmentId);
		
		// An unknown station id gives null, not an exception.
		if(stationRequestingAssignment == null) {
			return null;
		}
		
		//note - in the case where some primary care team is being assigned or loaded outside of an
		//approved multi-pcp then we will look for a match at the "destination" level.
		String destinationStationNumber3D = stationRequestingAssignment.getSta3n();
		
		//refresh list.
		List<MultiPCP> multiPCPs = multiPCPDAO.findPendingOrApproved(patientId, destinationStationNumber3D, effectiveAsOfDate);
		
		//Find the last non-canceled MultiPCP. Normally the caller should validate that the last non canceled is:
		// -have sub-request pending that matches approved
		// -MultiPCP is pending and sub-request pending
		Collections.sort(multiPCPs);
		
		// Whichever request MultiPCP's natural ordering puts first is returned as the last one.
		return (multiPCPs.isEmpty())?null:multiPCPs.get(0);
	}
	
	@Override
	public boolean multiPCPMayNeedToBeCreated(Long patientId, Long stationId, ZonedDateTime dateForChecks, PatientAssignment paToSkip)
	{
		boolean activePrimaryCareAssignmentsExistElsewhere = false;
		boolean activePrimaryCareAssignmentExistsInSameStation = false;
		
		Institution currentStation = institutionDAO.findByPrimaryKey(stationId);
		
		// Stations are compared by 3-digit code, so a division of the same parent station does not
		// count as elsewhere.
		String passedInPatientAssignmentStation3DigitCode = StationsUtil.getThreeDigitStationNumber(currentStation.getCode());
		
		// There is no date limit: every ACTIVE primary care assignment of the patient is checked.
		List<PatientAssignment> activePCPAssigments = patientAssignmentDAO.findAssignmentsForCriteria(null, 
	     		null, null, patientId, null, 
				LookupCriteria.is(CareType.CareTypeValue.PRIMARY_CARE), 
				null, null, 
				LookupCriteria.is(PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE),
				null,
				new QueryCustomization(PatientAssignmentAssociationFieldType.TEAM));
		
		for(PatientAssignment passign: activePCPAssigments)
		{
			// The assignment being created is skipped by equals.
			if(paToSkip != null && paToSkip.equals(passign)) {
				continue;
			}
			
			//get three digit station code of the active assignment's team
			String activePCAssignmentStation3DigitCode = StationsUtil.getThreeDigitStationNumber(passign.getTeam().getInstitution().getCode());
			
			activePrimaryCareAssignmentsExistElsewhere |= !activePCAssignmentStation3DigitCode.equals(passedInPatientAssignmentStation3DigitCode);
		}
		
		return activePrimaryCareAssignmentsExistElsewhere && !activePrimaryCareAssignmentExistsInSameStation;
	}
			
	private boolean stationInApproversList(List<MultiPCPApproval> approvalList, Long stationId) 
	{
		boolean stationFound = false;
		for(MultiPCPApproval mAppr: approvalList)
		{
			// This checks the exact institution id, not the 3-digit station.
			stationFound = mAppr.getApprovingStation().getId().equals(stationId);
			if(stationFound) {
				break;
			}
		}
		return stationFound;
	}
	
	private boolean stationOr3DInApproversList(List<MultiPCPApproval> approvalList, Long stationId) 
	{
		boolean stationFound = false;
		
		Institution stationToCheck = institutionDAO.findByPrimaryKey(stationId);
		
		for(MultiPCPApproval mAppr: approvalList)
		{
			// This matches the approver and the station by 3-digit code.
			stationFound = StationsUtil.getThreeDigitStationNumber(mAppr.getApprovingStation().getCode()).equals(StationsUtil.getThreeDigitStationNumber(stationToCheck.getCode()));
			if(stationFound) {
				break;
			}
		}
		return stationFound;
	}
	
	private List<Long> createListOfMultiPCPsNeedingApproverToBeAdded(long patientId,
																	  long stationAtWhichAssignmentActivated) 
	{
		List<MultiPCP> multiPCPs = multiPCPDAO.findByCriteria(patientId, null, 
				                                              stationAtWhichAssignmentActivated, 
				                                              true, 
				                                              ZonedDateTime.now().minusMonths(multiPcpApprovalValidityPeriod), 
				                                              MultiPCPStatus.MultiPCPStatusType.PENDING,
				                                              null,
				                                              true);
		
		List<Long> multiPCPsNeedingApproverAdded = new ArrayList<Long>();
		
		for(MultiPCP m: multiPCPs) 
		{
			List<MultiPCPApproval> approvalList = m.getMultiPCPApprovals();
			// A request is picked only when the exact station id has no approval yet.
			boolean stationApprover = stationInApproversList(approvalList, stationAtWhichAssignmentActivated);
			
			if(!stationApprover) 
			{
				multiPCPsNeedingApproverAdded.add(m.getId());
			}
		}
		return multiPCPsNeedingApproverAdded;
	}
	
	private List<MultiPCP> createListOfMultiPCPsNeedingApproverToBeRemoved(long patientId, long stationAtWhichAssignmentInactivated) 
	{
		//detect pending MPROV requests where pat assignment is for a station matching an approver.
		ZonedDateTime cutoffDate = null;
		// A null cutoff means pending requests of every age are checked.
		List<MultiPCP> multiPCPs = multiPCPDAO.findByCriteria(patientId, null, null, false, cutoffDate, MultiPCPStatus.MultiPCPStatusType.PENDING, null);
		
		List<MultiPCP> multiPCPsNeedingApproverRemoved = new ArrayList<MultiPCP>();
		
		for(MultiPCP m: multiPCPs) 
		{
			List<MultiPCPApproval> approvalList = m.getMultiPCPApprovals();
			boolean stationApprover = stationOr3DInApproversList(approvalList, stationAtWhichAssignmentInactivated);
			
			if(stationApprover) 
			{
				multiPCPsNeedingApproverRemoved.add(m);
			}
		}
		return multiPCPsNeedingApproverRemoved;
	}
}
