/*
 * Syncs CPRS header values for VistA patients, either as a station-wide batch or for one patient
 * record. The station path runs on its own executor, checks the station's enable flag, takes a
 * per-station cluster lock, selects a batch of patient IDs and hands them to
 * processPatientsForStation, which starts one calculateAndSyncCPRSHeader future per patient and
 * then waits on each in turn. Both paths record progress in a JobExecutionResult and its items,
 * each saved in its own new transaction, so those records persist even though the enclosing
 * transaction is read-only. The single-patient path runs on the caller's thread and reports its
 * outcome as a text string rather than a boolean.
 */
package gov.va.med.pcmm.service.scheduledJobs;

import gov.va.med.fw.util.StringUtils;
import gov.va.med.pcmm.model.VistaStationData;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.lookup.JobExecutionType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.patient.VistaPatient;
import gov.va.med.pcmm.service.cluster.ClusterLockType;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Handles asynchronously calculating and syncing CPRS headers for patients given a station number
 */
@Service
public class CPRSHeaderSyncJobAsyncHelper extends AbstractPCMMScheduledJob {

    private static final Logger log = LoggerFactory.getLogger(CPRSHeaderSyncJobAsyncHelper.class);

    /**
     * Upper bound, in milliseconds, on how long the code waits for any one patient's sync future;
     * once it passes, the future is cancelled and a failure item is recorded.
     */
    @Value("${scheduledJobs.cprsHeaderSync.maxSyncPatientTimeMillis}")
    long maxSyncPatientTimeMillis;

    /**
     * Maximum number of patient IDs fetched per station run, so one call handles at most this many
     * patients.
     */
    @Value("${scheduledJobs.cprsHeaderSync.batchSize}")
    private int batchSize;

	/**
	 * Queries for CPRS header sync candidate patients for a particular station number. If found, calculates and syncs CPRS header 
	 * values to/from VistA 
	 * 
	 * @param stationNumber
	 * @return
	 */
	@Async("cprsSiteHeaderSyncTaskExecutor")
	@Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
	public Future<Boolean> performCPRSHeaderSyncForStation(String stationNumber) {

        log.info("{} : AsyncHelper for {} updating CPRS headers for station {}",
				new Object[]{Thread.currentThread().toString(), CPRSHeaderSyncJobAsyncHelper.class.getSimpleName(), stationNumber});

		// The station flag is checked before any lock is taken, so a disabled station returns
		// false without touching the cluster lock.
		VistaStationData vsd = vistaStationDataDAO.findByStationNumber(stationNumber);
		if (!vsd.isCprsHeaderSyncProcessEnabled()) {
            log.warn("CPRS header sync job requested but process disabled in database for station {} or it's an EHR station; exiting",
            		StringUtils.sanitizeLogMessage(stationNumber, true));
			return new AsyncResult<>(false);
		}
		
		// The lock is keyed by station number, so runs for different stations can proceed in
		// parallel while two runs for the same station cannot overlap.
		String lockName = ClusterLockType.CPRS_HEADER_SYNC_STATION.getLockName(stationNumber);
        Lock lock = clusterOpsUnattendedOnly.getLock(lockName);
        
        // tryLock does not wait; if another node or thread already holds this station's lock, the
        // work is skipped and control falls through to the final return of false.
        if (lock.tryLock()) {
        	try {
				login("PCMM_CPRSHeaderSync");
				List<Long> patientIDsToProcess = vistaPatientDAO.findPatientIDsRequiringCPRSHeaderSync(vsd.getStationNumber(), batchSize);
				// An empty batch returns false before any JobExecutionResult is created, so a
				// station with no candidates leaves no job record.
				if (patientIDsToProcess.isEmpty()) {
					return new AsyncResult<>(false);
				}

				// create the jobExecutionResult for this batch of patients
				JobExecutionType jobType = jobExecutionTypeDAO
						.findByLookup(JobExecutionType.JobExecutionTypeValue.CPRS_HEADER_SYNC);
				JobExecutionResult result = new JobExecutionResult(jobType, this.queryCISSUser(), ZonedDateTime.now());
				Institution institution = institutionDAO.findByStationNumber(stationNumber);
				result.setReferenceInstitutionAndSta3n(institution);
				// The result is saved before processing starts, and the saved instance replaces
				// the local one, so the items and the final update all refer to the persisted
				// record.
				result = this.jobExecutionResultService.saveOrUpdateInNewTransaction(result);

				// Update the relevant patient records
        		try {
        			// Per-patient failures and timeouts are recorded inside
        			// processPatientsForStation and do not reach this catch; it sees failures such
        			// as the interruption RuntimeException or an error while saving the opening
        			// item.
        			this.processPatientsForStation(result, patientIDsToProcess);
        		}
        		catch (Exception e) {
					boolean errorResultItemSaved = false;
					String msg = "Failed to process CPRS Header synchronization for station " + stationNumber;
					log.error(msg, e);
					try {
						// First tries to store the failure together with the exception; if that
						// save throws, the flag stays false and the second save below stores the
						// exception's class name and message in the text instead.
						this.jobExecutionResultItemService.saveItemResultInNewTransaction(result, ZonedDateTime.now(), ZonedDateTime.now(), false, null,
								null, null, msg, e);
						errorResultItemSaved = true;
					}
					catch (Exception e1) {
						log.error(StringUtils.sanitizeLogMessage("Error while saving resultItem with exception", true), e1);
					}					
					
					if (!errorResultItemSaved) {
						// For example, an IllegalStateException with message "x" at station 123
						// yields "Failed to process CPRS Header synchronization for station 123 :
						// couldn't log exception java.lang.IllegalStateException x".
						msg = msg + " : couldn't log exception " + e.getClass().getName() + " " + e.getMessage();
						this.jobExecutionResultItemService.saveItemResultInNewTransaction(result, ZonedDateTime.now(), ZonedDateTime.now(), false, null,
								null, null, msg, null);
					}
					// The failure path returns false without updating the station's last CPRS
					// header sync date.
					return new AsyncResult<>(false);
        		}

				// if we've made it here, update the last CPRS header sync date for the VistaStationData record
				this.vistaStationDataService.saveOrUpdateWithFieldsInNewTransaction(stationNumber, ZonedDateTime.now(), null, null,
						null, null);

				// The end time is set only after the station record has been updated, so a stamped
				// end time follows a completed batch.
				result.setEndTime(ZonedDateTime.now());
				result = this.jobExecutionResultService.saveOrUpdateInNewTransaction(result);
				return new AsyncResult<>(true);
        	}
        	finally {
                // Releasing in finally frees the lock on every exit from the locked block,
                // including the empty-batch and failure returns.
                lock.unlock();
        	}
        }
		
		// Reached only when tryLock failed.
		return new AsyncResult<>(false);
	}
	
