package gov.va.med.pcmm.persistence.dao.jobExecution;

import gov.va.med.pcmm.model.jobExecution.JobExecutionResultItem;
import gov.va.med.pcmm.model.lookup.JobExecutionType.JobExecutionTypeValue;
import gov.va.med.pcmm.persistence.dao.GenericSortedDAO;

import java.time.ZonedDateTime;

/**
 * DAO of the items (one step or one record each) of the job runs.
 */
public interface JobExecutionResultItemDAO extends GenericSortedDAO<JobExecutionResultItem>
{
	/**
	 * Deletes the items matching every criteria given (null criteria are not applied): of the job run, of the
	 * patient, team, position, saved before the date, of runs no open alert refers to (if
	 * otherThanAssociatedWithUnclearedAlerts), of runs of the job type (by id or by value).
	 *
	 * @return count of items deleted
	 */
	int deleteByCriteria(Long jobExecutionResultId, Long referencePatientId, Long referenceTeamId, Long referencePositionId,
		ZonedDateTime olderThanPersistedOnDate, boolean otherThanAssociatedWithUnclearedAlerts, Long batchTypeId,
		JobExecutionTypeValue jobExecutionType);
}
