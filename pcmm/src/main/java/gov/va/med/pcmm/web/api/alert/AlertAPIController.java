/*
 * Serves the REST endpoints under /alert that report per-station alert counts, list a station's
 * open or closed alerts, dispose of alerts one at a time or in bulk, save alert comments, and map
 * an alert to the screen a client should open for it. Each handler first calls isSessionOk with
 * its response map and returns that map at once when the check fails. Handlers that change data
 * also require a cached user and a site context, then run the alertService call in a fresh
 * transaction. The callback returns any exception instead of throwing it, so each caller chooses
 * whether to rethrow it or report it in the map.
 */
package gov.va.med.pcmm.web.api.alert;

import static gov.va.med.pcmm.model.alert.template.AlertTemplate.AlertTemplateType.*;

import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.fw.service.ServiceException;
import gov.va.med.pcmm.model.alert.Alert;
import gov.va.med.pcmm.model.alert.template.AlertTemplate;
import gov.va.med.pcmm.model.alert.template.AlertTemplate.AlertTemplateType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.web.alerts.AlertCommentCommand;
import gov.va.med.pcmm.web.alerts.AlertSummaryCommand;
import gov.va.med.pcmm.web.api.common.AbstractAPIController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * This controller is responsible for handling all of the alert related API functionality.
 *
 */
@RestController
@RequestMapping("/alert")
public class AlertAPIController extends AbstractAPIController {

    private static final Logger log = LoggerFactory.getLogger(AlertAPIController.class);
 
    /**
     * Fetch the counts of all active alerts per station.
     */
    @GetMapping("/summary")
    public Map<String, Object> listAlertsSummary() {       
        Map<String, Object> result = new HashMap<>();
        // When the session check fails, the map is returned as isSessionOk left it rather than
        // throwing; every handler below follows the same pattern.
        if (!isSessionOk(result)) return result;
        
        List<AlertSummaryCommand> alertSummaryList = new ArrayList<>();
        
        // The map is sorted by facility, so the summary list keeps that order: two stations
        // holding 3 and 5 active alerts give two commands in facility order.
        SortedMap<VAFacility, Long> alertSummaryMap = alertDAO.getAlertSummary(getCISSUserCached());
        
        AlertSummaryCommand asc;
        for(Map.Entry<VAFacility, Long> entry : alertSummaryMap.entrySet()){
            // The count is unboxed here, so a null count for a facility would throw a
            // NullPointerException.
            asc = new AlertSummaryCommand(new Institution(entry.getKey()), entry.getValue().longValue());
            alertSummaryList.add(asc);
        }
        
        result.put("alertsSummary", alertSummaryList);
              
        return result;
    }
    
    /**
     * List all alerts for the selected station.
     */
    @GetMapping
    public Map<String, Object> listAlerts(@RequestParam(required=false) Long stationId, 
            @RequestParam(required=false, defaultValue="false") boolean closed) throws ServiceException {
    	Map<String, Object> result = new HashMap<>();
        if (!isSessionOk(result)) return result;
        
        List<Long> restrictToStations = new ArrayList<>();
        
        VAFacility station = null;
        if (stationId != null) {
            // An explicit stationId is resolved, access-checked and then stored as the session's
            // site context, so a later call made without stationId falls back to this station.
            station = pcmmTerminologyService.getById(VAFacility.class, stationId);

            // Ensure user has proper access, or this will throw an exception
            checkStationAccessGranted(station.getCode());

            cissSession.setSiteContext(station);
            
        } else {
            // Previously selected station
            station = cissSession.getSiteContext();
        }    
        result.put("station", station);
        // Without a stationId, a site context must already be in the session, because station is
        // dereferenced here and below.
        restrictToStations.add(station.getIdentifier());
        result.put("institution", new Institution(station));
        // The closed flag picks whether closed or open alerts are fetched below; it is also echoed
        // to the client as text.
        result.put("opened/closed:", closed ? "closed" : "opened");
        
        // Only the user, the one-element station list and the closed flag are given; every other
        // criterion is passed as null.
        SortedMap<VAFacility, SortedSet<Alert>> alertSummaryMap
                = alertDAO.findAlertsForCriteria(getCISSUserCached(), restrictToStations, 
                        null, closed, null, null, null, null, null);
        // One station is selected therefore one return
        SortedSet<Alert> alerts = alertSummaryMap.isEmpty() ? null : alertSummaryMap.values().iterator().next();    
        // When no station entry came back, the client receives null under "alerts", not an empty
        // set.
        result.put("alerts", alerts);
        
        return result;
    }
    