	/**
	 * updates patient records from the provided list and updates results as we go
	 * 
	 * @param jobExecutionResult
	 * @param patientIDsToProcess
	 */
	public void processPatientsForStation(JobExecutionResult jobExecutionResult, List<Long> patientIDsToProcess) {

		// Writes an opening item with a start time, no end time and success true that gives the
		// batch size, e.g. "Processing 25 patients..." for a batch of 25.
		this.jobExecutionResultItemService.saveItemResultInNewTransaction(jobExecutionResult, ZonedDateTime.now(), null, true, null, null,
				null, "Processing " + patientIDsToProcess.size() + " patients...", null);

		List<Future<Map<String, Object>>> completionStatusFutures = new ArrayList<>();

		try {
			for (Long patientID : patientIDsToProcess) {

				Future<Map<String, Object>> completionStatusResult = this.vistaPatientService
						.calculateAndSyncCPRSHeader(jobExecutionResult, patientID, false);

				// save the future for later usage
				completionStatusFutures.add(completionStatusResult);
			}

			// now that all the CPRS header syncs have been launched asynchronously, wait for it to complete...
			for (Future<Map<String, Object>> future : completionStatusFutures) {

				try {
					// Each wait gets its own timeout, counted from when that wait begins, so the
					// loop can block longer than maxSyncPatientTimeMillis in total: with 3
					// patients and a 5000 ms limit it can wait up to 15000 ms in the worst case.
					future.get(this.maxSyncPatientTimeMillis, TimeUnit.MILLISECONDS);
				}
				catch (ExecutionException | TimeoutException e) {

					// cancel the running thread if it's still running
					future.cancel(true);

					// we'll surpress the exception here and record the error and continue processing
					String msg = "There was an error while trying to calculate a CPRS header";
					log.error(msg, e);

					// One failure item is saved per failed or timed-out patient and the loop goes
					// on, so one bad patient does not stop the remaining futures from being
					// awaited.
					this.jobExecutionResultItemService.saveItemResultInNewTransaction(jobExecutionResult, ZonedDateTime.now(),
							ZonedDateTime.now(), false, null, null, null, msg, e);
				}
			}
		}
		catch (InterruptedException e) {
			// if this thread gets interrupted while waiting, abort all the syncs
			for (Future<Map<String, Object>> future : completionStatusFutures) {
				// On interruption every future is cancelled; cancelling one that has already
				// completed has no effect.
				future.cancel(true);
			}
			// Restores the interrupt flag before rethrowing, so callers further up still see the
			// thread as interrupted; the RuntimeException is then caught and recorded by
			// performCPRSHeaderSyncForStation.
			Thread.currentThread().interrupt();
			throw new RuntimeException("CPRS header sync was interrupted", e);
		}
	}
	
