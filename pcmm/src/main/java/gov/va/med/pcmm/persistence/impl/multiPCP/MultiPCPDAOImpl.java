/*
 * Queries and deletes multi-PCP requests. The two search methods collect optional conditions with
 * matching named parameters and pass both to constructQuery. They then drop repeated rows with a
 * LinkedHashSet and sort by the entity's natural order. The delete method finds every request that
 * has an approval whose travelling veteran coordinator has the given user name. It clears alerts
 * and patient-assignment links to those requests first, then removes them.
 */
package gov.va.med.pcmm.persistence.impl.multiPCP;

import gov.va.med.pcmm.model.alert.Alert;
import gov.va.med.pcmm.model.lookup.MultiPCPStatus.MultiPCPStatusType;
import gov.va.med.pcmm.model.lookup.sds.Institution;
import gov.va.med.pcmm.model.multiPCP.MultiPCP;
import gov.va.med.pcmm.model.multiPCP.MultiPCPApproval;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.persistence.dao.multiPCP.MultiPCPDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class MultiPCPDAOImpl extends GenericHibernateSortedDAOImpl<MultiPCP> implements MultiPCPDAO
{
	@Override
	public List<MultiPCP> findByCriteria(Long patientId, Long approvingStationId, Long destinationStationId, boolean excludeDestinationStation,
		ZonedDateTime createdOnOrAfter, MultiPCPStatusType statusType, MultiPCPStatusType excludedStatusType)
	{
		// Delegates with compareThreeDigitStations false, so the destination is matched by
		// institution id.
		return findByCriteria(patientId, approvingStationId, destinationStationId, excludeDestinationStation, createdOnOrAfter, statusType,
			excludedStatusType, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<MultiPCP> findByCriteria(Long patientId, Long approvingStationId, Long destinationStationId, boolean excludeDestinationStation,
		ZonedDateTime createdOnOrAfter, MultiPCPStatusType statusType, MultiPCPStatusType excludedStatusType, boolean compareThreeDigitStations)
	{
		// Each argument is optional, and a null leaves its condition out.
		StringBuilder sb = new StringBuilder("select m from ").append(getPersistentClassName()).append(" m");
		List<String> whereClauseItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		if (patientId != null) {
			whereClauseItems.add("m.patient.id = :patientId");
			params.put("patientId", patientId);
		}
		if (approvingStationId != null) {
			// The exists subquery checks for any approval at the station without adding a row per
			// approval to the result.
			whereClauseItems.add("exists (select a.id from " + MultiPCPApproval.class.getName()
				+ " a where a.multiPCP = m and a.approvingStation.id = :approvingStationId)");
			params.put("approvingStationId", approvingStationId);
		}
		if (destinationStationId != null) {
			// When excludeDestinationStation is set, the comparison becomes not-equal, which
			// matches requests headed anywhere except the given station.
			String op = excludeDestinationStation ? " <> " : " = ";
			// With compareThreeDigitStations, the destination is matched by the sta3n of the
			// institution with the given id. Any institution sharing that three-digit station
			// therefore counts as the same destination.
			if (compareThreeDigitStations) {
				whereClauseItems.add("m.destinationInstitution.sta3n" + op + "(select i.sta3n from " + Institution.class.getName()
					+ " i where i.id = :destinationStationId)");
			} else {
				whereClauseItems.add("m.destinationInstitution.id" + op + ":destinationStationId");
			}
			params.put("destinationStationId", destinationStationId);
		}
		if (createdOnOrAfter != null) {
			whereClauseItems.add("m.recordCreatedDate >= :createdOnOrAfter");
			params.put("createdOnOrAfter", createdOnOrAfter);
		}
		if (statusType != null) {
			whereClauseItems.add("m.status.code = :statusCode");
			params.put("statusCode", statusType.getCode());
		}
		if (excludedStatusType != null) {
			whereClauseItems.add("m.status.code <> :excludedStatusCode");
			params.put("excludedStatusCode", excludedStatusType.getCode());
		}
		// The LinkedHashSet drops repeated entities and keeps first-seen order before the
		// natural-order sort.
		List<MultiPCP> results = new ArrayList<>(new LinkedHashSet<MultiPCP>(constructQuery(em, sb, whereClauseItems, params, null).getResultList()));
		Collections.sort(results);
		return results;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<MultiPCP> findPendingOrApproved(Long patientId, String destinationSta3n, ZonedDateTime effectiveAsOfDate)
	{
		StringBuilder sb = new StringBuilder("select m from ").append(getPersistentClassName()).append(" m");
		List<String> whereClauseItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		// Unlike findByCriteria, the patient and destination sta3n conditions are always applied
		// here.
		whereClauseItems.add("m.patient.id = :patientId");
		params.put("patientId", patientId);
		whereClauseItems.add("m.destinationInstitution.sta3n = :sta3n");
		params.put("sta3n", destinationSta3n);
		// Only PENDING and APPROVED requests qualify.
		whereClauseItems.add("m.status.code in (:statusCodes)");
		params.put("statusCodes", Arrays.asList(MultiPCPStatusType.PENDING.getCode(), MultiPCPStatusType.APPROVED.getCode()));
		// A null effectiveAsOfDate means there is no lower bound on the creation date.
		if (effectiveAsOfDate != null) {
			whereClauseItems.add("m.recordCreatedDate >= :effectiveAsOfDate");
			params.put("effectiveAsOfDate", effectiveAsOfDate);
		}
		List<MultiPCP> results = new ArrayList<>(new LinkedHashSet<MultiPCP>(constructQuery(em, sb, whereClauseItems, params, null).getResultList()));
		Collections.sort(results);
		return results;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int deleteByCriteria(String travelingVeteranCoordinatorCISSUserName)
	{
		// distinct stops a request with several matching approvals from appearing twice, so the
		// list holds each request once.
		List<MultiPCP> multiPCPs = query("select distinct a.multiPCP from " + MultiPCPApproval.class.getName()
			+ " a where a.travelingVeteranCoordinator.name = :userName")
			.setParameter("userName", travelingVeteranCoordinatorCISSUserName)
			.getResultList();
		// Returning early skips the bulk statements below, which would otherwise bind an empty
		// list to their in clauses.
		if (multiPCPs.isEmpty()) {
			return 0;
		}
		// Alerts that point at these requests are deleted, and patient-assignment links are set to
		// null, before the requests are removed. This ensures no row still refers to a removed
		// request.
		query("delete from " + Alert.class.getName() + " a where a.referenceMultiPCP in (:multiPCPs)").setParameter("multiPCPs", multiPCPs)
			.executeUpdate();
		query("update " + PatientAssignment.class.getName() + " pa set pa.multiPCP = null where pa.multiPCP in (:multiPCPs)")
			.setParameter("multiPCPs", multiPCPs)
			.executeUpdate();
		// The bulk statements above run outside the persistence context. These removals go through
		// the entity manager one entity at a time.
		for (MultiPCP m : multiPCPs) {
			em.remove(m);
		}
		flushIfDebug();
		// The count is the number of distinct requests. For example, three approvals on two
		// requests return 2.
		return multiPCPs.size();
	}
}
