/*
 * Runs patient auto-inactivation for one station as an async task in up to four ordered, resumable
 * steps. The steps are: match new encounters to active or pending assignments, flag stale
 * assignments, inactivate assignments past their inactivation date, and queue date-of-death
 * events. The station's stored last completed step and last execution date decide whether a run is
 * skipped, resumes the latest unfinished JobExecutionResult, or starts a new one. A per-station
 * cluster lock keeps two servers from running the same station at once, and a JVM shutdown hook
 * records an interruption on the result. The first three steps get one future per assignment from
 * patientAutoInactivationService, wait on each with a configured timeout, and log progress and
 * failures as JobExecutionResultItem rows saved in new transactions.
 */
package gov.va.med.pcmm.service.scheduledJobs;

import gov.va.med.ciss.model.rpc.PcmmPatientEvent;
import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.service.vista.PatientEncounterResult;
import gov.va.med.ciss.service.vista.PatientEncounterResultFilter;
import gov.va.med.ciss.service.vista.RPCException;
import gov.va.med.ciss.service.vista.SimplePatientEncounterResult;
import gov.va.med.fw.service.ServiceException;
import gov.va.med.fw.util.StringUtils;
import gov.va.med.pcmm.model.VistaStationData;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResultItem;
import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.JobExecutionType;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.patientAssignment.PatientProviderAndAssignment;
import gov.va.med.pcmm.persistence.impl.PatientAssignmentDAOImpl;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;
import gov.va.med.pcmm.service.cluster.ClusterLockType;
import gov.va.med.pcmm.service.email.EmailService;
import gov.va.med.pcmm.service.impl.PcmmPatientEncounterResultFilter;
import gov.va.med.pcmm.service.messaging.events.PatientAssignmentEncountersUpdateEvent;
import gov.va.med.pcmm.service.validation.ServiceValidationException;
import gov.va.med.pcmm.util.CollectionUtil;
import gov.va.med.pcmm.util.TimelineUtil;

import java.io.IOException;
import java.text.ParseException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

import javax.resource.ResourceException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean whose async entry point runs one station's job. The DAOs and services it calls, such
 * as vistaStationDataService and patientAssignmentDAO, are members it inherits from
 * AbstractPCMMScheduledJob.
 */
@Service
public class PatientAutoInactivationJobAsyncHelper extends AbstractPCMMScheduledJob {
        
    private final static Logger log = LoggerFactory.getLogger(PatientAutoInactivationJobAsyncHelper.class);

    /**
     * If autoinactivation is successfully run with the last completed step
     * equal to 4 (all steps) and it was executed within this number of minutes,
     * then no need to run it again.
     */
    @Value("${scheduledJobs.patientAutoInactivation.skipIfLastExecutionDateWithinMinutes}")
    int skipIfLastExecutionDateWithinMinutes;
        
    /**
     * Passed with the two month limits below to the stale-assignment query in step 2; how it is
     * applied is decided inside that DAO method.
     */
    @Value("${scheduledJobs.patientAutoInactivation.flagDaysBeforeMaximumReached}")
    int flagDaysBeforeMaximumReached;

    /** The max months for encounter required between establishment of assignment and first encounter */
    @Value("${scheduledJobs.patientAutoInactivation.maxMonthsAllowedForFirstEncounter}")
    int maxMonthsAllowedForFirstEncounter;

    /** The max months for any encounter required between any two encounters  */
    @Value("${scheduledJobs.patientAutoInactivation.maxMonthsAllowedBetweenEncounters}")
    int maxMonthsAllowedBetweenEncounters;

    /**
     * Timeout in milliseconds for each inactivation future in step 3. Each get waits this long
     * from the moment it starts, so the whole loop can wait longer than this value in total.
     */
    @Value("${scheduledJobs.patientAutoInactivation.maxInactivatedExpiredAssignmentMillis}")
    long maxInactivateExpiredAssignmentMillis;

    /**
     * Timeout in milliseconds for each flagging future in step 2. On expiry that future is
     * cancelled, a failed item is saved, and the loop moves on to the next future.
     */
    @Value("${scheduledJobs.patientAutoInactivation.maxProcessStaleAssignmentMillis}")
    long maxProcessStaleAssignmentMillis;

    /**
     * Timeout in milliseconds for each encounter-processing future in step 1. A future that times
     * out or fails is cancelled and its work is re-sent through JMS for another attempt.
     */
    @Value("${scheduledJobs.patientAutoInactivation.maxProcessEncounterMillis}")
    long maxProcessEncounterMillis;

    @Value("${scheduledJobs.patientAutoInactivation.maxStationAutoInactivationTimeMinutes}")
    private long maxStationAutoInactivationTimeMinutes;
        
    @Value("${scheduledJobs.patientAutoInactivation.notificationEmailRecipients}")
    private String emailRecipients;
    
	/**
	 * Days subtracted from the last execution date, only when the station has searchEHR set. For
	 * example, a value of 3 moves a search that would start on day 10 back to day 7. The encounter
	 * search and the date-of-death search both use the moved date.
	 */
	@Value("${scheduledJobs.patientAutoInactivation.encounterBackdateOverlap}")
	private int encounterBackdateOverlap;
	
    @Autowired
    private EmailService emailService;
    
    /**
     * Shared by every instance of this bean. It is incremented only after the cluster lock is
     * taken and decremented in the finally block, so it counts only runs that got past the lock.
     */
    private static AtomicInteger counter = new AtomicInteger(0);

