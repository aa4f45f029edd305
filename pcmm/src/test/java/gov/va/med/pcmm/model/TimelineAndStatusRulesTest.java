/*
 * These tests build entities in memory only, with no database. Every date is an offset in days
 * from the single instant NOW. A team's timeline is filled by the event helper, and the assertions
 * then read activity and effective events back through Team and TimelineUtil. The
 * assignment-status rows run the same inputs through both PatientAssignment's own calculation and
 * the trigger's static rule, so the two must stay in agreement.
 */
package gov.va.med.pcmm.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.pcmm.model.lookup.CareType;
import gov.va.med.pcmm.model.lookup.CareType.CareTypeValue;
import gov.va.med.pcmm.model.lookup.MultiPCPStatus;
import gov.va.med.pcmm.model.lookup.MultiPCPStatus.MultiPCPStatusType;
import gov.va.med.pcmm.model.lookup.PCMMStatus;
import gov.va.med.pcmm.model.lookup.PCMMStatus.PCMMStatusType;
import gov.va.med.pcmm.model.lookup.PatientAssignmentStatus.PatientAssignmentStatusType;
import gov.va.med.pcmm.model.patient.Patient;
import gov.va.med.pcmm.model.patientAssignment.PatientAssignment;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.model.team.TeamStatusTimelineEvent;
import gov.va.med.pcmm.persistence.h2.PatientAssignmentStatusTrigger;
import gov.va.med.pcmm.util.TimelineUtil;
import gov.va.med.pcmm.util.TimelineUtil.SimpleTimelineInterval;

import java.time.ZonedDateTime;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The rules the entities compute: a team's activity from its status timeline, intervals (start inclusive,
 * end exclusive), and a patient assignment's status, in Java and in the database trigger's rule.
 */
class TimelineAndStatusRulesTest
{
	/**
	 * One shared instant, so every offset in every test counts from the same moment; calling now()
	 * per use could split an assertion across a day boundary.
	 */
	private static final ZonedDateTime NOW = ZonedDateTime.now();

	@Test
	void teamActivityFollowsItsStatusTimeline()
	{
		Team team = new Team();
		// The timeline is ACTIVE from 500 days ago, INACTIVE from 100 days ago, and ACTIVE again
		// 10 days ahead, added in date order.
		event(team, PCMMStatusType.ACTIVE, -500);
		event(team, PCMMStatusType.INACTIVE, -100);
		TeamStatusTimelineEvent reactivation = event(team, PCMMStatusType.ACTIVE, 10);

		assertFalse(team.isActiveAsOfDate(NOW.minusDays(600)), "no status before the first event");
		assertTrue(team.isActiveAsOfDate(NOW.minusDays(500)), "an event holds from its effective date on");
		// 101 days ago still falls under the ACTIVE event of 500 days ago. At exactly 100 days ago
		// the INACTIVE event takes over.
		assertTrue(team.isActiveAsOfDate(NOW.minusDays(101)));
		assertFalse(team.isActiveAsOfDate(NOW.minusDays(100)));
		// NOW lies in the INACTIVE stretch between 100 days ago and 10 days ahead.
		assertFalse(team.isCurrentlyActive());
		// As of NOW the ACTIVE event of 10 days ahead is still pending. As of NOW plus 10 days it
		// is in effect, so the same call turns false and the lookup returns that event.
		assertTrue(TimelineUtil.isReactivationDueInFuture(team.getTimeline(), NOW));
		assertTrue(team.isActiveAsOfDate(NOW.plusDays(11)));
		assertSame(reactivation, TimelineUtil.getTimelineEventEffectiveAsOfDate(team.getTimeline(), NOW.plusDays(10)));
		assertFalse(TimelineUtil.isReactivationDueInFuture(team.getTimeline(), NOW.plusDays(10)));
	}

