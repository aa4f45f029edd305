/*
 * Queries alerts grouped per facility, and counts open alerts per facility, limited to a user's
 * stations. The filter query gathers optional where fragments and named parameters side by side,
 * one per non-null argument, and hands both to the inherited constructQuery. getStationIds
 * supplies the facility ids for a user's duty and admin stations.
 */
package gov.va.med.pcmm.persistence.impl.alert;

import gov.va.med.ciss.model.security.AdminStation;
import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.model.security.DutyStation;
import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.pcmm.model.alert.Alert;
import gov.va.med.pcmm.model.alert.template.AlertTemplate.AlertTemplateType;
import gov.va.med.pcmm.persistence.criteria.LookupCriteria;
import gov.va.med.pcmm.persistence.dao.alert.AlertDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.stereotype.Repository;

@Repository
public class AlertDAOImpl extends GenericHibernateSortedDAOImpl<Alert> implements AlertDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public SortedMap<VAFacility, SortedSet<Alert>> findAlertsForCriteria(CISSUser user, List<Long> stationIds, Long teamId, Boolean includeClosed,
		Long staffId, LookupCriteria<AlertTemplateType> templateTypes, Long patientId, Long jobExecutionResultId, Long multiPCPId)
	{
		SortedMap<VAFacility, SortedSet<Alert>> results = new TreeMap<>();
		StringBuilder sb = new StringBuilder("select a from ").append(getPersistentClassName()).append(" a");
		List<String> whereClauseItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		if (user != null) {
			Set<Long> userStationIds = getStationIds(user);
			// A user with no duty or admin stations sees nothing, so the query is skipped rather
			// than run with an empty in-list.
			if (userStationIds.isEmpty()) {
				return results;
			}
			whereClauseItems.add("a.facility.identifier in (:userStationIds)");
			params.put("userStationIds", userStationIds);
		}
		// A null list means no station filter, while an empty list means no stations and returns
		// an empty map at once.
		if (stationIds != null) {
			if (stationIds.isEmpty()) {
				return results;
			}
			whereClauseItems.add("a.facility.identifier in (:stationIds)");
			params.put("stationIds", stationIds);
		}
		if (teamId != null) {
			whereClauseItems.add("a.referenceTeam.id = :teamId");
			params.put("teamId", teamId);
		}
		// Only an explicit FALSE hides completed alerts; null and TRUE both include them.
		if (Boolean.FALSE.equals(includeClosed)) {
			whereClauseItems.add("a.completedDate is null");
		}
		if (staffId != null) {
			whereClauseItems.add("a.referenceStaff.id = :staffId");
			params.put("staffId", staffId);
		}
		if (templateTypes != null) {
			// The criteria object writes its own condition on the template code, with its
			// parameters, into the same two collections.
			templateTypes.append(whereClauseItems, params, "a.template.code");
		}
		if (patientId != null) {
			whereClauseItems.add("a.referencePatient.id = :patientId");
			params.put("patientId", patientId);
		}
		if (jobExecutionResultId != null) {
			whereClauseItems.add("a.jobExecutionResult.id = :jobExecutionResultId");
			params.put("jobExecutionResultId", jobExecutionResultId);
		}
		if (multiPCPId != null) {
			whereClauseItems.add("a.referenceMultiPCP.id = :multiPCPId");
			params.put("multiPCPId", multiPCPId);
		}
		for (Alert alert : (List<Alert>) constructQuery(em, sb, whereClauseItems, params, null).getResultList()) {
			// Alerts are bucketed per facility into TreeSets. Buckets follow Alert's natural
			// order, alerts comparing as equal are kept once, and the map follows VAFacility's
			// order.
			results.computeIfAbsent(alert.getFacility(), k -> new TreeSet<>()).add(alert);
		}
		return results;
	}

	@SuppressWarnings("unchecked")
	@Override
	public SortedMap<VAFacility, Long> getAlertSummary(CISSUser user)
	{
		SortedMap<VAFacility, Long> results = new TreeMap<>();
		Set<Long> stationIds = getStationIds(user);
		if (stationIds.isEmpty()) {
			return results;
		}
		// Counts only open alerts, grouped by facility identifier; each row holds an identifier
		// and a count.
		List<Object[]> rows = query("select a.facility.identifier, count(a) from " + getPersistentClassName()
			+ " a where a.completedDate is null and a.facility.identifier in (:stationIds) group by a.facility.identifier")
			.setParameter("stationIds", stationIds)
			.getResultList();
		for (Object[] row : rows) {
			// Each identifier is resolved to its VAFacility with its own em.find, one lookup per
			// row.
			results.put(em.find(VAFacility.class, row[0]), (Long) row[1]);
		}
		return results;
	}

	/**
	 * @return the ids of the user's duty and admin stations
	 */
	private static Set<Long> getStationIds(CISSUser user)
	{
		// The TreeSet keeps an id once even when a facility is both a duty and an admin station.
		// The user must be non-null.
		Set<Long> ids = new TreeSet<>();
		for (DutyStation ds : user.getDutyStations()) {
			ids.add(ds.getFacility().getIdentifier());
		}
		for (AdminStation as : user.getAdminStations()) {
			ids.add(as.getFacility().getIdentifier());
		}
		return ids;
	}
}