    /**
     * Indicates how many station auto-inactivations are currently running
     * @return the number of station auto-inactivations currently running
     */
    public static int getRunningAutoInactivations() {
        // An atomic read, so the caller gets a snapshot that runs starting or ending may already
        // have changed.
        return counter.get();
    }
    
    /**
     * Saves a failed item saying the job was interrupted, stamps the end time and saves the
     * result, then reports false to the caller's future. Because the end time is now set, the
     * shutdown hook will not record the job a second time.
     */
    private AsyncResult processInterrupted(JobExecutionResult result) {
        jobExecutionResultItemService.saveItemResultInNewTransaction(result, ZonedDateTime.now(), ZonedDateTime.now(), false, null, null, null, "Patient auto-inactivation job was interrupted before completion.", null);
        result.setEndTime(ZonedDateTime.now());
        jobExecutionResultService.saveOrUpdateInNewTransaction(result);
        return new AsyncResult(false);
    }
    
    /**
     * Creates and persists a new result for the station, run as the query user, with the start
     * time defaulting to now when none is given. The institution is looked up by station number.
     * Callers must keep the returned saved instance rather than the unsaved one built here.
     */
    protected JobExecutionResult createJobExcecutionResult(String stationNumber, JobExecutionType aiType, ZonedDateTime startTime) {
        JobExecutionResult result = new JobExecutionResult(aiType, queryCISSUser(), startTime == null? ZonedDateTime.now() : startTime);
        
        //Record the station
        Institution institution = institutionDAO.findByStationNumber(stationNumber);
        result.setReferenceInstitutionAndSta3n(institution);
        return jobExecutionResultService.saveOrUpdateInNewTransaction(result);
    }
    