    /**
    * Complete the alert
    */
    @DeleteMapping(value="/{alertId}")
    public Map<String, Object> completeAlert(@PathVariable(required=true) long alertId) throws ServiceException {
        Map<String, Object> result = new HashMap<>();
        
        //Check user session bu must be logged in
        if (!isSessionOk(result)) return result;
        
        // The map built above serves only the session check; dismissOrCompleteAlert builds and
        // returns its own map.
        return dismissOrCompleteAlert(alertId);
    }
    
    /**
   * Delete the selected alerts
   */
    @DeleteMapping(value="/multiple") 
    public Map<String, Object> deleteSelectedAlerts(@RequestParam String selectedAlertIds,
        @RequestParam(required=false) Long stationId) throws ServiceException {
        Map<String, Object> result = new HashMap<>();
    	
    	//Check session must be logged in
        if (!isSessionOk(result)) return result;

        if ((getCISSUserCached() == null) || (getSiteContext() == null))
            throw new ServiceException ("User must log in and select station.");
        
        // Transactions okay, but only if each is executed in its own transaction.
        TransactionTemplate transactionTemplate = new TransactionTemplate(tm);
        // REQUIRES_NEW suspends any surrounding transaction, so this disposal commits or rolls
        // back on its own.
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        try {
            // The callback returns the exception instead of throwing it; marking the status
            // rollback-only makes the template roll back even though the callback ends normally.
            Exception ex = transactionTemplate.execute(new TransactionCallback<Exception>() {
                @Override
                public Exception doInTransaction(TransactionStatus status) {
                    try {
                        // Ids come as a comma-separated string: "12, 34" splits into "12" and "
                        // 34", and trimming gives 12 and 34. An empty or non-numeric piece makes
                        // the Long constructor throw NumberFormatException, which is caught below.
                        String[] ids = selectedAlertIds.split(",");
                        Long[] alertIds = new Long[ids.length];
                        for(int i=0; i < ids.length; i++){
                            alertIds[i] = new Long(ids[i].trim());                           
                        }
            	
                        // All ids go to the service in one call inside one transaction, so a
                        // failure on any id rolls back the whole batch.
                        alertService.disposeAlerts(getCISSUserCached(), alertIds);
                        
                    } catch (Exception e) {
                        status.setRollbackOnly();  // Set manually
                        // The failure marker is added before the exception travels back out of the
                        // callback to be rethrown.
                        addFailure(result,"");
                        return e;  // Will be thrown
                    }
                    addSuccess(result, "");
                    return null;
                }
            });
            
            if (ex != null)
            	throw new ServiceException(ex);
            
        } catch (Exception e) {
            // This catch also takes the ServiceException thrown just above and wraps it again, so
            // callers always see a ServiceException whatever failed.
            throw new ServiceException(e);
        }
        return result;
    }
    
