/*
 * Saves a job's execution result in a transaction of its own, which commits on return whatever
 * later happens to the caller's transaction.
 */
package gov.va.med.pcmm.service.impl;

import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.service.batch.JobExecutionResultService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JobExecutionResultServiceImpl extends AbstractPCMMServiceImpl implements JobExecutionResultService
{
	/**
	 * REQUIRES_NEW suspends any transaction of the caller while this save runs.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public JobExecutionResult saveOrUpdateInNewTransaction(JobExecutionResult jobExecutionResult)
	{
		return jobExecutionResultDAO.saveOrUpdate(jobExecutionResult);
	}
}
