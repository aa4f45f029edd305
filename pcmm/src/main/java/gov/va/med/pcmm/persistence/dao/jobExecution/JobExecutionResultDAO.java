package gov.va.med.pcmm.persistence.dao.jobExecution;

import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.lookup.JobExecutionType;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;

/**
 * DAO of the results of the runs of the jobs.
 */
public interface JobExecutionResultDAO extends GenericSortedDAO<JobExecutionResult>
{
	/**
	 * @return the job runs matching every criteria given (null criteria are not applied): run by the user, for
	 *         one of the stations, of the job type, started after and before the dates
	 */
	List<JobExecutionResult> findByCriteria(Long executedByUserId, Collection<String> stationNumbers, JobExecutionType jobExecutionType,
		ZonedDateTime startedAfter, ZonedDateTime startedBefore, QueryCustomization... customization);
}