     /**
   * Save the alert comment
   * @param command The alert comment command object
   */
    @PostMapping(value="/{alertId}/comment") 
    public Map<String, Object> saveAlertComment(@PathVariable(required=true) long alertId, @ModelAttribute AlertCommentCommand command, BindingResult br) throws ServiceException{
    	Map<String, Object> result = new HashMap<>();
    	
    	//Check session must be logged in
        if (!isSessionOk(result)) return result;

        if ((getCISSUserCached() == null) || (getSiteContext() == null))
            throw new ServiceException ("User must log in and select station.");
		
        // The command is sanitized before its comment text reaches the service.
        command.sanitize();
        
        TransactionTemplate transactionTemplate = new TransactionTemplate(tm);
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        Exception ex = transactionTemplate.execute(new TransactionCallback<Exception>() {
            @Override
            public Exception doInTransaction(TransactionStatus status) {
                try {

                    // The comment text comes from the bound command and the alert from the path;
                    // the binding result is not consulted.
                    alertService.saveAlertComment(command.getAlertComment(), getCISSUserCached(), alertId);
                } catch (Exception e) {
                    status.setRollbackOnly();
                    return e;
                }
                return null;
            }
        });
        
        // Success is recorded only after the transaction has committed; any captured exception is
        // rethrown as a ServiceException instead of being reported in the map.
        if (ex == null) {
        	addSuccess(result, "");
        } else {
        	throw new ServiceException(ex);
        }
        
        return result;
    }
    
    /**
     * 'Save for Later' when user hits next or previous on an active alert
     */
    @PostMapping(value="/{alertId}/saveForLater")
    public Map<String,Object> saveActiveAlertForLater(){
    	// The path's alertId is not bound or used; apart from the session check, nothing is read
    	// or stored.
    	Map<String, Object> result = new HashMap<>();
    	
    	//Check session must be logged in
        if (!isSessionOk(result)) return result;
        
        // No persistence is needed here
    	addSuccess(result, "");

    	return result;
    }
    
