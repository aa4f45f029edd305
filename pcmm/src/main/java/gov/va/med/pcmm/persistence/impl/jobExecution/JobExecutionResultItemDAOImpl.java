/*
 * Bulk-deletes job execution result items matching optional criteria and returns how many rows
 * were removed. Conditions are gathered as where fragments with named parameters. The inherited
 * constructQuery builds them into a JPQL delete that runs through executeUpdate.
 */
package gov.va.med.pcmm.persistence.impl.jobExecution;

import gov.va.med.pcmm.model.alert.Alert;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.jobExecution.JobExecutionResultItem;
import gov.va.med.pcmm.model.lookup.JobExecutionType.JobExecutionTypeValue;
import gov.va.med.pcmm.persistence.dao.jobExecution.JobExecutionResultItemDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class JobExecutionResultItemDAOImpl extends GenericHibernateSortedDAOImpl<JobExecutionResultItem> implements JobExecutionResultItemDAO
{
	@Override
	public int deleteByCriteria(Long jobExecutionResultId, Long referencePatientId, Long referenceTeamId, Long referencePositionId,
		ZonedDateTime olderThanPersistedOnDate, boolean otherThanAssociatedWithUnclearedAlerts, Long batchTypeId,
		JobExecutionTypeValue jobExecutionType)
	{
		StringBuilder sb = new StringBuilder("delete from ").append(getPersistentClassName()).append(" i");
		List<String> whereClauseItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		// When every id and date is null, the flag is false and no job type is given, this method
		// adds no condition at all.
		if (jobExecutionResultId != null) {
			whereClauseItems.add("i.jobExecutionResult.id = :jobExecutionResultId");
			params.put("jobExecutionResultId", jobExecutionResultId);
		}
		if (referencePatientId != null) {
			whereClauseItems.add("i.referencePatient.id = :referencePatientId");
			params.put("referencePatientId", referencePatientId);
		}
		if (referenceTeamId != null) {
			whereClauseItems.add("i.referenceTeam.id = :referenceTeamId");
			params.put("referenceTeamId", referenceTeamId);
		}
		if (referencePositionId != null) {
			whereClauseItems.add("i.referencePosition.id = :referencePositionId");
			params.put("referencePositionId", referencePositionId);
		}
		if (olderThanPersistedOnDate != null) {
			whereClauseItems.add("i.recordCreatedDate < :olderThanPersistedOnDate");
			params.put("olderThanPersistedOnDate", olderThanPersistedOnDate);
		}
		if (otherThanAssociatedWithUnclearedAlerts) {
			// Spares the items of any job execution result still referenced by an uncompleted
			// alert. The subquery drops alerts without a result so no null enters the not-in list,
			// which would make the test match nothing.
			whereClauseItems.add("i.jobExecutionResult.id not in (select a.jobExecutionResult.id from " + Alert.class.getName()
				+ " a where a.jobExecutionResult is not null and a.completedDate is null)");
		}
		if (batchTypeId != null) {
			// The batch type is matched by id here, while jobExecutionType below is matched by its
			// code through the same subquery shape.
			whereClauseItems.add("i.jobExecutionResult.id in (select r.id from " + JobExecutionResult.class.getName()
				+ " r where r.jobExecutionType.id = :batchTypeId)");
			params.put("batchTypeId", batchTypeId);
		}
		if (jobExecutionType != null) {
			whereClauseItems.add("i.jobExecutionResult.id in (select r.id from " + JobExecutionResult.class.getName()
				+ " r where r.jobExecutionType.code = :jobExecutionTypeCode)");
			params.put("jobExecutionTypeCode", jobExecutionType.getCode());
		}
		// As a bulk JPQL delete, this bypasses entities already loaded in the persistence context,
		// which keep their state. The count is the number of rows deleted.
		int changes = constructQuery(em, sb, whereClauseItems, params, null).executeUpdate();
		flushIfDebug();
		return changes;
	}
}