	/**
	 * Utility method to execute CPRS headers calcs, etc. for a specific vista patient record...
	 * 
	 * @param vistaPatientId
	 * @return String indicating completion status
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
	public String performCPRSHeaderSyncForVistaPatient(long vistaPatientId) {

        log.info("{} : AsyncHelper for {} updating CPRS header for vistaPatient id={}",
				new Object[]{Thread.currentThread().toString(), CPRSHeaderSyncJobAsyncHelper.class.getSimpleName(), vistaPatientId});
		
		// A missing record returns a message before any job records are created.
		VistaPatient vistaPatient = vistaPatientDAO.findByPrimaryKey(vistaPatientId);
		if (vistaPatient == null) {
			return "Vista Patient record was not found; exiting";
		}
		VistaStationData vsd = vistaStationDataDAO.findByStationNumber(vistaPatient.getSta3n());
		// Unlike the station path, this path takes no cluster lock and no batch size; it processes
		// exactly the given record.
		if (!vsd.isCprsHeaderSyncProcessEnabled()) {
            log.warn("CPRS header sync job requested but process disabled in database for station {} or it's an EHR station; exiting",
            		StringUtils.sanitizeLogMessage(vistaPatient.getSta3n(), true));
			return "CPRS header sync job requested but process disabled in database for station " + vistaPatient.getSta3n() 
					+ " or it's an EHR station; exiting";
		}
		
		login("PCMM_CPRSHeaderSync");
		
        // create the jobExecutionResult for this patient
		JobExecutionType jobType = jobExecutionTypeDAO.findByLookup(JobExecutionType.JobExecutionTypeValue.CPRS_HEADER_SYNC);
        JobExecutionResult jobExecutionResult = new JobExecutionResult(jobType , this.queryCISSUser(), ZonedDateTime.now());
        Institution institution = institutionDAO.findByStationNumber(vistaPatient.getSta3n());
        jobExecutionResult.setReferenceInstitutionAndSta3n(institution);
        jobExecutionResult = this.jobExecutionResultService.saveOrUpdateInNewTransaction(jobExecutionResult);
        
        try {
	        // Passes true here, whereas the station batch path passes false for the same argument.
	        Future<Map<String, Object>> completionStatusResult = this.vistaPatientService
					.calculateAndSyncCPRSHeader(jobExecutionResult, vistaPatientId, true);
        	
            // Blocks for up to maxSyncPatientTimeMillis; a timeout, execution failure or
            // interruption lands in the catch below, which cancels the future.
            try {
	            // wait for the save to complete...
	            Map<String, Object> asyncResult = completionStatusResult.get(this.maxSyncPatientTimeMillis , TimeUnit.MILLISECONDS);
	
	        	String rpcExecutionInfo = "";
	        	// A null map from the future leaves rpcExecutionInfo empty, so the caller gets
	        	// just "Ok" followed by a newline.
	        	if (asyncResult != null) {
	            	VistaPatient vp = (VistaPatient) asyncResult.get("vistaPatient");
	            	rpcExecutionInfo = (String)asyncResult.get("rpcExecutionInfo");
	        	}
				jobExecutionResult.setEndTime(ZonedDateTime.now());
				jobExecutionResult = this.jobExecutionResultService.saveOrUpdateInNewTransaction(jobExecutionResult);
	            
	            // On success the text is "Ok", a newline, then whatever the sync stored under the
	            // "rpcExecutionInfo" key.
	            return "Ok\n" + rpcExecutionInfo;
	        }
			catch (Exception e) {
		        // cancel the running thread if it's still running
				completionStatusResult.cancel(true);
		        
				// we'll surpress the exception here and record the error
				String msg = "Failed to process CPRS Header synchronization for vista patient id " + vistaPatientId;
				log.error(msg, e);
				
				this.jobExecutionResultItemService.saveItemResultInNewTransaction(jobExecutionResult, ZonedDateTime.now(), ZonedDateTime.now(), 
						false, null, null, null, msg, e);
				
				jobExecutionResult.setEndTime(ZonedDateTime.now());
				jobExecutionResult = this.jobExecutionResultService.saveOrUpdateInNewTransaction(jobExecutionResult);
	        	// Returns the failure message with the exception's message appended, e.g. "Failed
	        	// to process CPRS Header synchronization for vista patient id 42 " followed by the
	        	// exception text.
	        	return msg + " " + e.getMessage();
	        }
        } 
        catch (Exception e) {
			// Catches exceptions raised before a future exists, such as one from
			// calculateAndSyncCPRSHeader itself, and any thrown by the inner handler's own saves;
			// it records them the same way but has no future to cancel.
			String msg = "Failed to process CPRS Header synchronization for vista patient id " + vistaPatientId;
			log.error(msg, e);
			
			this.jobExecutionResultItemService.saveItemResultInNewTransaction(jobExecutionResult, ZonedDateTime.now(), ZonedDateTime.now(), 
					false, null, null, null, msg, e);
			
			jobExecutionResult.setEndTime(ZonedDateTime.now());
			jobExecutionResult = this.jobExecutionResultService.saveOrUpdateInNewTransaction(jobExecutionResult);
        	return msg + " " + e.getMessage();
        }
	}
}