    /** 
     * 'Mark as Complete' when user hits next or previous
     *
     */
    @PostMapping(value="/{alertId}/markAsComplete")
    public Map<String,Object> markActiveAlertAsComplete(@PathVariable long alertId) throws ServiceException {
    	Map<String, Object> result = new HashMap<>();
    	
        //Check user session bu must be logged in
        if (!isSessionOk(result)) return result;
        
    	// Shares dismissOrCompleteAlert with the DELETE endpoint, so marking an alert complete and
    	// completing it take the same disposal path.
    	return dismissOrCompleteAlert(alertId);
    }
  
 
    /**
     * Work the specified alerts, handle accordingly and redirect the user
     */
    @GetMapping(value="/{alertId}/action")
    public Map<String, Object> workAlert(@PathVariable long alertId) throws ServiceException {
        Map<String, Object> result = new HashMap<>();
        if (!isSessionOk(result)) return result;
        
        // The alert's template lookup type alone chooses the destination and which reference id
        // goes with it.
        Alert alert = alertDAO.findRequiredByPrimaryKey(alertId);
        
        AlertTemplate template = alert.getTemplate();
        AlertTemplateType templateType = template.getLookupType();
        
        if (templateType == MULTIPCP_REQUEST_CHANGE 
                || templateType == MULTIPCP_REQUEST_DENIED 
                || templateType == MULTIPCP_REQUEST_APPROVED
                || templateType == MULTIPCP_REQUEST_ACTION_NEEDED
                || templateType == MULTIPCP_REQUEST_NATIONAL_ESCALATION
                || templateType == MULTIPCP_REQUEST_VISN_ESCALATION
                || templateType == MULTIPCP_REQUEST_APPROVER_ESCALATION
                || templateType == MULTIPCP_REQUEST_CANCELED
                || templateType == MULTIPCP_REQUEST_RELOCATION_COMPLETED 
                || templateType == MULTIPCP_REQUEST_RELOCATION_COMPLETED_INFORMATIONAL
                || templateType == MULTIPCP_REQUEST_OVERALL_APPROVED
                ) {
                //// Multi-PCP requests
                result.put("destination", "patientProfile");
                // A multi-PCP id is added only when the alert references one, but the patient
                // reference is read with no check, so every multi-PCP alert type must carry a
                // patient.
                if (alert.getReferenceMultiPCP() != null) {
                    result.put("multiPCPId", alert.getReferenceMultiPCP().getId());
                }
                result.put("patientId", alert.getReferencePatient().getId());
            
        } else if (templateType == POSITIONS_CREATED_BASED_ON_MODEL
                || templateType == STAFF_PERSON_CLASS_INVALID) {
            //// POSITIONS CREATED BASED ON MODEL
            result.put("destination", "teamPositions");
            // These types need a referenced team; without one this line throws a
            // NullPointerException.
            result.put("teamId", alert.getReferenceTeam().getId());
            
        } else if (templateType == MODEL_UPDATED_RECONCILE_TEAM) {
            /// Model updated, reconcile team
            result.put("destination", "teamPositions");
            result.put("teamId", alert.getReferenceTeam().getId());

        } else if (templateType == PATIENT_BATCH_COMPLETED) {
            ///// PATIENT BATCH PROCESSING COMPLETED
            result.put("destination", "jobExecutionDetails");
            // Batch-completion alerts point to their job execution result, which must be present.
            result.put("jobExecutionResultId", alert.getJobExecutionResult().getId());
             
        } else if (templateType == PATIENT_PANEL_PLACEMENT_CREATED_OR_UPDATED
                || templateType == SURVIVING_PATIENT_MVI_MOVE_PROCESSED
                || templateType == DEPRECATED_PATIENT_MVI_MOVE_PROCESSED
                || templateType == SURVIVING_PATIENT_MVI_MERGE_PROCESSED
                || templateType == DEPRECATED_PATIENT_MVI_MERGE_PROCESSED
                || templateType == PATIENT_INACTIVATED_DUE_TO_DEATH 
                || templateType == PATIENT_REACTIVATED_DUE_TO_DEATH_REVOCATION) {
            //// PATIENT_PANEL_PLACEMENT
            result.put("destination", "patientProfile");
            // Patient panel, MVI move or merge, and death-related types all go to the patient
            // profile and need a referenced patient.
            result.put("patientId", alert.getReferencePatient().getId());
        } else if (templateType == STAFF_TERMINATED) {
            /// STAFF TERMINATED
            result.put("destination", "staffProfile");
            // Staff termination and TVC role removal go to the same staff profile destination by
            // separate branches; each needs a referenced staff member.
            result.put("staffId", alert.getReferenceStaff().getId());
        } else if (templateType == TVC_ROLE_REMOVED) {
            /// TVC ROLE REMOVED
            result.put("destination", "staffProfile");
            result.put("staffId", alert.getReferenceStaff().getId());
        } else {
            // Any template type not named above ends the request with this exception, so a new
            // alert type needs its own branch here.
            throw new ServiceException("Unhandled alert type " + templateType);
        }

        return result;
    }
    
    
    /**
     * Unlike the bulk delete and the comment save, a failed disposal here is not rethrown: the map
     * gets a failure marker plus an ERROR message carrying the exception's text, and the client
     * receives it as a normal response.
     */
    private Map<String, Object> dismissOrCompleteAlert(long alertId) throws ServiceException{
        // Transactions okay, but only if each is executed in its own transaction.
        if ((getCISSUserCached() == null) || (getSiteContext() == null))
            throw new ServiceException ("User must log in and select station.");
        
        Map<String, Object> result = new HashMap<>();
        TransactionTemplate transactionTemplate = new TransactionTemplate(tm);
        // Each single disposal runs in its own new transaction, separate from any transaction
        // already open.
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        Exception ex = transactionTemplate.execute(new TransactionCallback<Exception>() {
            @Override
            public Exception doInTransaction(TransactionStatus status) {
                try {
                    alertService.disposeAlert(getCISSUserCached(), alertId);
                } catch (Exception e) {
                    // Rollback is set by hand because the exception is swallowed and the callback
                    // returns normally.
                    status.setRollbackOnly();  // Set manually
                    return e;  // Reported as an error message
                }
                return null;
            }
        });

        if (ex == null) {
            addSuccess(result,"");
        } else {
            addFailure(result,"");
            // The exception's message becomes the single ERROR message; if it has no message, the
            // entry holds null.
            addSingleMessage(result,"ERROR", ex.getMessage());
        }
        
        return result;
    }
}
