/*
 * Persists batch job item results through the item DAO, mostly in new transactions so each row
 * commits or rolls back apart from the caller's transaction. Creation builds an item from the
 * supplied timings, references and status and then saves it. An update reloads the item by id,
 * sets its end time and status, and on a failed save can publish an update event over JMS instead
 * of throwing. The WithTryCatch pair lets a job loop open an item, do its work and then close the
 * item without either step raising.
 */
package gov.va.med.pcmm.service.batch.impl;

import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResultItem;
import gov.va.med.pcmm.model.lookup.JobExecutionType;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.service.batch.JobExecutionResultItemService;
import gov.va.med.pcmm.service.impl.AbstractPCMMServiceImpl;
import gov.va.med.pcmm.service.messaging.listeners.CommonEventsJMSService;

import java.time.ZonedDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile({"attended","unattended"})
public class JobExecutionResultItemServiceImpl extends AbstractPCMMServiceImpl
		implements JobExecutionResultItemService {

    // Used only when a save in updateEndTimeOfItemResultInNewTransaction fails and the caller has
    // asked for the failure to be sent on as an event.
    @Autowired
    protected CommonEventsJMSService commonEventsJMSService;

    @Override
    public JobExecutionResultItem saveOrUpdate(
            JobExecutionResultItem jobExecutionResultItem) {
        return jobExecutionResultItemDAO.saveOrUpdate(jobExecutionResultItem);
    }

	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public JobExecutionResultItem saveOrUpdateInNewTransaction(JobExecutionResultItem jobExecutionResultItem) {
		return jobExecutionResultItemDAO.saveOrUpdate(jobExecutionResultItem);
	}

	@Override
	public int deleteByCriteria(Long jobExecutionResultId,
			boolean otherThanAssociatedWithUnclearedAlerts,
			ZonedDateTime olderThanPersistedOnDate,
			JobExecutionType.JobExecutionTypeValue jobExecutionType, Long batchTypeId) {
		// The three nulls leave those DAO criteria unset. Note that the DAO takes the date before
		// the boolean and the batch type before the job type.
		return jobExecutionResultItemDAO.deleteByCriteria(jobExecutionResultId, null, null, null, olderThanPersistedOnDate, otherThanAssociatedWithUnclearedAlerts, batchTypeId, jobExecutionType);
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public JobExecutionResultItem saveItemResultInNewTransaction(JobExecutionResult result,
			ZonedDateTime beginTime, ZonedDateTime endTime,
			boolean isSuccessful, Patient referencePatient, Team referenceTeam,
			Position referencePosition, String itemStatusMessageStr,
			Exception statusException) {
		// Null references and a null exception are not passed to their setters.
		JobExecutionResultItem ri = new JobExecutionResultItem(beginTime);
		if (referencePatient!=null) {
			ri.setReferencePatient(referencePatient);
		}
		if (referenceTeam!=null) {
			ri.setReferenceTeam(referenceTeam);
		}
		if (referencePosition!=null) {
			ri.setReferencePosition(referencePosition);			
		}
		ri.setEndTime(endTime);
		ri.setItemSuccessful(isSuccessful);
		ri.setItemStatusMessageStr(itemStatusMessageStr);
		if (statusException!=null) {
			ri.setStatusException(statusException);
		}
		ri.setJobExecutionResult(result);
		return saveOrUpdate(ri);
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public JobExecutionResultItem updateEndTimeOfItemResultInNewTransaction(long id,
			ZonedDateTime endTime,Boolean isSuccessful, Exception statusException,boolean appendExceptionIfExists) {
		// The item is reloaded by id inside this new transaction rather than taken from the
		// caller.
		JobExecutionResultItem result = jobExecutionResultItemDAO.findByPrimaryKey(id);
		result.setEndTime(endTime);
		// A null success flag or a null exception leaves the stored value unchanged.
		if (isSuccessful!=null) {
			result.setItemSuccessful(isSuccessful);
		}
		if (statusException!=null) {
			result.setStatusException(statusException);
		}
		// Captured before the save, so an event sent on failure carries the time of the attempt.
		ZonedDateTime now = ZonedDateTime.now();
		try{
			result = saveOrUpdate(result);
		}catch(Exception e){
			// Without appendExceptionIfExists the save error propagates. With it, the change is
			// sent as an event and the item as modified here is returned.
			if (!appendExceptionIfExists)
				throw e;
			else {
				commonEventsJMSService.sendUpdateBatchJobItemEvent(id, now, isSuccessful, statusException);
			}
		}	
		return result;
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public JobExecutionResultItem saveItemResultInNewTransactionWithTryCatch(
			JobExecutionResult jobExecutionResult, ZonedDateTime start,
			ZonedDateTime end, boolean success, Patient referencePatient,
			Team referenceTeam, Position referencePosition, String msg,
			Exception ex) {
		try{
			// Any exception from building or saving the item yields null, so callers must check
			// the result.
			return saveItemResultInNewTransaction(jobExecutionResult, start, end, success, referencePatient, referenceTeam, referencePosition, msg, ex);
		}catch(Exception e){
			//if an exception occurs on item creation, swallow it and return a null
			return null;
		}
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public void updateEndTimeOfItemResultInNewTransactionWithTryCatch(
			JobExecutionResultItem jobExecutionResultItem, ZonedDateTime endTime,
			boolean isSuccessful, Exception statusException) {
		if (jobExecutionResultItem!=null){
			try {
				// Passes true so that a failed save becomes a JMS event; any remaining exception,
				// including one from sending that event, is swallowed.
				updateEndTimeOfItemResultInNewTransaction(jobExecutionResultItem.getId(), endTime, isSuccessful, statusException,true);
			} catch (Exception ex) {
				//really nothing to do here - swallow it
			}			
		}		
	}
}