    /**
     * Auto-inactivate patients at the given station.
     *
     * @param stationNumber the station Number
     * @param forceExecutionDespiteLastExecutionDateWithinMinutes force auto-inactivation to execute regardless of when last execution date was
     * @return a future holding true if all steps completed, false otherwise
     */
    @Async("patientAutoInactivationTaskExecutor")
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Future<Boolean> performPatientAutoInactivationForStation(String stationNumber, boolean forceExecutionDespiteLastExecutionDateWithinMinutes) {
        // Kept so the finally block can restore the name, because the thread is renamed per
        // station below and the executor's thread goes on to run other tasks.
        String originalName = Thread.currentThread().getName();
        log.debug("{} : AsyncHelper for {} updating staff for station {}", Thread.currentThread().toString(), PatientAutoInactivationJobAsyncHelper.class.getSimpleName(), stationNumber);
        // Fetched before the lock, so the disabled check and the skip check read station data that
        // another server may be changing at the same time.
        VistaStationData vsd = vistaStationDataService.getOrCreateByStation(stationNumber);

        // A disabled station returns before the lock and the counter are touched, so the finally
        // block never runs for it.
        if (!vsd.isPatientInactivationProcessEnabled()) {
            log.warn("Patient auto-inactivation job requested but process disabled in database for station {}; exiting", StringUtils.sanitizeLogMessage(stationNumber, true)); //abort autoInactivation if disabled
            return new AsyncResult(false);
        }
        
        // Becomes the station's new last execution date after a full success, so the next run
        // searches from the start of this one. When an unfinished result is resumed, it is
        // replaced with that result's original start time.
        ZonedDateTime startTime = ZonedDateTime.now();

        //Skip station if auto-inactivation was successfully run within a certain #minutes ago
        if (!forceExecutionDespiteLastExecutionDateWithinMinutes &&
                vsd.getPatientInactivationLastCompletedStep() != null &&
                vsd.getPatientInactivationLastCompletedStep() == 4 &&
                vsd.getPatientInactivationLastExecutionDate() != null &&
                vsd.getPatientInactivationLastExecutionDate().isAfter(ZonedDateTime.now().minus(skipIfLastExecutionDateWithinMinutes, ChronoUnit.MINUTES))) {
            // Reached only when the stored step is 4 and the last execution date falls inside the
            // window. For example, with a 60-minute window, a last date of 10:30 and a current
            // time of 11:00, 10:30 is after 10:00, so the run is skipped. A partial run (step
            // below 4) is never skipped this way, and the force flag bypasses the check entirely.
            log.debug("Skipping patient auto-inactivation for station {} since the last complete execution occurred within {} minutes ago", stationNumber, skipIfLastExecutionDateWithinMinutes);
            return new AsyncResult(false);
        }

        //Update must be done within a cluster lock to prevent multiple cluster servers from
    	//trying to perform the same station auto-inactivation
        String lockName = ClusterLockType.PATIENT_AUTO_INACTIVATION.getLockName(stationNumber);
        // The lock name is derived from the station number, so stations lock independently of each
        // other.
        Lock lock = clusterOpsUnattendedOnly.getLock(lockName);

        // tryLock does not wait. When it fails, the method returns before the try block, so the
        // finally block does not call unlock on a lock this thread never held.
        if (!lock.tryLock()) {
            return new AsyncResult(false); //Leave now, another server is already processing.
        }
        
        Thread shutdownHookThread = null;
        // The result of the increment is not read afterwards.
        int currentCount = counter.incrementAndGet();

        try {
            
            // The thread name carries the station number, so log lines from this run can be told
            // apart from other stations.
            Thread.currentThread().setName("AutoInactivation-" + stationNumber);
            // Runs as the auto-inactivation job user before any result or assignment work begins.
            login("PCMM_AIUser");

            JobExecutionResult result = null;
            
            //Add a hook to record in item results if we are being shut down
            final JobExecutionResult[] finalResult = new JobExecutionResult[1];
            // The one-element array lets this anonymous thread see the result assigned later,
            // because a local variable captured by an inner class must be effectively final. The
            // hook runs only at JVM shutdown, and it writes only when a result exists that has no
            // end time yet.
            shutdownHookThread = new Thread() {
                @Override
                public void run() {
                    if (finalResult[0] != null && finalResult[0].getEndTime() == null) {
                        //Result was unexpectedly shut down
                        finalResult[0].setEndTime(ZonedDateTime.now());
                        jobExecutionResultItemService.saveItemResultInNewTransaction(finalResult[0], ZonedDateTime.now(), ZonedDateTime.now(), false, null, null, null, "JVM shutdown detected, job will be interrupted!!!", null);
                        jobExecutionResultService.saveOrUpdateInNewTransaction(finalResult[0]);
                    }
                }
            };

            try {
                // If registration fails, the error is logged and the job continues without a hook.
                // Setting the field to null turns the later removals into no-ops.
                Runtime.getRuntime().addShutdownHook(shutdownHookThread);
            } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
                shutdownHookThread = null;
                log.error("Failed to register shutdown hook.", e);
            }

            // Declared outside the inner try so the catch block can store how far the run got.
            int lastCompletedStep = 0;

            try {
                
                //Determine last execution date
                ZonedDateTime lastExecutionDate = vsd.getPatientInactivationLastExecutionDate();
                
                // The back-dating is applied before the null check, so a station with no last
                // execution date still fails below whether or not it is an EHR station.
                if (lastExecutionDate != null && vsd.isSearchEHR()) {
                	//For EHR stations, back-date the search start by the configured encounter overlap in days
                	lastExecutionDate = lastExecutionDate.minusDays(encounterBackdateOverlap);
                }
                
                // The throw is handled by the catch block below, which logs it, stores
                // lastCompletedStep (still 0 here) and returns false.
                if (lastExecutionDate == null) {
                    throw new ServiceException("No last execution date was set for the auto-inactivation job for station " + stationNumber);
                }
                // A null stored step is treated as 0.
                if (vsd.getPatientInactivationLastCompletedStep() != null) {
                    lastCompletedStep = vsd.getPatientInactivationLastCompletedStep();
                }
                // Used both to create a new result and to find the latest result of this job type
                // for the station.
                JobExecutionType aiType = jobExecutionTypeDAO.findByLookup(JobExecutionType.JobExecutionTypeValue.PATIENT_AUTO_INACTIVATION);

                // A stored step of 4 means the previous run finished, so a new result is started
                // from step 0.
                if (lastCompletedStep == 4) { 
                    //Previous execution completed.  Reset the step to 0
                    lastCompletedStep = 0;
                    result = createJobExcecutionResult(stationNumber, aiType, startTime);
                }
                else {
                    //Look for a partial completion.
                    QueryCustomization c = new QueryCustomization();
                    // Fetches the single newest result for this station and job type. For example,
                    // with a stored step of 2, it logs "Restarting AI job from step 3" and only
                    // steps 3 and 4 run.
                    c.setOrderBy("t.startTime desc");
                    c.setRowLimitation(1);
                    Set<String> stationFilter = new TreeSet<String>();
                    stationFilter.add(stationNumber);
                    List<JobExecutionResult> lastJobList = jobExecutionResultDAO.findByCriteria(null, stationFilter, aiType, null, null, c);
                    if (!lastJobList.isEmpty()) {
                        //Resume the previous (unfinished) execution and keep its original start time
                        result = lastJobList.iterator().next();
                        // Taking the earlier start time means a successful resume records the
                        // start of the original run as the last execution date, not the time of
                        // this restart.
                        startTime = result.getStartTime();
                        jobExecutionResultItemService.saveItemResultInNewTransaction(result, ZonedDateTime.now(), ZonedDateTime.now(), true, null, null, null, "Restarting AI job from step " + (lastCompletedStep+1) + " @ " + DateTimeFormatter.ISO_ZONED_DATE_TIME.format(ZonedDateTime.now()), null);
                    }
                    else {
                        // With no earlier result to resume, the run starts over from step 0 even
                        // if the stored step is nonzero.
                        lastCompletedStep = 0;
                        result = createJobExcecutionResult(stationNumber, aiType, startTime);
                    }
                }
                // From here on, the shutdown hook can record an interruption against this result.
                finalResult[0] = result;
                
                //Step 0/N - is job interrupted?  If so, exit
                if (Thread.currentThread().isInterrupted()) {
                    // isInterrupted does not clear the flag. Each step method re-sets the flag
                    // after catching InterruptedException, so these checks see any interruption
                    // that arrives during a step.
                    return processInterrupted(result);
                }

                //Step 1/N - process all encounters on or after the last execution date
                if (lastCompletedStep == 0) {
                    // Each block runs only when lastCompletedStep equals its index, then
                    // increments it, so the run falls through from the resume point to the end.
                    // Step 0 runs all four steps, while step 2 runs only steps 3 and 4. A null end
                    // date leaves the encounter search open-ended.
                    processEncountersForStation(result, vsd, lastExecutionDate, null);
                    lastCompletedStep++;
                }
                
                //Step 2/N - is job interrupted?  If so, exit
                if (Thread.currentThread().isInterrupted()) {
                    return processInterrupted(result);
                }

                //Step 2/N - Flag all  assignments under the station that are stale
                if (lastCompletedStep == 1) {
                    processStaleAssignmentsForStation(result, vsd);
                    lastCompletedStep++;
                }
                
                //Step 3/N - is job interrupted?  If so, exit
                if (Thread.currentThread().isInterrupted()) {
                    return processInterrupted(result);
                }

                //Step 3/N - Process inactivation immediately for all  assignments where current date/time is greater than inactivation date
                if (lastCompletedStep == 2) {
                    processAssignmentsNeedingInactivationForStation(result, vsd);
                    lastCompletedStep++;
                }

                //Step 4/N - is job interrupted?  If so, exit
                if (Thread.currentThread().isInterrupted()) {
                    return processInterrupted(result);
                }

                //Step 4/N - Process VistA Patient Events (DOD changes) and inactivate any patient with a DOD
                if (lastCompletedStep == 3) {
                    // lastExecutionDate here is the same value step 1 used, including the EHR
                    // back-dating.
                    processVistaPatientEvents(result, vsd, lastExecutionDate);
                    lastCompletedStep++;
                }

            }
            catch (Exception e) {
                // Any exception from the setup or the steps lands here. lastCompletedStep then
                // counts the steps finished before the failing one, so the next run resumes at the
                // failing step. Only the step count is passed to the station update.
                String msg = "Failed to process auto-inactivation for station " + stationNumber;
                log.error(StringUtils.sanitizeLogMessage(msg, true),e );
                vistaStationDataService.saveOrUpdateWithFieldsInNewTransaction(stationNumber, null, null, lastCompletedStep, null, null);
                jobExecutionResultItemService.saveItemResultInNewTransaction(result, ZonedDateTime.now(), ZonedDateTime.now(), false, null, null, null, msg, e);
                return new AsyncResult(false);
            }

            //Finished; update result
            lastCompletedStep = 4;
            //Success.  Save it.
            vistaStationDataService.saveOrUpdateWithFieldsInNewTransaction(stationNumber, null, startTime, lastCompletedStep, null, null);
            //Save the completed JobExecutionResult
            result.setEndTime(ZonedDateTime.now());
            // lastCompletedStep is now 4 and startTime has been stored for the station. The end
            // time marks the result as finished, which also stops the shutdown hook from writing
            // to it.
            result = jobExecutionResultService.saveOrUpdateInNewTransaction(result);
            
            try {
                if (shutdownHookThread != null) {
                    // The hook is removed here and, if still set, again in the finally block.
                    // Setting the field to null prevents a second removal. removeShutdownHook
                    // throws IllegalStateException once shutdown has begun.
                    Runtime.getRuntime().removeShutdownHook(shutdownHookThread);
                }
                shutdownHookThread = null;
            }
            catch (java.lang.IllegalStateException | java.lang.SecurityException e) {
                shutdownHookThread = null;
                log.error("Failed to unregister shutdown hook.", e);
            }

            return new AsyncResult(true);
        }
        catch (Throwable t) {
            log.error(PatientAutoInactivationJob.class.getSimpleName() + " threw exception", t);
            try {
                if (shutdownHookThread != null) {
                    Runtime.getRuntime().removeShutdownHook(shutdownHookThread);
                }
                shutdownHookThread = null;
            }
            catch (java.lang.IllegalStateException | java.lang.SecurityException e) {
                shutdownHookThread = null;
                log.error("Failed to unregister shutdown hook.", e);
            }
            throw t;
        }
        finally {
            // Runs on every path that got past the lock: it removes the hook if still set,
            // decrements the counter, releases the lock on the same thread that took it, and
            // restores the thread's name.
            try {
                if (shutdownHookThread != null) {
                    Runtime.getRuntime().removeShutdownHook(shutdownHookThread);
                }
            }
            catch (java.lang.IllegalStateException | java.lang.SecurityException e) {
                log.error("Failed to unregister shutdown hook.", e);
            }
            currentCount = counter.decrementAndGet();
            lock.unlock();
            Thread.currentThread().setName(originalName);
        }
    }
    
    /**
     * @param jobExecutionResult Result that item results should be added to
     * @param vsd Station data to process auto-inactivations for 
     */
    void processAssignmentsNeedingInactivationForStation(JobExecutionResult jobExecutionResult, VistaStationData vsd) {
        // The item is saved first with no end time and marked unsuccessful, then completed once
        // the query returns. If the query throws, the item stays open and the exception reaches
        // the job's catch block.
        JobExecutionResultItem item = jobExecutionResultItemService.saveItemResultInNewTransaction(jobExecutionResult, ZonedDateTime.now(), null, false, null, null, null, "Searching for assignments needing inactivation...", null);
        List<PatientAssignment> assignmentsNeedingInactivation = patientAssignmentDAO.findPrimaryCarePatientAssignmentsNeedingInactivation(vsd.getStationNumber());
        item.setItemStatusMessageStr("Found " + assignmentsNeedingInactivation.size() + " assignments needing inactivation.");
        item.setEndTime(ZonedDateTime.now());
        item.setItemSuccessful(true);
        jobExecutionResultItemService.saveOrUpdateInNewTransaction(item);
        
        // Keyed by future, so the assignment can be recovered when that future completes or fails.
        Map<Future<ZonedDateTime>, PatientAssignment> results = new HashMap<Future<ZonedDateTime>, PatientAssignment>();
        try {
            for (PatientAssignment pa : assignmentsNeedingInactivation) {
                Future<ZonedDateTime> paResult = null;
                try {
                    // Every future is requested before any is waited on. An assignment that fails
                    // validation gets no future and no item, and is simply skipped.
                    paResult = patientAutoInactivationService.inactivateExpiredPrimaryCarePatientAssignment(pa.getId());
                } catch (ServiceValidationException e) {
                    // validation failure; no future is returned for this assignment
                    continue;
                }
                
                //Keep track of the PatientAssignment
                results.put(paResult, pa);
            }
            
            // HashMap iteration order is not submission order, so items are saved in whatever
            // order the map yields.
            for (Map.Entry<Future<ZonedDateTime>, PatientAssignment> entry : results.entrySet() ) {
                Future<ZonedDateTime> paResult = entry.getKey();
                PatientAssignment pa = entry.getValue();
                try {
                    // The returned date is formatted as M/d/yyyy in the message saved with the
                    // patient and team.
                    ZonedDateTime result = paResult.get(maxInactivateExpiredAssignmentMillis, TimeUnit.MILLISECONDS);
                    jobExecutionResultItemService.saveItemResultInNewTransaction(jobExecutionResult, ZonedDateTime.now(), ZonedDateTime.now(), true, pa.getPatient(), pa.getTeam(), null, "Inactivated patient " + pa.getPatient().getDisplayNameLastFirst() + " from team " + pa.getTeam().getName() + " on " + result.format(DateTimeFormatter.ofPattern("M/d/yyyy")), null);
                }
                catch (ExecutionException | TimeoutException e) {
                    // A failed or timed-out future is cancelled and recorded as a failed item, and
                    // the loop continues with the rest.
                    paResult.cancel(true);
                    String msg = "Failed to inactivate an expired assignment for station " + vsd.getStationNumber();
                    log.error(StringUtils.sanitizeLogMessage(msg, true),e);
                    jobExecutionResultItemService.saveItemResultInNewTransaction(jobExecutionResult,
                            ZonedDateTime.now(), ZonedDateTime.now(), false, null, null, null, msg, e);
                }
            }
        }
        catch (InterruptedException e) {
            // Interruption while waiting cancels every future, including those already done, where
            // cancel has no effect. The flag is then set again so the job's next interruption
            // check stops the run.
            for (Map.Entry<Future<ZonedDateTime>, PatientAssignment> entry : results.entrySet() ) {
                entry.getKey().cancel(true);
            }
            Thread.currentThread().interrupt();
        }
    }
    
    
    /**
     * Scan for stale assignments and flag those existing assignments for auto-inactivation.
     * 
     * @param jobExecutionResult the result of the job being executed
     * @param vsd the station data stale encounter processing is executing for
     */
    void processStaleAssignmentsForStation(JobExecutionResult jobExecutionResult, VistaStationData vsd ) {
        // The item is opened before the query and closed with its outcome in both the success and
        // the failure branch.
        JobExecutionResultItem item = jobExecutionResultItemService.saveItemResultInNewTransaction(jobExecutionResult, ZonedDateTime.now(), null, false, null, null, null, "Searching for stale encounters to flag for inactivation...", null);
        List<PatientAssignment> staleAssignments = new ArrayList<PatientAssignment>();

        try {
            // The station number and the three configured limits decide which assignments count as
            // stale.
            staleAssignments = patientAssignmentDAO.findStalePrimaryCarePatientAssignments(vsd.getStationNumber(),
                    flagDaysBeforeMaximumReached,
                    maxMonthsAllowedForFirstEncounter,
                    maxMonthsAllowedBetweenEncounters);

            item.setItemStatusMessageStr("Found " + staleAssignments.size() + " assignments needing flagging for inactivation.");
            item.setEndTime(ZonedDateTime.now());
            item.setItemSuccessful(true);
            jobExecutionResultItemService.saveOrUpdateInNewTransaction(item);
        }
        catch (Exception e) {
            // The failed item keeps the exception. The exception is then rethrown, so the job's
            // catch block stores the step count and no flagging is attempted.
            item.setItemStatusMessageStr("Searching for stale encounters to flag for inactivation... " + e.getMessage());
            item.setStatusException(e);
            item.setEndTime(ZonedDateTime.now());
            item.setItemSuccessful(false);
            jobExecutionResultItemService.saveOrUpdateInNewTransaction(item);
            //re-throw
            throw e;
        }
        
        //Process each stale assignment 
        Map<Future<ZonedDateTime>, PatientAssignment> results = new HashMap<Future<ZonedDateTime>, PatientAssignment>();
        try {
            for (PatientAssignment staleAssignment : staleAssignments) {
                // Each stale assignment is submitted with the station and the two month limits. An
                // exception thrown here, rather than through a future, leaves this method.
                Future<ZonedDateTime> paResult = patientAutoInactivationService.flagStalePrimaryCarePatientAssignment(vsd.getStationNumber(), staleAssignment, maxMonthsAllowedForFirstEncounter, maxMonthsAllowedBetweenEncounters);
                results.put(paResult, staleAssignment);
            }
        
            //wait until all the stale assignments have been marked before moving on.
            for (Map.Entry<Future<ZonedDateTime>, PatientAssignment> entry : results.entrySet() ) {
                // Patient and team are read up front so the failure branch can still name the
                // patient.
                Future<ZonedDateTime> paResult = entry.getKey();
                PatientAssignment patientAssignment = entry.getValue();
                Patient patient = patientAssignment.getPatient();
                Team team = patientAssignment.getTeam();
                try {
                    // The returned time is the inactivation date the flag sets, shown as M/d/yyyy
                    // in the success item.
                    ZonedDateTime inactivationTime = paResult.get(maxProcessStaleAssignmentMillis, TimeUnit.MILLISECONDS);
                    jobExecutionResultItemService.saveItemResultInNewTransaction(jobExecutionResult,
                            ZonedDateTime.now(), ZonedDateTime.now(), true, patient, team, null, "Flagged patient " + patient.getDisplayNameLastFirst() + " for inactivation from team " + team.getName() + " on " + inactivationTime.format(DateTimeFormatter.ofPattern("M/d/yyyy")), null);
                }
                catch (ExecutionException | TimeoutException e) {
                    // The failure item carries the patient but no team.
                    paResult.cancel(true);
                    String msg = "Failed to flag a stale assignment for station " + vsd.getStationNumber();
                    log.error(StringUtils.sanitizeLogMessage(msg, true),e);
                    jobExecutionResultItemService.saveItemResultInNewTransaction(jobExecutionResult,
                            ZonedDateTime.now(), ZonedDateTime.now(), false, patient, null, null, "Couldn't flag patient " + patient.getDisplayNameLastFirst() + " for inactivation: " + msg, e);
                    //Continue with the next one - If there was a problem with this one, we don't
                    //want to prevent all the other ones from being processed.
                }
            }
        } catch (InterruptedException e) {
            // Same cancellation and flag restoration as in step 3, so an interruption ends the run
            // at the next check.
            for (Map.Entry<Future<ZonedDateTime>, PatientAssignment> entry : results.entrySet() ) {
                Future<ZonedDateTime> paResult = entry.getKey();
                paResult.cancel(true);
            }
            Thread.currentThread().interrupt();
        }
    }
    
	/**
	 * Process all encounters of the given station within the given date range.
	 */
	void processEncountersForStation(JobExecutionResult jobExecutionResult, VistaStationData vsd,
			ZonedDateTime fromDate, ZonedDateTime optionalToDate) throws ResourceException, ParseException {
		// A null DFN or EDIPI means all patients at the station.
		processEncountersForStationOptionalDfn(jobExecutionResult, vsd, null, fromDate, optionalToDate);
	}
	
    /**
     * Process encounters of the given station within the given date range, optionally
     * restricted to a single patient DFN or EDIPI.
     */
    void processEncountersForStationOptionalDfn(JobExecutionResult jobExecutionResult, VistaStationData vsd, String dfnOrEdipi, ZonedDateTime fromDate, ZonedDateTime optionalToDate) throws ResourceException, ParseException {
        // The leading blank lines only set this entry apart in the debug log.
        log.debug("\n\nProcessing encounters for station {}", vsd.getStationNumber());
        // Fetched once and passed to every per-assignment call below.
        CISSUser user = queryCISSUser();
        
        // Only the message text differs between sources. The date range, with an optional end
        // date, is appended when the item is saved.
        String stationQueryMsg = "Querying VistA for all encounters after ";
        if (vsd.isSearchEHR()) {
        	stationQueryMsg = "Querying Cerner for all encounters with activity date after ";
        }

        //Find all encounters for station
        JobExecutionResultItem i = jobExecutionResultItemService.saveItemResultInNewTransaction(jobExecutionResult, ZonedDateTime.now(), null, true, null, null, null, stationQueryMsg + DateTimeFormatter.ofPattern("M/d/yyyy HH:mm z").format(fromDate) + (optionalToDate != null ? " and before " + DateTimeFormatter.ofPattern("M/d/yyyy HH:mm z").format(optionalToDate) : ""), null);
        // The outer key is a patient identifier (EDIPI for EHR stations, DFN otherwise), the inner
        // key is a provider IEN, and the value is that pair's sorted encounters.
        Map<String, Map<String, SortedSet<SimplePatientEncounterResult>>> patientDFNToEncountersMap = null;
        
        // EHR stations read from the EHR DAO. Other stations query through pcmmEncounterService in
        // the station's time zone with a filter that accepts everything, and care-type filtering
        // is applied later, per assignment.
        if (vsd.isSearchEHR()) {
        	patientDFNToEncountersMap = 
        			ehrEncounterDAO.getEncountersByPatientEDIPIThenProviderIEN(vsd.getStationNumber(), dfnOrEdipi, fromDate, optionalToDate);
        } else {
        	patientDFNToEncountersMap = 
	        		pcmmEncounterService.getEncountersByPatientDFNThenProviderIEN(vsd.getStationNumber(), dfnOrEdipi, fromDate, optionalToDate, vsd.getTimeZone(), PatientEncounterResultFilter.AllowAllFilter.INSTANCE);
        }
        
        // The item is closed as successful with the count of patients found.
        i.setEndTime(ZonedDateTime.now());
        i.setItemSuccessful(true);
        i.setItemStatusMessageStr(i.getItemStatusMessageStr() + "; encounters found for " + patientDFNToEncountersMap.size() + " patients.");
        jobExecutionResultItemService.saveOrUpdateInNewTransaction(i);
        
        // An empty result ends the step before any assignment lookup.
        if (patientDFNToEncountersMap.isEmpty()) {
            //nothing to do
            log.debug("No encounters found");
            return;
        }
        
        //Make a providerIENs map associated to a patient DFN

        Map<String, Set<String>> patientDFNOrEDIPIToProviderIENMap = new HashMap<String, Set<String>>();
        // Reduces the encounter map to patient to set of provider IENs for the assignment query.
        // For example, patient A seen by providers P1 and P2 gives A → {P1, P2}.
        for (String patientDFNOrEDIPI : patientDFNToEncountersMap.keySet()) {
            // getOrInsert returns the existing set for the key, or stores and returns the new one.
            Set<String> providerIENs = CollectionUtil.getOrInsert(patientDFNOrEDIPI, patientDFNOrEDIPIToProviderIENMap, new HashSet<String>());
            Map<String, SortedSet<SimplePatientEncounterResult>> providerIENMap = patientDFNToEncountersMap.get(patientDFNOrEDIPI);
            providerIENs.addAll(providerIENMap.keySet());
        }
        
        //Find all patient/provider teamlet assignments on the same team for active or pending patient assignments
        List<PatientProviderAndAssignment> patientAssignments = 
        		patientAssignmentDAO.findPatientAndProviderEncounterTeamletAssignmentsOnSameTeamInStation1(vsd.getStationNumber(), LookupCriteria.anyOf(PatientAssignmentStatus.PatientAssignmentStatusType.ACTIVE, PatientAssignmentStatus.PatientAssignmentStatusType.PENDING), patientDFNOrEDIPIToProviderIENMap, new PatientAssignmentDAOImpl.BatchCallback() {

            // The callback logs each batch of the lookup of active or pending same-team teamlet
            // assignments as its own item. itemId holds the id of the item opened in preBatch so
            // the matching postBatch can close it.
            Long itemId = null;
            
            // Example message: startIndex 0, batchSize 500 and total 1200 read "items 0 to 500 out
            // of 1200".
            @Override
            public void preBatch(int startIndex, int batchSize, int total) {
                final ZonedDateTime startDate = ZonedDateTime.now();
                JobExecutionResultItem item = jobExecutionResultItemService.saveItemResultInNewTransaction(jobExecutionResult, startDate, null, true, null, null, null, "Searching for teamlet assignments - items " + startIndex + " to " + (startIndex+batchSize) + " out of " + total + " @" + startDate.toString(), null);
                itemId = item.getId();
            }
            
            @Override
            public void itemAdded(PatientProviderAndAssignment ppa) {
                log.debug("PatientProviderAndAssignment added: {}", ppa);
            }

            @Override
            public void postBatch(int startIndex, int batchSize, int total, Boolean success, Exception exception) {
                final ZonedDateTime now = ZonedDateTime.now();
                try {
                    // Closes the batch item with its outcome and any exception.
                    jobExecutionResultItemService.updateEndTimeOfItemResultInNewTransaction(itemId, now, success, exception, true);
                }
                catch (Exception e) {
                    // If the direct update fails, a JMS event carrying the same values is sent so
                    // the item can be closed elsewhere.
                    commonEventsJMSService.sendUpdateBatchJobItemEvent(itemId, now, success, exception);
                }
            }
        });
        
        //Collect the encounter dates for each patient assignment
        Map<PatientAssignment, SortedSet<EncounterInfo>> patientAssignmentDates = new HashMap<PatientAssignment, SortedSet<EncounterInfo>>();
        
        // Several rows can share one assignment with different providers; their encounters all
        // collect in the same set for that assignment.
        for (PatientProviderAndAssignment ppa : patientAssignments) {
            PatientAssignment pa = ppa.getPatientAssignment();
            log.debug("Processing {}", ppa);

            //Get encounters for the patient-provider
            Map<String, SortedSet<SimplePatientEncounterResult>> providerEncountersMap = patientDFNToEncountersMap.get(ppa.getPatientDFN());
            // The patient DFN from the row is the lookup key for both VistA and EHR maps.
            if (MapUtils.isEmpty(providerEncountersMap)) {
                continue; //no encounter
            }
            
            //Get all the encounters for the providerTeamlet assignment 
            SortedSet<SimplePatientEncounterResult> encounterResults = providerEncountersMap.get(ppa.getProviderIEN());
            // A provider with no encounters for this patient adds nothing.
            if (CollectionUtils.isEmpty(encounterResults)) {
                continue; //no encounter
            }
            
            for (SimplePatientEncounterResult encounterResult : encounterResults) {

                ZonedDateTime encounterDateTime = encounterResult.getEncounterDateTime();
                ZonedDateTime encounterCompletionDateTime = encounterResult.getCheckoutCompletedDateTime();
                String staffIen = encounterResult.getProviderIEN();

                // A missing encounter date cannot be placed in the timeline, so the encounter is
                // logged and skipped.
                if (encounterDateTime == null) {
                    log.error("A null EncounterDateTime was resolved for Encounter IEN " + encounterResult.getEncounterIEN() + ". This encounter will be skipped.");
                    continue;
                }
                
                
                //Time interval of the Provider-Team Assignment needs to be active as of the date of the encounter
                if (!TimelineUtil.isActiveAsOfDate(ppa.getStaffAssignmentInterval(), encounterDateTime)) {
                    // An encounter counts only if the provider's team assignment was active on the
                    // encounter date.
                    log.debug("The encounter date {} was not within the staff assignment interval {}", encounterDateTime, ppa.getStaffAssignmentInterval());
                    continue;
                }
                
				// The care type comes from the assignment's team, and drives the VistA filter
				// below.
				CareType careType = pa.getTeam().getCareType();
				
				// Only VistA encounters are filtered by care type; EHR encounters pass unfiltered.
				if (vsd.isSearchEHR() == false) {
					PatientEncounterResultFilter f = new PcmmPatientEncounterResultFilter(careType);
					// The VistA filter needs the full PatientEncounterResult. Any other subtype
					// throws, which ends step 1 through the job's catch block.
					if (encounterResult instanceof PatientEncounterResult == false) {
						throw new RuntimeException("Unsupported type of SimplePatientEncounterResult: " + encounterResult.getClass().getName());
					}
					
					if (f.accept((PatientEncounterResult) encounterResult) == false) {
						continue;
					}
				}
                
                // The set is created on first use, so an assignment appears in the map only once
                // it has at least one accepted encounter.
                SortedSet<EncounterInfo> paDates = CollectionUtil.getOrInsert(pa, patientAssignmentDates, new TreeSet<EncounterInfo>());
                // Stores the encounter date, checkout completion date and provider IEN.
                EncounterInfo encounterInfo = new EncounterInfo(encounterDateTime, encounterCompletionDateTime, staffIen);
                paDates.add(encounterInfo);
                log.debug("Adding encounter date {} for earlier patient assignment", encounterDateTime);
                
            }
 
        }
        
        //Process all dates found in previous step
        List<Future<PatientAssignment>> results = new ArrayList<Future<PatientAssignment>>();
        // The list keeps the wait order, and the map keeps, for each future, the event needed to
        // redo its work.
        Map<Future<PatientAssignment>, PatientAssignmentEncountersUpdateEvent> events = new HashMap<Future<PatientAssignment>, PatientAssignmentEncountersUpdateEvent>();
        try {
            for (PatientAssignment pa : patientAssignmentDates.keySet()) {
                SortedSet<EncounterInfo> patientDatesWithAnyProvider = patientAssignmentDates.get(pa);
                if (CollectionUtils.isEmpty(patientDatesWithAnyProvider)) {
                    continue;
                }
       
                // One item per assignment, passed into the service call so that call can record
                // its outcome on it.
                JobExecutionResultItem item = jobExecutionResultItemService.saveItemResultInNewTransaction(jobExecutionResult, ZonedDateTime.now(), null, false, null, null, null, "Processing encounter dates for patient assignemnt " + pa.getId(), null);

                Future<PatientAssignment> paFuture = null;
                try {
                    // An assignment that fails validation gets no future and no event, and is not
                    // re-queued.
                    paFuture = patientAutoInactivationService.processNewEncounterDatesForPatientAssignment(pa.getId(), patientDatesWithAnyProvider, jobExecutionResult, item, user);
                } catch (ServiceValidationException e) {
                    // validation failure; no future is returned for this assignment
                    continue;
                }
                
                results.add(paFuture);
                // The event carries the result, item and assignment ids plus the encounter set, so
                // the same work can be re-run from a JMS message.
                PatientAssignmentEncountersUpdateEvent event = new PatientAssignmentEncountersUpdateEvent();
                event.setJobExecutionResultId(jobExecutionResult.getId());
                event.setJobExecutionItemId(item.getId());
                event.setPatientAssignmentId(pa.getId());
                event.setPatientDatesWithAnyProvider(patientDatesWithAnyProvider);
                events.put(paFuture, event);
            } 
        
            //wait until all the patient-providers have been processed
            for (Future<PatientAssignment> paResult : results) {
                try {
                    // Only completion matters here; the returned assignment is not used.
                    paResult.get(maxProcessEncounterMillis, TimeUnit.MILLISECONDS);
                } catch (ExecutionException | TimeoutException e) {
                    paResult.cancel(true);
                    String msg = "Failed to process encounter dates at station " + vsd.getStationNumber() + " - queue for re-processing...";
                    log.error(StringUtils.sanitizeLogMessage(msg, true), e);
                    try {
                        // On failure, the item is reloaded by id, marked with the exception, and
                        // the event is queued for re-processing. An error in that recovery is only
                        // logged, so the remaining futures are still awaited.
                        PatientAssignmentEncountersUpdateEvent event = events.get(paResult);
                        JobExecutionResultItem item = jobExecutionResultItemDAO.findByPrimaryKey(event.getJobExecutionItemId());
                        item.setItemStatusMessageStr("Failed to process encounter dates for patient assignment " + event.getPatientAssignmentId() + " - queue for re-processing...");
                        item.setStatusException(e);
                        jobExecutionResultItemService.saveOrUpdateInNewTransaction(item);
                        commonEventsJMSService.requestProcessPatientAssignmentEncounterUpdate(event);
                    }
                    catch (Exception e1) {
                        log.error("Error requesting processing for patient assignment encounters", e1);
                    }
                }
            }
            
        } catch (InterruptedException e) {
            // Cancels all futures and sets the flag again, so the job's next check returns as
            // interrupted.
            for (Future<PatientAssignment> paResult : results) {
                paResult.cancel(true);
            }
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Collects patient events from the last execution date to now and sends each to JMS with the
     * result id and station; any inactivation happens where those messages are consumed, not in
     * this method.
     */
    void processVistaPatientEvents(JobExecutionResult jobExecutionResult, VistaStationData vsd, ZonedDateTime fromDate) throws ResourceException, RPCException, ServiceException, IOException {
        // Both ends of the range are in the station's time zone. fromDate is converted the same
        // way and moved back one hour, so a start of 10:00 becomes 09:00.
        ZonedDateTime toDate = ZonedDateTime.now().withZoneSameInstant(vsd.getTimeZone());
        // Back date by 1 hour
        fromDate = fromDate.withZoneSameInstant(vsd.getTimeZone()).minusHours(1);
        List<PcmmPatientEvent> inactivationEvents = null;
        
        // EHR stations read date-of-death changes from the EHR DAO; other stations read patient
        // events through pcmmService.
        if (vsd.isSearchEHR()) {	
        	inactivationEvents = ehrPatientDAO.findPatientDateOfDeathChanges(vsd.getStationNumber(), fromDate, toDate);
        } else {
        	inactivationEvents = pcmmService.findPatientEvents(vsd.getStationNumber(), null, fromDate, toDate);
        }	
        // Events are only queued here, so a queued event is not awaited or checked for success
        // before this step counts as done.
        for (PcmmPatientEvent event : inactivationEvents) {
            commonEventsJMSService.requestProcessVistaEvent(jobExecutionResult.getId(), event, vsd.getStationNumber());
        }
    }
    
}