	@Test
	void intervalsHoldFromStartUntilBeforeEnd()
	{
		// The interval runs from 10 days ago to NOW; the start is included and NOW itself is
		// excluded.
		SimpleTimelineInterval closed = new SimpleTimelineInterval(NOW.minusDays(10), NOW);
		SimpleTimelineInterval open = new SimpleTimelineInterval(NOW.minusDays(1), null);
		SimpleTimelineInterval future = new SimpleTimelineInterval(NOW.plusDays(1), null);

		assertTrue(closed.isTimelineActiveAsOfDate(NOW.minusDays(10)));
		assertFalse(closed.isTimelineActiveAsOfDate(NOW));
		// Null start and null end mean an interval bounded on neither side, so it counts as
		// active.
		assertTrue(new SimpleTimelineInterval(null, null).isTimelineActiveAsOfDate(NOW));
		// Only open survives. closed ends exactly at NOW, which is excluded, and future starts
		// tomorrow.
		assertEquals(Arrays.asList(open), TimelineUtil.getActiveAssignments(Arrays.asList(closed, open, future), NOW));
		// An empty timeline has no event in effect, which gives null rather than an exception.
		assertNull(TimelineUtil.getTimelineEventEffectiveAsOfDate(new Team().getTimeline(), NOW));
	}

	@Test
	void assignmentStatusInJavaAndInTheDatabaseRule()
	{
		// Mental health ignores encounters: the status is ACTIVE while the assignment is open and
		// INACTIVE once ended.
		assertStatus(PatientAssignmentStatusType.ACTIVE, CareTypeValue.MENTAL_HEALTH_TREATMENT, false, false, null);
		assertStatus(PatientAssignmentStatusType.INACTIVE, CareTypeValue.MENTAL_HEALTH_TREATMENT, true, false, null);
		// Primary care without a first encounter is PENDING, or CANCELED once ended.
		assertStatus(PatientAssignmentStatusType.PENDING, CareTypeValue.PRIMARY_CARE, false, false, null);
		assertStatus(PatientAssignmentStatusType.CANCELED, CareTypeValue.PRIMARY_CARE, true, false, null);
		// With an encounter and either no multiPCP status or an APPROVED one, primary care follows
		// the mental health pattern. A PENDING multiPCP status holds it at PENDING, and DENIED
		// with an end gives CANCELED.
		assertStatus(PatientAssignmentStatusType.ACTIVE, CareTypeValue.PRIMARY_CARE, false, true, null);
		assertStatus(PatientAssignmentStatusType.INACTIVE, CareTypeValue.PRIMARY_CARE, true, true, MultiPCPStatusType.APPROVED);
		assertStatus(PatientAssignmentStatusType.PENDING, CareTypeValue.PRIMARY_CARE, false, true, MultiPCPStatusType.PENDING);
		assertStatus(PatientAssignmentStatusType.CANCELED, CareTypeValue.PRIMARY_CARE, true, true, MultiPCPStatusType.DENIED);
	}

	/**
	 * The arguments form one row of the rule's table. The entity version receives them as dates
	 * and a lookup, and the trigger version receives them as codes and booleans.
	 */
	private static void assertStatus(PatientAssignmentStatusType expected, CareTypeValue careType, boolean ended, boolean encountered,
		MultiPCPStatusType multiPcpStatus)
	{
		Team team = new Team();
		CareType ct = new CareType();
		ct.setCode(careType.getCode());
		team.setCareType(ct);
		PatientAssignment pa = new PatientAssignment(team, new Patient());
		// The start is 30 days back so that the end date NOW, when set, comes after it.
		pa.setRequestedAndStartDates(NOW.minusDays(30));
		if (encountered) {
			pa.setFirstEncounterDate(NOW.minusDays(30));
		}
		if (ended) {
			pa.setEndDate(NOW);
		}
		if (multiPcpStatus != null) {
			MultiPCPStatus mps = new MultiPCPStatus();
			mps.setCode(multiPcpStatus.getCode());
			pa.setMultiPCPStatus(mps);
		}
		assertEquals(expected, pa.getCalculatedAssignmentStatus());
		// The second check passes codes and flags straight to the trigger's static rule, without
		// any entity, so a change to either rule alone fails here.
		assertEquals(expected, PatientAssignmentStatusTrigger.calculateStatus(careType.getCode(), ended, encountered,
			multiPcpStatus == null ? null : multiPcpStatus.getCode()));
	}

	/**
	 * Appends straight to the team's timeline list and sets both sides of the link; nothing is
	 * saved.
	 */
	private static TeamStatusTimelineEvent event(Team team, PCMMStatusType type, int daysFromNow)
	{
		PCMMStatus status = new PCMMStatus();
		status.setCode(type.getCode());
		TeamStatusTimelineEvent e = new TeamStatusTimelineEvent();
		e.setTeam(team);
		e.setStatus(status);
		e.setEffectiveDate(NOW.plusDays(daysFromNow));
		team.getTimeline().add(e);
		return e;
	}
}
