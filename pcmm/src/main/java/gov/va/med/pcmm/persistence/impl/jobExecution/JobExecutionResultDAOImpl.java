/*
 * Finds job execution results matching optional filters on executing user, stations, job type and
 * start time. Each non-null filter adds a where fragment and its parameter. The fragments, the
 * parameters and any customization then go to the inherited constructQuery.
 */
package gov.va.med.pcmm.persistence.impl.jobExecution;

import gov.va.med.pcmm.model.jobExecution.JobExecutionResult;
import gov.va.med.pcmm.model.lookup.JobExecutionType;
import gov.va.med.pcmm.persistence.dao.jobExecution.JobExecutionResultDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;
import gov.va.med.pcmm.persistence.queryCustomization.QueryCustomization;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Repository;

@Repository
public class JobExecutionResultDAOImpl extends GenericHibernateSortedDAOImpl<JobExecutionResult> implements JobExecutionResultDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public List<JobExecutionResult> findByCriteria(Long executedByUserId, Collection<String> stationNumbers, JobExecutionType jobExecutionType,
		ZonedDateTime startedAfter, ZonedDateTime startedBefore, QueryCustomization... customization)
	{
		StringBuilder sb = new StringBuilder("select t from ").append(getPersistentClassName()).append(" t");
		if (ArrayUtils.isNotEmpty(customization)) {
			// Only the first customization appends joins here, using the alias t; the whole array
			// is still passed to constructQuery.
			customization[0].appendRemainingJoins(sb, "t");
		}
		List<String> whereClauseItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		if (executedByUserId != null) {
			whereClauseItems.add("t.executedBy.id = :executedByUserId");
			params.put("executedByUserId", executedByUserId);
		}
		if (stationNumbers != null) {
			// An empty collection becomes the always-false "1 = 0", so nothing matches and no
			// empty in-list is built. A null collection leaves stations unfiltered.
			whereClauseItems.add(stationNumbers.isEmpty() ? "1 = 0" : "t.sta3n in (:stationNumbers)");
			if (!stationNumbers.isEmpty()) {
				params.put("stationNumbers", stationNumbers);
			}
		}
		if (jobExecutionType != null) {
			whereClauseItems.add("t.jobExecutionType = :jobExecutionType");
			params.put("jobExecutionType", jobExecutionType);
		}
		if (startedAfter != null) {
			// Both time bounds are exclusive, so a result started exactly at startedAfter or
			// startedBefore is left out.
			whereClauseItems.add("t.startTime > :startedAfter");
			params.put("startedAfter", startedAfter);
		}
		if (startedBefore != null) {
			whereClauseItems.add("t.startTime < :startedBefore");
			params.put("startedBefore", startedBefore);
		}
		return constructQuery(em, sb, whereClauseItems, params, null, customization).getResultList();
	}
}
