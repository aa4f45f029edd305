/*
 * Reads and updates VistA patient records per station, mainly the CPRS header line and the flag
 * that marks it for resynchronization. Lookups convert station numbers to three-digit sta3n values
 * through StationsUtil before matching. The flag methods set cprsHeaderLineSynchronizationNeeded
 * in bulk, selecting patients by team, by id set or by direct-care staff assignments.
 * findPatientIDsRequiringCPRSHeaderSync reads the flagged ids back in batches. updateFields writes
 * synced values by id, optionally only if the row is still at a given version.
 */
package gov.va.med.pcmm.persistence.impl.patient;

import gov.va.med.pcmm.model.lookup.CareTypeTeamRole;
import gov.va.med.pcmm.model.patient.VistaPatient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.patientAssignment.PatientPositionAssignment;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.persistence.dao.patient.VistaPatientDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;
import gov.va.med.pcmm.util.StationsUtil;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class VistaPatientDAOImpl extends GenericHibernateSortedDAOImpl<VistaPatient> implements VistaPatientDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public VistaPatient findByDfnOrEdipiAndStationNumber(String dfnOrEdipi, String stationNumber)
	{
		// The dfn column is compared with the dfnOrEdipi argument, and the station is first
		// reduced to its three-digit form. If several rows match, the first is returned; if none
		// match, null is returned.
		List<VistaPatient> results = query("from " + getPersistentClassName() + " vp where vp.dfn = :dfn and vp.sta3n = :sta3n")
			.setParameter("dfn", dfnOrEdipi)
			.setParameter("sta3n", StationsUtil.getThreeDigitStationNumber(stationNumber))
			.getResultList();
		return results.isEmpty() ? null : results.get(0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<VistaPatient> findByEdipi(String edipi, List<String> ehrStations)
	{
		// An empty station list returns an empty list without querying, which also avoids an empty
		// in clause.
		if (ehrStations.isEmpty()) {
			return new ArrayList<>();
		}
		List<String> sta3ns = new ArrayList<>();
		// Each station is reduced to its three-digit number, and the EDIPI is compared with the
		// dfn column.
		for (String station : ehrStations) {
			sta3ns.add(StationsUtil.getThreeDigitStationNumber(station));
		}
		return query("from " + getPersistentClassName() + " vp where vp.dfn = :edipi and vp.sta3n in (:sta3ns) order by vp.id")
			.setParameter("edipi", edipi)
			.setParameter("sta3ns", sta3ns)
			.getResultList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Long> findPatientIDsRequiringCPRSHeaderSync(String stationNumber, int batchSize)
	{
		// Returns at most batchSize ids in ascending order. A caller that clears the flag on each
		// batch gets the next-lowest flagged ids on its following call.
		return query("select vp.id from " + getPersistentClassName()
			+ " vp where vp.sta3n = :sta3n and vp.cprsHeaderLineSynchronizationNeeded = true order by vp.id")
			.setParameter("sta3n", StationsUtil.getThreeDigitStationNumber(stationNumber))
			.setMaxResults(batchSize)
			.getResultList();
	}

	@Override
	public int flagForCPRSHeaderSync(long teamId)
	{
		// Flags every VistA record, at any station, of each patient whose assignment to the team
		// has no end date or ends after now.
		int changes = query("update " + getPersistentClassName() + " vp set vp.cprsHeaderLineSynchronizationNeeded = true"
			+ " where vp.patient.id in (select pa.patient.id from " + PatientAssignment.class.getName()
			+ " pa where pa.team.id = :teamId and (pa.endDate is null or pa.endDate > :now))")
			.setParameter("teamId", teamId)
			.setParameter("now", ZonedDateTime.now())
			.executeUpdate();
		flushIfDebug();
		return changes;
	}

	@Override
	public int flagForCPRSHeaderSyncByCriteria(Collection<Long> patientIds, String sta3n)
	{
		// An empty id collection returns 0 before a statement with an empty in clause is built.
		if (patientIds.isEmpty()) {
			return 0;
		}
		StringBuilder sb = new StringBuilder("update ").append(getPersistentClassName())
			.append(" vp set vp.cprsHeaderLineSynchronizationNeeded = true");
		List<String> whereClauseItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		whereClauseItems.add("vp.patient.id in (:patientIds)");
		params.put("patientIds", patientIds);
		// A null sta3n flags the patients' records at every station.
		if (sta3n != null) {
			whereClauseItems.add("vp.sta3n = :sta3n");
			params.put("sta3n", sta3n);
		}
		int changes = constructQuery(em, sb, whereClauseItems, params, null).executeUpdate();
		flushIfDebug();
		return changes;
	}

	@Override
	public int flagForCPRSHeaderSyncByCriteria(Long directCareStaffId, Long directCareStaffAssignmentId, ZonedDateTime staffAssignmentEventAfter,
		ZonedDateTime staffAssignmentEventBefore, ZonedDateTime directCareStaffAssignmentActiveAsOf, String sta3n)
	{
		// The subquery picks patients with a current position assignment (no end date, or ending
		// after now). The position's team role must be a direct-care provider role for that team's
		// care type, and the staff assignments to the same position are joined in.
		StringBuilder sub = new StringBuilder("select ppa.patientAssignment.patient.id from ").append(PatientPositionAssignment.class.getName())
			.append(" ppa, ").append(StaffAssignment.class.getName()).append(" sa, ").append(CareTypeTeamRole.class.getName()).append(" cttr")
			.append(" where sa.position = ppa.position and cttr.teamRole = ppa.position.teamRole and cttr.careType = ppa.position.team.careType")
			.append(" and cttr.directCareProvider = true and (ppa.endDate is null or ppa.endDate > :now)");
		Map<String, Object> params = new HashMap<>();
		params.put("now", ZonedDateTime.now());
		if (directCareStaffId != null) {
			sub.append(" and sa.staff.id = :staffId");
			params.put("staffId", directCareStaffId);
		}
		if (directCareStaffAssignmentId != null) {
			sub.append(" and sa.id = :staffAssignmentId");
			params.put("staffAssignmentId", directCareStaffAssignmentId);
		}
		// With an event window, a staff assignment qualifies if either its start or its end date
		// falls strictly inside the window. For example, after=T1 and before=T2 select assignments
		// that start or end between T1 and T2.
		if (staffAssignmentEventAfter != null || staffAssignmentEventBefore != null) {
			sub.append(" and (").append(eventBetween("sa.startDate", staffAssignmentEventAfter, staffAssignmentEventBefore))
				.append(" or ").append(eventBetween("sa.endDate", staffAssignmentEventAfter, staffAssignmentEventBefore)).append(')');
			// Each bound is bound only when present, to match eventBetween, which leaves out the
			// test for a null bound.
			if (staffAssignmentEventAfter != null) {
				params.put("eventAfter", staffAssignmentEventAfter);
			}
			if (staffAssignmentEventBefore != null) {
				params.put("eventBefore", staffAssignmentEventBefore);
			}
		}
		// activeAsOf keeps only staff assignments open at that instant: started on or before it
		// and not yet ended, with null dates meaning open-ended.
		if (directCareStaffAssignmentActiveAsOf != null) {
			sub.append(" and (sa.startDate is null or sa.startDate <= :activeAsOf) and (sa.endDate is null or sa.endDate > :activeAsOf)");
			params.put("activeAsOf", directCareStaffAssignmentActiveAsOf);
		}
		StringBuilder sb = new StringBuilder("update ").append(getPersistentClassName())
			.append(" vp set vp.cprsHeaderLineSynchronizationNeeded = true where vp.patient.id in (").append(sub).append(')');
		// Unlike the collection overload, an empty sta3n string is treated like null here and adds
		// no station filter.
		if (StringUtils.isNotEmpty(sta3n)) {
			sb.append(" and vp.sta3n = :sta3n");
			params.put("sta3n", sta3n);
		}
		// Parameters are bound in a loop, because which ones exist depends on the arguments given.
		Query q = query(sb.toString());
		for (Map.Entry<String, Object> param : params.entrySet()) {
			q.setParameter(param.getKey(), param.getValue());
		}
		int changes = q.executeUpdate();
		flushIfDebug();
		return changes;
	}

	/**
	 * Builds a parenthesised test that dateField is set and lies strictly between the bounds that
	 * are given. For example, "sa.endDate" with only after yields (sa.endDate is not null and
	 * sa.endDate > :eventAfter).
	 */
	private static String eventBetween(String dateField, ZonedDateTime after, ZonedDateTime before)
	{
		return "(" + dateField + " is not null" + (after != null ? " and " + dateField + " > :eventAfter" : "")
			+ (before != null ? " and " + dateField + " < :eventBefore" : "") + ")";
	}

	@Override
	public int updateFields(long vistaPatientId, boolean incrementVersion, Integer requiredVersion, String cprsHeaderLine,
		Boolean cprsHeaderLineSynchronizationNeeded, ZonedDateTime cprsHeaderLastSynchronizedDate)
	{
		// Only non-null values are written. If every value is null and incrementVersion is false,
		// IllegalArgumentException is thrown before any statement runs.
		List<String> updateItems = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		if (cprsHeaderLine != null) {
			updateItems.add("cprsHeaderLine = :cprsHeaderLine");
			params.put("cprsHeaderLine", cprsHeaderLine);
		}
		if (cprsHeaderLineSynchronizationNeeded != null) {
			updateItems.add("cprsHeaderLineSynchronizationNeeded = :cprsHeaderLineSynchronizationNeeded");
			params.put("cprsHeaderLineSynchronizationNeeded", cprsHeaderLineSynchronizationNeeded);
		}
		if (cprsHeaderLastSynchronizedDate != null) {
			updateItems.add("cprsHeaderLastSynchronizedDate = :cprsHeaderLastSynchronizedDate");
			params.put("cprsHeaderLastSynchronizedDate", cprsHeaderLastSynchronizedDate);
		}
		if (incrementVersion) {
			// The version is raised inside the same statement, so a later update made with the old
			// value as requiredVersion changes nothing.
			updateItems.add("version = version + 1");
		}
		if (updateItems.isEmpty()) {
			throw new IllegalArgumentException("No updates specified");
		}
		StringBuilder sb = new StringBuilder("update ").append(getPersistentClassName()).append(" set ").append(StringUtils.join(updateItems, ", "))
			.append(" where id = :id");
		params.put("id", vistaPatientId);
		// With requiredVersion, the update applies only if the row still has that version, so a
		// return of 0 means the id is absent or the version has changed. For example,
		// requiredVersion 4 against a row at version 5 changes nothing.
		if (requiredVersion != null) {
			sb.append(" and version = :version");
			params.put("version", requiredVersion);
		}
		Query q = query(sb.toString());
		for (Map.Entry<String, Object> param : params.entrySet()) {
			q.setParameter(param.getKey(), param.getValue());
		}
		int changes = q.executeUpdate();
		flushIfDebug();
		return changes;
	}
}
