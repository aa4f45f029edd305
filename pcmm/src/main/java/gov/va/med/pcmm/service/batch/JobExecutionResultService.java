package gov.va.med.pcmm.service.batch;

import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;

/**
 * The results of the background jobs' runs.
 */
public interface JobExecutionResultService
{
	public JobExecutionResult saveOrUpdateInNewTransaction(JobExecutionResult jobExecutionResult);
}
