/*
 * Declares how batch jobs record per-item outcomes, where each item row links a job execution
 * result to an optional patient, team or position along with begin and end times, a success flag,
 * a message and an exception. In the implementation shown, every method except saveOrUpdate and
 * deleteByCriteria runs in its own new transaction, and the WithTryCatch variants swallow
 * failures.
 */
package gov.va.med.pcmm.service.batch;

import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResultItem;
import gov.va.med.pcmm.model.lookup.JobExecutionType;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.team.Team;

import java.time.ZonedDateTime;

public interface JobExecutionResultItemService {

	public JobExecutionResultItem saveOrUpdate(JobExecutionResultItem jobExecutionResultItem);
	public JobExecutionResultItem saveOrUpdateInNewTransaction(JobExecutionResultItem jobExecutionResultItem);
	public int deleteByCriteria(Long jobExecutionResultId, boolean otherThanAssociatedWithUnclearedAlerts, ZonedDateTime olderThanPersistedOnDate, JobExecutionType.JobExecutionTypeValue jobExecutionType, Long batchTypeId);
	public JobExecutionResultItem saveItemResultInNewTransaction(JobExecutionResult result,ZonedDateTime beginTime,ZonedDateTime endTime,boolean isSuccessful,Patient referencePatient,Team referenceTeam,Position referencePosition,String itemStatusMessageStr,Exception statusException);
	public JobExecutionResultItem updateEndTimeOfItemResultInNewTransaction(long id,ZonedDateTime endTime,Boolean isSuccessful, Exception statusException,boolean appendExceptionIfExists);
	/**
	 * Returns null instead of throwing when the item cannot be created.
	 */
	public JobExecutionResultItem saveItemResultInNewTransactionWithTryCatch(JobExecutionResult result,ZonedDateTime beginTime,ZonedDateTime endTime,boolean isSuccessful,Patient referencePatient,Team referenceTeam,Position referencePosition,String itemStatusMessageStr,Exception statusException);
	/**
	 * Accepts the possibly null item returned by saveItemResultInNewTransactionWithTryCatch and
	 * does nothing when it is null.
	 */
	public void updateEndTimeOfItemResultInNewTransactionWithTryCatch(JobExecutionResultItem jobExecutionResultItem,ZonedDateTime endTime,boolean isSuccessful, Exception statusException);

}
