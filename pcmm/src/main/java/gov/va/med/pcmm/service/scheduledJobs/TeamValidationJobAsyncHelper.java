/*
 * Validates a single team on its own executor and, when the result calls for it, requests a VistA
 * update for that team. A per-team cluster lock keeps two validations of the same team from
 * overlapping; inside it the team is reloaded by ID and version, validated with every validator
 * type in a separate read-only transaction, and its validation status is stored without a version
 * increment. An update is requested only when the team needs a sync after validation, its station
 * is not an EHR facility, the status update reported success and the team's institution is active.
 * Every normal exit returns a future holding "Done", so the future carries no outcome.
 */
package gov.va.med.pcmm.service.scheduledJobs;

import com.hazelcast.core.HazelcastInstance;

import gov.va.med.fw.util.StringUtils;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.dao.VistaStationDataDAO;
import gov.va.med.pcmm.persistence.dao.team.TeamDAO;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;
import gov.va.med.pcmm.persistence.queryCustomization.fieldTypes.TeamAssociationFieldType;
import gov.va.med.pcmm.service.TeamService;
import gov.va.med.pcmm.service.cluster.ClusterLockType;
import gov.va.med.pcmm.service.validation.ValidationRequest;
import gov.va.med.pcmm.service.validation.ValidationResult;
import gov.va.med.pcmm.service.validation.ValidationService;
import gov.va.med.pcmm.service.validation.validators.UserActionType;
import gov.va.med.pcmm.service.validation.validators.ValidatorType;
import gov.va.med.pcmm.service.vistaUpdate.PCMMVistaUpdateJMSService;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Validates one team which has been provided to its asynchronous method
 * 
 */
@Service
public class TeamValidationJobAsyncHelper {
    
    private static final Logger log = LoggerFactory.getLogger(TeamValidationJobAsyncHelper.class);
    
    @Autowired
    protected TeamDAO teamDAO;
    @Autowired
    protected TeamService teamService;
    @Autowired
    protected ValidationService validationService;
    @Autowired
    protected PCMMVistaUpdateJMSService vistaUpdateService;
    @Autowired
    protected VistaStationDataDAO vistaStationDataDAO;
    
	/**
	 * Used only to build the TransactionTemplate that runs validation in its own transaction.
	 */
	@Autowired
	@Qualifier("transactionManager")
	protected PlatformTransactionManager tm;
    
    /**
     * Source of the per-team cluster locks taken in validateTeam.
     */
    @Autowired
    @Qualifier("pcmmHazelcastInstanceUnattendedOnly")
    protected HazelcastInstance clusterOpsUnattendedOnly;
    
    @Value("${teamNeedingValidationSearch.prioritizeMentalHealth}")
	private boolean prioritizeMentalHealth; 
    
