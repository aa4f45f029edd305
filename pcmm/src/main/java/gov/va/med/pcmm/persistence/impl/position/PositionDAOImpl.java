/*
 * Answers as-of-date questions about primary care team positions: which direct-care positions were
 * active on a date, and which position holds the PCP role. Both queries share two HQL fragments.
 * One checks that a position's latest status event on or before :date is ACTIVE. The other
 * left-joins the staff assignment in force on :date. Both queries bind :date and :activeStatus for
 * these fragments.
 */
package gov.va.med.pcmm.persistence.impl.position;

import gov.va.med.pcmm.model.Staff;
import gov.va.med.pcmm.model.lookup.CareType.CareTypeValue;
import gov.va.med.pcmm.model.lookup.CareTypeTeamRole;
import gov.va.med.pcmm.model.lookup.PCMMStatus.PCMMStatusType;
import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.position.PositionStatusTimelineEvent;
import gov.va.med.pcmm.model.staffAssignment.StaffAssignment;
import gov.va.med.pcmm.persistence.dao.position.PositionAndStaffAssignment;
import gov.va.med.pcmm.persistence.dao.position.PositionDAO;
import gov.va.med.pcmm.persistence.impl.GenericHibernateSortedDAOImpl;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class PositionDAOImpl extends GenericHibernateSortedDAOImpl<Position> implements PositionDAO
{
	/**
	 * HQL condition: position p is active on :date (its latest status change on or before the date is ACTIVE).
	 */
	private static final String POSITION_ACTIVE_AS_OF_DATE =
		"exists (select e.id from " + PositionStatusTimelineEvent.class.getName() + " e where e.position = p and e.status.code = :activeStatus"
		+ " and e.effectiveDate = (select max(e2.effectiveDate) from " + PositionStatusTimelineEvent.class.getName()
		+ " e2 where e2.position = p and e2.effectiveDate <= :date))";

	/**
	 * HQL join: the staff assignment sa of position p active on :date, if any.
	 */
	private static final String STAFF_ASSIGNMENT_AS_OF_DATE =
		" left join p.staffTimeline sa with ((sa.startDate is null or sa.startDate <= :date) and (sa.endDate is null or sa.endDate > :date))";

	@SuppressWarnings("unchecked")
	@Override
	public Map<Long, List<PositionAndStaffAssignment>> findDirectCarePositionsAndOptionalStaffAssignmentsForPrimaryCareTeamsAsOfDate(
		ZonedDateTime date, List<Long> teamIds)
	{
		Map<Long, List<PositionAndStaffAssignment>> results = new LinkedHashMap<>();
		// An empty team list returns an empty map without querying.
		if (teamIds.isEmpty()) {
			return results;
		}
		// Because the staff join is a left join, positions vacant on the date still come back,
		// paired with a null assignment. Overlapping assignments yield more than one row per
		// position.
		List<Object[]> rows = query("select p, sa from " + Position.class.getName() + " p join p.team t" + STAFF_ASSIGNMENT_AS_OF_DATE
			+ ", " + CareTypeTeamRole.class.getName() + " cttr"
			+ " where t.id in (:teamIds) and t.careType.code = :primaryCareCode"
			+ " and cttr.careType = t.careType and cttr.teamRole = p.teamRole and cttr.directCareProvider = true"
			+ " and " + POSITION_ACTIVE_AS_OF_DATE
			+ " order by t.id, cttr.sortOrder, p.id")
			.setParameter("teamIds", teamIds)
			.setParameter("primaryCareCode", CareTypeValue.PRIMARY_CARE.getCode())
			.setParameter("activeStatus", PCMMStatusType.ACTIVE.getCode())
			.setParameter("date", date)
			.getResultList();
		// Only the first row per position is kept. When overlapping staff assignments match, which
		// one is used is not set, because the order by stops at p.id.
		Set<Long> positionsDone = new LinkedHashSet<>();
		for (Object[] row : rows) {
			Position p = (Position) row[0];
			StaffAssignment sa = (StaffAssignment) row[1];
			if (!positionsDone.add(p.getId())) {
				continue;
			}
			Staff staff = sa == null ? null : sa.getStaff();
			// The map is keyed by team id. As a LinkedHashMap fed rows sorted by team, role sort
			// order and position id, it keeps that order. A vacant position gets null for name,
			// phone and email.
			results.computeIfAbsent(p.getTeam().getId(), k -> new ArrayList<>()).add(new PositionAndStaffAssignment(p.getId(),
				p.getTeamRole().isPrimaryCarePosition(), staff == null ? null : staff.getDisplayNameLastFirst(),
				staff == null ? null : staff.getPhoneNumber(), staff == null ? null : staff.getEmailAddress()));
		}
		return results;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Position findPCPPositionForPrimaryCareTeamAsOfDate(ZonedDateTime date, long teamId)
	{
		// Selects active positions on the team whose role is the primary care position, along with
		// any staff assignment in force on the date.
		List<Object[]> rows = query("select p, sa from " + Position.class.getName() + " p" + STAFF_ASSIGNMENT_AS_OF_DATE
			+ " where p.team.id = :teamId and p.team.careType.code = :primaryCareCode and p.teamRole.primaryCarePosition = true"
			+ " and " + POSITION_ACTIVE_AS_OF_DATE
			+ " order by p.id")
			.setParameter("teamId", teamId)
			.setParameter("primaryCareCode", CareTypeValue.PRIMARY_CARE.getCode())
			.setParameter("activeStatus", PCMMStatusType.ACTIVE.getCode())
			.setParameter("date", date)
			.getResultList();
		Position result = null;
		// The first position with a staff assignment wins. If every match is vacant, the lowest-id
		// one is returned, and null if there is none. For example, rows (5, vacant) and (8,
		// staffed) return position 8.
		for (Object[] row : rows) {
			if (row[1] != null) {
				return (Position) row[0];
			}
			if (result == null) {
				result = (Position) row[0];
			}
		}
		return result;
	}
}
