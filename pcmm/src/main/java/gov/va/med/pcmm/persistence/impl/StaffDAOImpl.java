/*
 * Looks up Staff rows of one station by Cerner id, by IEN or by name. It also collects the staff
 * whose team assignments qualify them for encounters, clipped to a time window. Each
 * station-scoped query passes the station number through StationsUtil.getThreeDigitStationNumber
 * before comparing it with sta3n.
 */
package gov.va.med.pcmm.persistence.impl;

import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.lookup.CareTypeTeamRole;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.persistence.dao.StaffDAO;
import gov.va.med.pcmm.util.StationsUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.springframework.stereotype.Repository;
import org.threeten.extra.Interval;

@Repository
public class StaffDAOImpl extends GenericHibernateSortedDAOImpl<Staff> implements StaffDAO
{
	@SuppressWarnings("unchecked")
	@Override
	public Staff findByCernerIdAndStationNumber(Long cernerId, String stationNumber)
	{
		// Ordering by id makes the lowest-id row win when several share the Cerner id and station,
		// and an empty result yields null.
		List<Staff> results = query("from " + getPersistentClassName() + " s where s.cernerId = :cernerId and s.sta3n = :sta3n order by s.id")
			.setParameter("cernerId", cernerId)
			.setParameter("sta3n", StationsUtil.getThreeDigitStationNumber(stationNumber))
			.getResultList();
		return results.isEmpty() ? null : results.get(0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Staff> findByFirstNameMiddleNameLastNameStationNumber(String firstName, String middleName, String lastName, String stationNumber)
	{
		// Names match case-insensitively because upper() is applied on both sides. A null
		// middleName switches the clause to "is null", so it matches only staff with no middle
		// name, not staff with any middle name.
		Query q = query("from " + getPersistentClassName() + " s where upper(s.firstName) = upper(:firstName)"
			+ " and upper(s.lastName) = upper(:lastName) and s.sta3n = :sta3n"
			+ (middleName == null ? " and s.middleName is null" : " and upper(s.middleName) = upper(:middleName)") + " order by s.id")
			.setParameter("firstName", firstName)
			.setParameter("lastName", lastName)
			.setParameter("sta3n", StationsUtil.getThreeDigitStationNumber(stationNumber));
		// The parameter is bound only when the clause naming it was added, since JPA rejects a
		// parameter name the query does not contain.
		if (middleName != null) {
			q.setParameter("middleName", middleName);
		}
		return q.getResultList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Staff findByIenAndStationNumber(String ien, String stationNumber)
	{
		List<Staff> results = query("from " + getPersistentClassName() + " s where s.ien = :ien and s.sta3n = :sta3n order by s.id")
			.setParameter("ien", ien)
			.setParameter("sta3n", StationsUtil.getThreeDigitStationNumber(stationNumber))
			.getResultList();
		return results.isEmpty() ? null : results.get(0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<Staff, List<Interval>> findEncounterQualifiedTeamletMembers(long teamId, Interval interval)
	{
		// An assignment qualifies when a CareTypeTeamRole row flagged for encounters links its
		// team's care type to its position's role, and when it overlaps the window. A null start
		// or end counts as open-ended.
		List<StaffAssignment> assignments = query("select sa from " + StaffAssignment.class.getName() + " sa join fetch sa.staff, "
			+ CareTypeTeamRole.class.getName() + " cttr where sa.team.id = :teamId and cttr.careType = sa.team.careType"
			+ " and cttr.teamRole = sa.position.teamRole and cttr.encounterQualification = true"
			+ " and (sa.startDate is null or sa.startDate < :end) and (sa.endDate is null or sa.endDate > :start)"
			+ " order by sa.startDate")
			.setParameter("teamId", teamId)
			.setParameter("start", ZonedDateTime.ofInstant(interval.getStart(), ZoneId.systemDefault()))
			.setParameter("end", ZonedDateTime.ofInstant(interval.getEnd(), ZoneId.systemDefault()))
			.getResultList();
		Map<Staff, List<Interval>> results = new LinkedHashMap<>();
		for (StaffAssignment sa : assignments) {
			// Clip the assignment to the window. With a window of day 1 to day 30 and an
			// assignment from day 10 with no end, the stored interval is day 10 to day 30.
			Instant start = sa.getStartDate() == null || sa.getStartDate().toInstant().isBefore(interval.getStart()) ? interval.getStart()
				: sa.getStartDate().toInstant();
			Instant end = sa.getEndDate() == null || sa.getEndDate().toInstant().isAfter(interval.getEnd()) ? interval.getEnd()
				: sa.getEndDate().toInstant();
			// Each staff member gets one list, which gains one interval per assignment in
			// start-date order. The LinkedHashMap keeps staff in the order they are first met.
			results.computeIfAbsent(sa.getStaff(), k -> new ArrayList<>()).add(Interval.of(start, end));
		}
		return results;
	}
}