    /**
     * Validates the team, and kicks off the associated CIS sync if the team needs a sync after validation,
     * its station is not an EHR facility and is active, and the validation status was updated.
     * 
     * @param team
     * @return
     */
	@Async("teamValidationTaskExecutor")
    public Future<String> validateTeam(Team team) {
    	
        log.info("{} : AsyncHelper for {} handling team ID {}",
        		new Object[]{Thread.currentThread().toString(), TeamValidationJobAsyncHelper.class.getSimpleName(), team.getId()});
    	
		// The lock name comes from the team ID, so different teams can be validated in parallel
		// while a second request for the same team is skipped.
		String lockName = ClusterLockType.TEAM_VALIDATION.getLockName(team.getId());
        Lock lock = clusterOpsUnattendedOnly.getLock(lockName);
        
        // tryLock does not wait; when the lock is held elsewhere, validation is skipped and "Done"
        // is returned at once.
        if (lock.tryLock()) {
        	try {
		    	// Ensure the team record is still up to date before validation.
		    	List<Team> attachedTeamResult = teamDAO.findByCriteria(team.getId(), team.getVersion(), true, null, null, false,
						null, null, null, null, new QueryCustomization(TeamAssociationFieldType.LAST_UPDATED_BY_VISTA_AUTH_TOKEN));
		    	
		    	// If no record matches the ID and version passed in, the method returns without
		    	// validating.
		    	if (attachedTeamResult.isEmpty()) return new AsyncResult<String>("Done");
		    	Team attachedTeam = attachedTeamResult.get(0);
		    	
		    	// Read from the reloaded record; a null date marks a team that has never been
		    	// synced, and that raises the priority of any update request below.
		    	ZonedDateTime lastVistaSyncDate = attachedTeam.getLastVistaSyncDate();

		    	// If we have never synced this team, elevate its CIS sync priority.
				boolean elevatePriority = lastVistaSyncDate == null;
    	
		    	try {
		    		// REQUIRES_NEW suspends any transaction already active on this thread, so
		    		// validation runs in its own read-only transaction.
		    		TransactionTemplate tt = new TransactionTemplate(tm);
		    		tt.setReadOnly(true);
		    		tt.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		    		ValidationResult result = tt.execute(new TransactionCallback<ValidationResult>() {
		    			@Override
		    			public ValidationResult doInTransaction(TransactionStatus ts) {
				    		ValidationRequest req = new ValidationRequest(UserActionType.VALIDATE_TEAM);			    		
				    		// Requests every ValidatorType with team background scope, not a
				    		// subset.
				    		req.addWithTeamBackgroundScope(ValidatorType.values());
		    				
				    		// Validation works in the JVM's default time zone.
				    		return validationService.execute(req, attachedTeam.getId(), ZoneId.of(TimeZone.getDefault().getID()));
		    			}
		    		});
		    		
					// Don't sync if the team is associated with an EHR Facility...
					boolean isEHRFacility = vistaStationDataDAO.isEHRFacility(attachedTeam.getSta3n());
					// An EHR station disables the sync even when the team itself needs one.
					boolean syncNeeded = attachedTeam.isSyncNeededAfterValidation() && !isEHRFacility;
					if (log.isDebugEnabled()) {
						log.debug("*** TeamValidationJobAsyncHelper.validateTeam(): isEHRFacility= " + isEHRFacility + " : syncNeeded = " + syncNeeded + " : attachedTeam.getSta3n() = " + attachedTeam.getSta3n());
					}
		    		
		    		// Stores the result against the reloaded team's version; the boolean it
		    		// returns gates the update request together with syncNeeded.
		    		boolean teamUpdatedWithoutVersionIncrement =
		    				teamService.updateValidationStatusWithoutVersionIncrement(attachedTeam.getId(), attachedTeam.getVersion(), result);

		    		if (syncNeeded && teamUpdatedWithoutVersionIncrement) {

						// The institution's active status is checked only after both earlier
						// conditions hold.
						boolean isStationActive = attachedTeam.getInstitution().isActive();

						if (log.isDebugEnabled()) {
							log.debug("*** TeamValidationJobAsyncHelper.validateTeam() - Station: " + attachedTeam.getInstitution().getCode() + " | isStationActive: " + isStationActive);
						}

						// Don't push to CIS if station is inactive
						if(isStationActive){
							// The modifying user comes from the team passed in, while ID, version
							// and last sync date come from the reloaded record.
							vistaUpdateService.requestVistaUpdate(attachedTeam.getSta3n(), attachedTeam.getId(), attachedTeam.getVersion(),
									attachedTeam.getLastVistaSyncDate(), team.getRecordModifiedBy(), null, elevatePriority);
						} else {
							log.info("TeamValidationJobAsyncHelper.validateTeam() -> Team synchronization cannot proceed since station number [" +
									attachedTeam.getInstitution().getCode() + " ] is INACTIVE - Status: [" + isStationActive + "]");
						}
		    		}
		    	}
		    	catch (Exception e) {
					// Any failure after the reload is logged with the team name and swallowed, so
					// the lock is still released and the future still yields "Done".
					log.error(StringUtils.sanitizeLogMessage("Error validating team '" + attachedTeam.getName() + "'",true), e);
		    	}
        	}
        	finally {
                // Releasing in finally frees the lock on every exit from the locked block,
                // including the early return after an empty reload.
                lock.unlock();
        	}
        }
        return new AsyncResult<String>("Done");
    }
}
